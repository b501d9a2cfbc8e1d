/*
 * Builds a panel switcher: a vertical split pane with the active panel's content on top and, below
 * the divider, large buttons stacked over a bottom row of small buttons and an options button,
 * every part made by the factory. The panel list, the hidden set, the active panel and the
 * large-button count are the shared state. Each mutating method changes that state, then
 * rebuildButtons recreates all buttons from getShownPanels, and only then are listeners told.
 * doLayout pins the divider so the buttons get their preferred height, and releasing a dragged
 * divider turns its position back into a new large-button count.
 */
package se.pelrabex.mt.ui.navibar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A navigation bar: the active panel's content on top, and under a divider one button per
 * shown panel. The first {@link #getPreferredTopSize()} panels get large buttons, the rest
 * small ones in the bottom row; dragging the divider changes that number.
 * <p>
 * Panels are kept in a list; the bar shows them from the last index to the first.
 */
public class UINaviBar extends JPanel {

    private final UINaviComponentFactory factory;
    private final List<UINaviPanel> panels = new ArrayList<>();
    /**
     * Holds only panels that are in the list, because removeNaviPanel also drops the panel from
     * here.
     */
    private final Set<UINaviPanel> hidden = new HashSet<>();
    /**
     * Entries put at the top of the options menu each time the menu is opened.
     */
    private final List<JMenuItem> menus = new ArrayList<>();
    private final EventListenerList listeners = new EventListenerList();
    private final JSplitPane splitPane;
    private final JPanel topPanel;
    private final JPanel lowerPanel = new JPanel(new BorderLayout());
    private final JPanel largeButtons = new JPanel(new GridLayout(0, 1));
    private final JPanel smallButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JPanel bottomPanel;
    private final AbstractButton optionsButton;
    private final JPopupMenu optionMenu;

    /**
     * Null while no content is shown.
     */
    private UINaviPanel active;
    /**
     * Never negative; it may exceed the number of shown panels, in which case every shown panel
     * gets a large button.
     */
    private int preferredTopSize;
    private UINaviDividerPainter dividerPainter;
    private boolean useLookAndFeel = true;
    /**
     * Set only while doLayout moves the divider; dividerDragged returns at once while it is true.
     */
    private boolean adjusting;

    public UINaviBar(UINaviComponentFactory factory, int preferredTopSize) {
        this.factory = factory;
        this.preferredTopSize = Math.max(0, preferredTopSize);
        setLayout(new BorderLayout());

        topPanel = factory.createTopPanel(this);
        // Replaces the factory's layout, since showContent adds the content at CENTER.
        topPanel.setLayout(new BorderLayout());
        // A zero minimum size lets the divider move up until the content area is empty.
        topPanel.setMinimumSize(new Dimension(0, 0));
        bottomPanel = factory.createBottomPanel(this);
        bottomPanel.setLayout(new BorderLayout());
        smallButtons.setOpaque(false);
        bottomPanel.add(smallButtons, BorderLayout.CENTER);
        optionsButton = factory.createOptionsMenuButton(this);
        // The menu is rebuilt on every click, so it always reflects the current panels.
        optionsButton.addActionListener(e -> showOptionMenu());
        bottomPanel.add(optionsButton, BorderLayout.EAST);
        optionMenu = factory.createOptionMenu(this);

        lowerPanel.add(largeButtons, BorderLayout.CENTER);
        lowerPanel.add(bottomPanel, BorderLayout.SOUTH);

        splitPane = factory.createSplitPane(this);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(topPanel);
        splitPane.setBottomComponent(lowerPanel);
        // Extra height on resize goes to the content, not to the buttons.
        splitPane.setResizeWeight(1.0);
        add(splitPane, BorderLayout.CENTER);
        // The initial rebuild lays out an empty button area.
        hookDivider();
        rebuildButtons();
    }

    public void addNaviBarListener(UINaviBarListener l) {
        listeners.add(UINaviBarListener.class, l);
    }

    public void removeNaviBarListener(UINaviBarListener l) {
        listeners.remove(UINaviBarListener.class, l);
    }

    /**
     * Adds a panel at the end of the list (the top of the bar), shown.
     *
     * @throws IllegalArgumentException if the panel is null or already in the bar
     */
    public void addNaviPanel(UINaviPanel panel) {
        // Uses equals through contains, so an equal panel counts as a duplicate.
        if (panel == null || panels.contains(panel)) {
            throw new IllegalArgumentException("Cannot add panel " + panel);
        }
        panels.add(panel);
        rebuildButtons();
        // The position is the list index, not the place in the bar, which runs the other way.
        int position = panels.size() - 1;
        for (UINaviBarListener l : listeners.getListeners(UINaviBarListener.class)) {
            l.added(panel, position);
        }
    }

    /**
     * @throws IllegalArgumentException if the panel is not in the bar
     */
    public void removeNaviPanel(UINaviPanel panel) {
        // Throws before anything changes if the panel is absent.
        int position = indexOf(panel);
        panels.remove(position);
        hidden.remove(panel);
        // Unlike hiding, removing the active panel leaves no panel active.
        if (panel == active) {
            showContent(null);
        }
        rebuildButtons();
        for (UINaviBarListener l : listeners.getListeners(UINaviBarListener.class)) {
            l.removed(panel, position);
        }
    }

    /** Removes every panel. */
    public void clear() {
        // Runs from the end so the remaining indexes stay valid; with three panels the removed
        // events carry positions 2, 1 and 0.
        for (int i = panels.size() - 1; i >= 0; i--) {
            removeNaviPanel(panels.get(i));
        }
    }

    public int getNaviPanelCount() {
        return panels.size();
    }

    public UINaviPanel getNaviPanel(int index) {
        return panels.get(index);
    }

    /**
     * Moves a panel to another index of the list.
     *
     * @throws IllegalArgumentException if the panel is not in the bar
     */
    public void moveNaviPanel(UINaviPanel panel, int index) {
        int from = indexOf(panel);
        // Clamps the target, so index 10 among three panels becomes 2 and -1 becomes 0; a move
        // onto its own index fires no event.
        int to = Math.max(0, Math.min(index, panels.size() - 1));
        if (from == to) {
            return;
        }
        // After the removal the list has one item fewer, so inserting at the clamped index is
        // still in range; moving index 0 to 2 among three panels appends it at the end.
        panels.remove(from);
        panels.add(to, panel);
        rebuildButtons();
        for (UINaviBarListener l : listeners.getListeners(UINaviBarListener.class)) {
            l.moved(panel, from, to);
        }
    }

    /** Whether the panel is in the bar and not hidden. */
    public boolean isShowing(UINaviPanel panel) {
        return panels.contains(panel) && !hidden.contains(panel);
    }

    public void show(UINaviPanel panel) {
        setShown(panel, true);
    }

    public void hide(UINaviPanel panel) {
        setShown(panel, false);
    }

    private void setShown(UINaviPanel panel, boolean shown) {
        // Called only so an unknown panel throws IllegalArgumentException.
        indexOf(panel);
        // Nothing changes and no event fires when the panel is already in the wanted state.
        if (isShowing(panel) == shown) {
            return;
        }
        if (shown) {
            hidden.remove(panel);
        } else {
            hidden.add(panel);
            if (panel == active) {
                // The first shown panel in bar order is the one with the highest index; if none is
                // shown, the content is cleared.
                List<UINaviPanel> rest = getShownPanels();
                showContent(rest.isEmpty() ? null : rest.get(0));
            }
        }
        rebuildButtons();
        for (UINaviBarListener l : listeners.getListeners(UINaviBarListener.class)) {
            l.visibilityChanged(panel, shown);
        }
    }

    /**
     * Shows the panel's content.
     *
     * @throws IllegalArgumentException if the panel is not in the bar
     */
    public void setActive(UINaviPanel panel) {
        indexOf(panel);
        if (panel != active) {
            showContent(panel);
            // Rebuilding refreshes the selected state of the buttons.
            rebuildButtons();
        }
    }

    public UINaviPanel getActiveNaviPanel() {
        return active;
    }

    /** The number of panels that get large buttons. */
    public int getPreferredTopSize() {
        return preferredTopSize;
    }

    public void setPreferredTopSize(int size) {
        preferredTopSize = Math.max(0, size);
        rebuildButtons();
    }

    /** Adds an entry to the top of the options menu. */
    public void addMenu(JMenuItem item) {
        // The entry appears the next time the options menu opens.
        menus.add(item);
    }

    public void setDividerPainter(UINaviDividerPainter painter) {
        this.dividerPainter = painter;
        installDividerUI();
    }

    /** Whether the divider is painted by the look and feel rather than the divider painter. */
    public void paintUsingCurrentLookAndFeel(boolean useLookAndFeel) {
        this.useLookAndFeel = useLookAndFeel;
        installDividerUI();
    }

    public void setDividerSize(int size) {
        splitPane.setDividerSize(size);
    }

    @Override
    public void doLayout() {
        super.doLayout();
        int height = splitPane.getHeight();
        if (height > 0) {
            // Leaves the lower panel exactly its preferred height; for example, height 400,
            // divider 5 and lower panel 150 put the divider at 245, and a taller lower panel
            // clamps it to 0. Because this runs on every layout, a divider drag only lasts through
            // the large-button count that dividerDragged derives from it.
            int location = Math.max(0, height - splitPane.getDividerSize() - lowerPanel.getPreferredSize().height);
            if (splitPane.getDividerLocation() != location) {
                adjusting = true;
                try {
                    splitPane.setDividerLocation(location);
                } finally {
                    adjusting = false;
                }
            }
        }
    }

    private int indexOf(UINaviPanel panel) {
        int index = panels.indexOf(panel);
        if (index < 0) {
            throw new IllegalArgumentException("Panel not in the bar: " + panel);
        }
        return index;
    }

    /** The shown panels in the order of the bar: from the last index to the first. */
    private List<UINaviPanel> getShownPanels() {
        List<UINaviPanel> result = new ArrayList<>();
        for (UINaviPanel p : panels) {
            if (!hidden.contains(p)) {
                result.add(p);
            }
        }
        Collections.reverse(result);
        return result;
    }

    private void showContent(UINaviPanel panel) {
        UINaviPanel old = active;
        active = panel;
        // With a null panel or null content, the top area is left empty.
        topPanel.removeAll();
        if (panel != null && panel.getContent() != null) {
            topPanel.add(panel.getContent(), BorderLayout.CENTER);
        }
        topPanel.revalidate();
        topPanel.repaint();
        // The panel that loses the content is told so, even when it was just removed.
        if (old != null && old != panel) {
            old.focusLost();
        }
    }

    /**
     * Buttons are created anew each time, so old buttons and their listeners are dropped with
     * removeAll.
     */
    private void rebuildButtons() {
        largeButtons.removeAll();
        smallButtons.removeAll();
        List<UINaviPanel> shown = getShownPanels();
        for (int i = 0; i < shown.size(); i++) {
            UINaviPanel p = shown.get(i);
            // With a count of 2 and five shown panels, the two highest-indexed panels get large
            // buttons and the other three small ones.
            boolean large = i < preferredTopSize;
            AbstractButton b = large
                    ? factory.createTopButton(this, p.getTitle(), p.getIcon())
                    : factory.createBottomButton(this, p.getTitle(), p.getSmallIcon());
            b.setToolTipText(p.getTitle());
            b.setSelected(p == active);
            b.addActionListener(e -> setActive(p));
            (large ? largeButtons : smallButtons).add(b);
        }
        // The changed preferred height of the lower panel reaches doLayout, which moves the
        // divider to match.
        revalidate();
        repaint();
    }

    private void showOptionMenu() {
        // Order: custom entries, a separator, the hide submenu with one checkbox per panel (hidden
        // ones included), another separator, then one entry per shown panel.
        optionMenu.removeAll();
        for (JMenuItem item : menus) {
            optionMenu.add(item);
        }
        if (!menus.isEmpty()) {
            optionMenu.addSeparator();
        }
        JMenu hideMenu = factory.createHideMenu(this);
        List<UINaviPanel> all = new ArrayList<>(panels);
        Collections.reverse(all);
        for (UINaviPanel p : all) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(p.getTitle(), p.getSmallIcon(), isShowing(p));
            // The checkbox has already toggled when this runs, so its new state is the wanted
            // visibility.
            item.addActionListener(e -> setShown(p, item.isSelected()));
            hideMenu.add(item);
        }
        optionMenu.add(hideMenu);
        List<UINaviPanel> shown = getShownPanels();
        if (!shown.isEmpty()) {
            optionMenu.addSeparator();
        }
        for (UINaviPanel p : shown) {
            JMenuItem item = factory.createMenuItem(this, p.getTitle(), p.getSmallIcon());
            item.setSelected(p == active);
            item.addActionListener(e -> setActive(p));
            optionMenu.add(item);
        }
        // A negative y of the menu height opens the menu above the button.
        optionMenu.show(optionsButton, 0, -optionMenu.getPreferredSize().height);
    }

    private void installDividerUI() {
        // The painter UI is used only when the look and feel is switched off and a painter is set;
        // otherwise a painter UI that was installed earlier is swapped back for the look and
        // feel's UI. The divider size is saved and restored around the UI change, and hookDivider
        // runs again because the new UI has a new divider.
        if (!useLookAndFeel && dividerPainter != null) {
            int size = splitPane.getDividerSize();
            splitPane.setUI(new PainterSplitPaneUI());
            splitPane.setDividerSize(size);
            hookDivider();
        } else if (splitPane.getUI() instanceof PainterSplitPaneUI) {
            int size = splitPane.getDividerSize();
            splitPane.updateUI();
            splitPane.setDividerSize(size);
            hookDivider();
        }
    }

    /** After the user drags the divider, the buttons that fit above the bottom row become large. */
    private void hookDivider() {
        // The divider may not exist yet, or the UI may not be a BasicSplitPaneUI; then nothing is
        // hooked.
        if (splitPane.getUI() instanceof BasicSplitPaneUI ui && ui.getDivider() != null) {
            ui.getDivider().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    dividerDragged();
                }
            });
        }
    }

    private void dividerDragged() {
        if (adjusting) {
            return;
        }
        // With no large button to measure, a probe button holding one space is made through the
        // factory to get the height.
        int buttonHeight = largeButtons.getComponentCount() > 0
                ? largeButtons.getComponent(0).getPreferredSize().height
                : factory.createTopButton(this, " ", null).getPreferredSize().height;
        int space = splitPane.getHeight() - splitPane.getDividerLocation() - splitPane.getDividerSize()
                - bottomPanel.getPreferredSize().height;
        // Height below the divider minus the bottom row, divided by one button height and rounded;
        // for example, 400 - 200 - 5 - 30 = 165 over 40 gives 4. The result is then capped at the
        // number of shown panels.
        int count = Math.round(space / (float) Math.max(1, buttonHeight));
        setPreferredTopSize(Math.max(0, Math.min(count, getShownPanels().size())));
    }

    private class PainterSplitPaneUI extends BasicSplitPaneUI {

        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {

                @Override
                public void paint(Graphics g) {
                    // Only installed when a painter is set, and paints the whole divider in place
                    // of the default painting.
                    dividerPainter.paintDivider((Graphics2D) g, new Rectangle(0, 0, getWidth(), getHeight()));
                }
            };
            // Without a border, the painter's rectangle covers the whole divider.
            divider.setBorder(null);
            return divider;
        }
    }
}
