/*
 * Shows open pages as tabs, where each tab carries a TabComponent that remembers its Page. Lookups
 * by page scan those tab components by identity, while lookups by content go through the binder's
 * page map, keyed by each tab's content component. Every selection change, including reselecting
 * the current tab, pushes the selected page to the binder and its title to the frame. During drag
 * and drop, HighlightPanel is installed as the frame's glass pane to outline the children that
 * accept the page flavor, and transferPage inserts the dropped page at a tab position derived from
 * the drop point. New tabs are never inserted before the first user-closable tab.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.plaf.TabbedPaneUI;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.osgi.LazyModelPage;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;

/**
 * A tabbed pane for open pages in the PelraBex window.
 */
public class TabbedPagePane extends JTabbedPane {

    private final BinderImpl binder;
    /**
     * Glass pane reused for every drag highlight; it is installed on the frame lazily by
     * highlightDNDTabContainer.
     */
    private final HighlightPanel highlightPanel = new HighlightPanel();

    /**
     * Receives the selected page's title on every selection notification.
     */
    private final Consumer<String> setFrameTitle;
    /**
     * Owner-supplied close logic; the pane itself never removes tabs when pages are closed through
     * this path.
     */
    private final Consumer<List<Page>> closePages;

    public TabbedPagePane(BinderImpl binder, Consumer<String> setFrameTitle, Consumer<List<Page>> closePages) {
        super();

        this.binder = binder;
        this.setFrameTitle = setFrameTitle;
        this.closePages = closePages;

        fixInputMap();

        putClientProperty("__tab_container_bg_color__", UIColorScheme.PELRABEX_TAB_BACKGROUND);
    }

    /**
     * The NiceTabbedPaneUI options are set before super.setUI, which installs the UI, so they are
     * in place at install time; any other UI is installed unchanged.
     */
    @Override
    public void setUI(TabbedPaneUI ui) {
        if (ui instanceof NiceTabbedPaneUI) {
            NiceTabbedPaneUI niceTabbedPaneUI = (NiceTabbedPaneUI) ui;
            niceTabbedPaneUI.setMoveTabs(true);
            niceTabbedPaneUI.setDefaultCloseable(true);
            niceTabbedPaneUI.setCanTransferToWindow(true);
            niceTabbedPaneUI.setCustomTransferHandler(new BinderDragHandler.SupportTransferHandler());
        }

        super.setUI(ui);
    }

    /**
     * JTabbedPane's default selection model fires no change when the index stays the same, so a
     * reselect would notify nobody; the page notifications are sent here by hand and then again
     * via fireStateChanged only if the index actually changes.
     */
    @Override
    public void setSelectedIndex(int index) {
        if (index == getSelectedIndex()) {
            Optional<Page<?>> selectedPage = binder.getPage(getSelectedComponent());
            selectedPage.ifPresent(page -> {
                binder.firePageSelected(page);
                binder.reactToNewSelection(page);
                setFrameTitle.accept(page.getTitle());
            });
        }

        super.setSelectedIndex(index);
    }

    /**
     * Runs after the normal listeners; if the selected component has no page in the binder (or
     * nothing is selected), only the normal listeners run.
     */
    @Override
    protected void fireStateChanged() {
        super.fireStateChanged();

        Optional<Page<?>> page = binder.getPage(getSelectedComponent());
        page.ifPresent(value -> {
            binder.firePageSelected(value);
            binder.reactToNewSelection(value);

            setFrameTitle.accept(value.getTitle());
        });
    }


    /**
     * Null or empty tooltips are ignored, so the tab keeps whatever tooltip it had before.
     */
    @Override
    public void setToolTipTextAt(int index, String toolTipText) {
        if (toolTipText != null && !toolTipText.isEmpty()) {
            super.setToolTipTextAt(index, toolTipText);
        }
    }

    /**
     * Clears Ctrl+Up in the parent of the ancestor map and Ctrl+Down in the parent of the focused
     * map, where look-and-feel tab navigation bindings live, so these keys are no longer used to
     * move between tabs.
     */
    private void fixInputMap() {
        KeyStroke ctrlUp = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
        KeyStroke ctrlDown = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (im.getParent() != null) {
            im.getParent().put(ctrlUp, null);
        }
        im = getInputMap(JComponent.WHEN_FOCUSED);
        if (im.getParent() != null) {
            im.getParent().put(ctrlDown, null);
        }
    }

    /**
     * Updates saved state, 24 px icon, title and tooltip of an open page's tab; pages without a
     * tab are ignored.
     */
    public void refreshPane(Page page) {
        int index = indexOfPage(page);
        if (index >= 0) {
            if (getTabComponentAt(index) instanceof TabComponent) {
                TabComponent tabComponent = (TabComponent) getTabComponentAt(index);

                tabComponent.setSaved(page.isSaved());
                tabComponent.changeIcon(page.getIcon(24));
                tabComponent.changeTitle(page.getTitle());
                tabComponent.setToolTipText(page.getTitle());
            } else {
                setTitleAt(index, page.getTitle());
                setIconAt(index, page.getIcon(24));
                setToolTipTextAt(index, page.getTitle());
            }
        }
    }

    public void closePages(List<Page> pages) {
        closePages.accept(pages);
    }

    /**
     * With NiceTabbedPaneUI the order is asked of the UI for the page's component; otherwise it is
     * the tab index, or -1 when the page has no tab.
     */
    public int orderOfPage(Page page) {
        int index = indexOfPage(page);
        TabbedPaneUI myUI = getUI();
        if (myUI instanceof NiceTabbedPaneUI) {
            return NiceTabbedPaneUI.getOrderFor(this, page.getComponent());
        }
        return index;
    }

    /**
     * Tabs without a TabComponent count as not closable, which also ends the leading run measured
     * by getRelativeStartIndex.
     */
    public boolean isTabComponentUserClosable(int index) {
        if (getTabComponentAt(index) instanceof TabComponent) {
            TabComponent tc = (TabComponent) getTabComponentAt(index);
            return tc.isUserCloseable();
        }

        return false;
    }

    /**
     * Compares pages by identity, not equals; returns -1 when no tab holds the page.
     */
    public int indexOfPage(Page page) {
        for (int i=0; i<getTabCount(); ++i) {
            if (getTabComponentAt(i) instanceof TabComponent) {
                TabComponent tc = (TabComponent) getTabComponentAt(i);
                if (tc.getPage() == page)
                    return i;
            }
        }

        return -1;
    }

    /**
     * Returns the argument itself when it has a tab here.
     */
    public Optional<Page<?>> findPage(Page<?> page) {
        int index = indexOfPage(page);
        return index >= 0 ? Optional.of(page) : Optional.empty();
    }

    public Optional<Page<?>> getSelectedPage() {
        return binder.getPage(getSelectedComponent());
    }

    /**
     * Does nothing when the page has no tab.
     */
    public void setSelectedPage(Page page) {
        int index = indexOfPage(page);
        if (index > -1) {
            setSelectedIndex(index);
        }
    }

    public boolean isAttached(Page page) {
        int index = indexOfPage(page);
        if (index >= 0) {
            Object tabComponent = getTabComponentAt(index);
            if (tabComponent instanceof TabComponent) {
                return ((TabComponent) tabComponent).isAttached();
            }
        }

        return false;
    }

    /**
     * Closability is the inverse of attached; the close button and any close request go straight
     * to onClose.
     */
    protected TabComponent createTabComponent(Page page, boolean attached, ShellActions actions, Runnable onClose) {
        TabComponent tabComponent = new TabComponent(TabbedPagePane.this, binder, page, !attached, attached, actions) {
            @Override
            public void closeRequested() {
                onClose.run();
            }
        };

        tabComponent.setSaved(page.isSaved());
        tabComponent.setSelectedForeground(UIColorScheme.MAIN_COLOR_MEDIUM);

        return tabComponent;
    }

    /**
     * Matches by equals on the page content; null content, or tabs without a page in the binder's
     * map, never match.
     */
    public int indexOfPageByContent(Object content) {
        for (int i=0; i<getTabCount(); ++i) {
            Page currentPage = binder.getPageMap().get(getComponentAt(i));
            if (content != null && currentPage != null && content.equals(currentPage.getContent())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts the leading tabs that are not user-closable. For example, tabs [attached, attached,
     * closable] give 2, and a pane with no closable tab gives the tab count.
     */
    private int getRelativeStartIndex() {
        int i;
        for (i=0; i<getTabCount() && !isTabComponentUserClosable(i); ++i) {
        }

        return i;
    }

    /**
     * Clamps the preferred position to lie between the leading non-closable run and the end.
     * Example: start 2, five tabs: preferred 0 gives 2, 3 gives 3, Integer.MAX_VALUE gives 5.
     */
    private int getInsertionIndex(int preferredPosition) {
        int insertionIndex = getRelativeStartIndex();
        return Math.min(Math.max(insertionIndex, preferredPosition), getTabCount());
    }

    /**
     * Adds a tab for the page at the clamped position and replaces its header with a TabComponent
     * at the same index. The tooltip stays null for an empty title, matching setToolTipTextAt's
     * rule.
     */
    public void openPageAt(Page page, int position, boolean attached, boolean selectOnOpen, Runnable closePage) {
        int insertionIndex = getInsertionIndex(position);
        String tip = null;
        if (page.getTitle() != null && !page.getTitle().isEmpty()) {
            tip = page.getTitle();
        }

        this.insertTab(page.getTitle(), page.getIcon(24), page.getComponent(), tip, insertionIndex);
        // For attached pages the close callback does nothing, so the tab stays; only detached
        // pages run closePage.
        this.setTabComponentAt(insertionIndex,
                createTabComponent(page, attached, binder.getShellActions(), () -> {
                    // when attached, don't really close:
                    if (!attached) {
                        // this closed the page
                        closePage.run();
                    }
                }));

        if (selectOnOpen) {
            this.setSelectedComponent(page.getComponent());
        }
    }

    /**
     * Precondition: the page must have a tab here, since indexOfPage gives -1 otherwise and
     * removeTabAt rejects that index.
     */
    public void removePageFromTab(Page page) {
        removeTabAt(indexOfPage(page));
    }

    public Optional<Page<?>> findPageByContent(Object content) {
        int index = indexOfPageByContent(content);
        return index >= 0 ? Optional.of(binder.getPageMap().get(getComponentAt(index))) : Optional.empty();
    }

    /**
     * Returns a new list, in tab order, of pages whose content is an MTModelHeader; callers may
     * change it freely, as the popup's close-others action does.
     */
    public List<Page> getMTModelPages() {
        List<Page> result = new ArrayList<>();
        for (int i = 0; i < getTabCount(); i++) {
            Page currentPage = binder.getPageMap().get(getComponentAt(i));
            if (currentPage != null && currentPage.getContent() instanceof MTModelHeader) {
                result.add(currentPage);
            }
        }

        return result;
    }

    /**
     * Shows the highlight only when enabling inside a JFrame; in every other case the panel is
     * just hidden. The drop rectangles are recomputed on each enable, and the glass pane is
     * swapped in only if it is not already set.
     */
    public void highlightDNDTabContainer(boolean enable) {
        if (getTopLevelAncestor() instanceof JFrame && enable) {
            highlightPanel.setDropBounds(getDropBounds());

            JFrame frame = (JFrame) getTopLevelAncestor();
            if (frame.getGlassPane() != highlightPanel) {
                frame.setGlassPane(highlightPanel);
            }

            highlightPanel.setVisible(true);
        } else {
            highlightPanel.setVisible(false);
        }
    }

    /**
     * Child bounds are in this pane's coordinates and are converted into the glass pane's space so
     * they line up when painted.
     */
    private List<Rectangle> getDropBounds() {
        List<Rectangle> dropBounds = new ArrayList<>();
        for (var child : getComponents()) {
            if (isComponentDropTarget(child)) {
                var dropArea = new Rectangle(child.getBounds());
                dropBounds.add(SwingUtilities.convertRectangle(this, dropArea, highlightPanel));
            }
        }

        return dropBounds;
    }

    /**
     * A child is a target when it has a transfer handler that accepts the page data flavor.
     */
    private boolean isComponentDropTarget(Component component) {
        return (component instanceof JComponent) && (((JComponent) component).getTransferHandler() != null &&
                ((JComponent) component).getTransferHandler().canImport((JComponent) component,
                        new DataFlavor[]{BinderDragHandler.pageDataFlavor}));
    }

    /**
     * The screen point is converted into each target child's space and tested against that child's
     * bounds grown by 10 px per side. Example: a 100x50 child at (0,30) is tested as the rectangle
     * (-10,20,120,70).
     */
    public boolean isWithinDropBounds(Point point) {
        for (Component child : getComponents()) {
            if (isComponentDropTarget(child)) {
                Point tempPoint = new Point(point);
                SwingUtilities.convertPointFromScreen(tempPoint, child);

                final int DRAG_PADDING = 10;
                Rectangle dragBounds = new Rectangle(
                        child.getX() - DRAG_PADDING,
                        child.getY() - DRAG_PADDING,
                        child.getWidth() + DRAG_PADDING * 2,
                        child.getHeight() + DRAG_PADDING * 2);
                if (dragBounds.contains(tempPoint)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The screen point is converted to pane coordinates, and the first tab whose right edge lies
     * right of it gives the position. Example: tabs spanning x 0–100 and 100–200 with a drop at x
     * 150 give tab 1, raised to the leading non-closable count if needed. With no match, MAX_VALUE
     * is clamped to the end. The page opens detached and selected, and closing it goes through
     * binder.closePage.
     */
    public void transferPage(Point dragPoint, Page selectedPage, MouseEvent dragEvent) {
        Point tempPoint = new Point(dragPoint);
        SwingUtilities.convertPointFromScreen(tempPoint, this);

        int relativeStart = getRelativeStartIndex();
        int openAt = Integer.MAX_VALUE;
        for (int i = 0; i < getTabCount(); i++) {
            Rectangle tabBounds = (getTabComponentAt(i)).getBounds();
            if (tempPoint.getX() - tabBounds.getX() < tabBounds.getWidth()) {
                openAt = Math.max(i, relativeStart);
                break;
            }
        }

        openPageAt(
            selectedPage,
            openAt,
            false,
            true,
            () -> binder.closePage(
                selectedPage,
                true,
                null,
                false));
    }

    /**
     * Glass pane that dims the whole frame and draws an outlined, tinted box over each drop
     * rectangle.
     */
    static class HighlightPanel extends JPanel {

        /**
         * Top-level ancestor recorded in addNotify; while null, painting draws nothing.
         */
        private Container container;
        private List<Rectangle> dropBounds = new ArrayList<>();

        /**
         * Alpha 80 of 255 for the full-frame dimming.
         */
        private final Color PELRABEX_GRAY_MEDIUM_TRANSPARENT = new Color(
                UIColorScheme.PELRABEX_GRAY_MEDIUM.getRed(),
                UIColorScheme.PELRABEX_GRAY_MEDIUM.getGreen(),
                UIColorScheme.PELRABEX_GRAY_MEDIUM.getBlue(), 80);
        /**
         * Alpha 51 of 255 for the fill inside each drop rectangle.
         */
        private final Color PELRABEX_ORANGE_MEDIUM_TRANSPARENT = new Color(
                UIColorScheme.PELRABEX_ORANGE_MEDIUM.getRed(),
                UIColorScheme.PELRABEX_ORANGE_MEDIUM.getGreen(),
                UIColorScheme.PELRABEX_ORANGE_MEDIUM.getBlue(),
                (int)Math.floor(51.0));

        /**
         * Not opaque, so the frame shows through the tint; starts hidden and never takes focus.
         */
        public HighlightPanel() {
            setOpaque(false);
            setVisible(false);
            setFocusable(false);
        }

        /**
         * Keeps the given list as is; it is read on the next paint.
         */
        public void setDropBounds(List<Rectangle> bounds) {
            this.dropBounds = bounds;
        }

        /**
         * Dims the container's full size first, then for each rectangle draws a 4 px orange
         * border, restores the old stroke so later painting is not affected, and fills the same
         * area with translucent orange.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Optional.ofNullable(container).ifPresent(container -> {
                g.setColor(PELRABEX_GRAY_MEDIUM_TRANSPARENT);
                g.fillRect(0, 0, container.getWidth(), container.getHeight());

                dropBounds.forEach(dropArea -> {
                    Graphics2D g2 = (Graphics2D)g;
                    float thickness = 4.0f;
                    Stroke oldStroke = g2.getStroke();
                    g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    g2.setStroke(new BasicStroke(thickness));
                    g2.drawRect(dropArea.x, dropArea.y, dropArea.width, dropArea.height);
                    g2.setStroke(oldStroke);

                    g.setColor(PELRABEX_ORANGE_MEDIUM_TRANSPARENT);
                    g.fillRect(dropArea.x, dropArea.y, dropArea.width, dropArea.height);
                });
            });
        }

        /**
         * Sizes the panel to the top-level ancestor when it joins the hierarchy, so the dimming
         * covers the whole frame.
         */
        @Override
        public void addNotify() {
            super.addNotify();

            container = getTopLevelAncestor();
            setBounds(new Rectangle(0, 0, container.getWidth(), container.getHeight()));
        }
    }

    /**
     * Tabcomponent for use in page tabs (TabbedPagePane).
     */
    static class TabComponent extends DefaultTabComponent {
        /**
         * Supplies the localized popup menu labels.
         */
        private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        private final Page page;

        public TabComponent(TabbedPagePane parentPane, BinderImpl binder,
                            Page page, boolean closable, boolean attached, ShellActions actions) {
            // Passes the page title twice, along with the 24 px icon and the closable and attached
            // flags.
            super(page.getTitle(), page.getTitle(), page.getIcon(24), closable, attached);

            // A drag handler is installed only in a non-headless environment and only for
            // LazyModelPage pages.
            if (!GraphicsEnvironment.isHeadless() && page instanceof LazyModelPage) {
                TransferHandler transferHandler = new BinderDragHandler(binder);
                setTransferHandler(transferHandler);
            }

            this.page = page;
            setBorder(BorderFactory.createEmptyBorder());
            // The popup trigger is checked on both press and release, because platforms differ in
            // which event reports it.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger())
                        popup();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger())
                        popup();
                }

                // Builds a new menu on every trigger, so entries reflect the page's current
                // content and closability.
                private void popup() {
                    AbstractAction closeOthersAction = new AbstractAction(langBundle.getString("Close_Others")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Removal uses equals. If this page is not a model page, the list is
                            // unchanged and every model page is closed.
                            List<Page> openedPages = parentPane.getMTModelPages();
                            openedPages.remove(page);
                            parentPane.closePages(openedPages);
                        }
                    };

                    AbstractAction closeAllCurrentAction = new AbstractAction(langBundle.getString("Close_All")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Only model pages are closed; other tabs stay open.
                            parentPane.closePages(parentPane.getMTModelPages());
                        }
                    };

                    JPopupMenu menu = new JPopupMenu();
                    if (page.getContent() instanceof MTModelHeader) {
                        menu.add(new AbstractAction(langBundle.getString("Open_Model_In_Window")) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                binder.openPageInNewWindow(page);
                            }
                        });
                    }
                    if (isUserCloseable()) {
                        menu.add(new AbstractAction(langBundle.getString("Close")) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                parentPane.closePages(List.of(page));
                            }
                        });
                    }

                    menu.add(closeAllCurrentAction);
                    menu.add(closeOthersAction);

                    menu.pack();

                    // Aligns the menu's right edge with the tab's right edge, just below it.
                    // Example: tab width 120 and menu width 80 give x = 41.
                    int w = menu.getPreferredSize().width;
                    menu.show(TabComponent.this, getWidth() - w + 1, getHeight() - 1);
                }
            });
        }

        public Page getPage() {
            return page;
        }

        /**
         * A tab is closable by the user exactly when it is not attached.
         */
        public boolean isUserCloseable() {
            return !super.isAttached();
        }

        public void changeTitle(String title) {
            super.setTitle(title);
        }

        public void changeIcon(Icon icon) {
            super.setIcon(icon);
        }

        /**
         * Stores the inverse of saved as the dirty flag.
         */
        public void setSaved(boolean isSaved) {
            super.setDirty(!isSaved);
        }
    }
}
