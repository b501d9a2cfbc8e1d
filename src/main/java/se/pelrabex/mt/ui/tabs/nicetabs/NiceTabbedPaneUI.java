package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tabbed pane look whose tabs can be dragged to another place in the row, and out of the
 * row to a window of their own (through the tab component's transfer handler). Pinned tabs
 * ({@link DefaultTabComponent#isAttached()}) stay where they are. The client property
 * {@code __tab_container_bg_color__} colours the row's background.
 */
public class NiceTabbedPaneUI extends BasicTabbedPaneUI {

    private static final String TAB_AREA_BACKGROUND = "__tab_container_bg_color__";

    /** How far, in pixels, a tab must be dragged out of the row to leave it. */
    private static final int TEAR_OFF_DISTANCE = 20;

    private boolean moveTabs;
    private boolean defaultCloseable;
    private boolean canTransferToWindow;
    private TransferHandler customTransferHandler;

    private final DragHandler dragHandler = new DragHandler();
    /**
     * Deferred so the new tab component is already in its row when the handler is installed.
     */
    private final PropertyChangeListener tabComponentListener =
            e -> SwingUtilities.invokeLater(this::installCustomTransferHandler);
    /**
     * Any change of the "dragging" property cancels a drag in progress.
     */
    private final PropertyChangeListener draggingListener = e -> dragHandler.dragIndex = -1;

    public static ComponentUI createUI(JComponent c) {
        // Each pane gets its own instance, because the settings and drag state are per pane.
        return new NiceTabbedPaneUI();
    }

    /** The place of a page's tab in the row. */
    public static int getOrderFor(JTabbedPane pane, Component page) {
        return pane.indexOfComponent(page);
    }

    /** Whether tabs can be dragged to another place in the row. */
    public void setMoveTabs(boolean moveTabs) {
        this.moveTabs = moveTabs;
    }

    /** Whether a middle click closes a closable tab. */
    public void setDefaultCloseable(boolean defaultCloseable) {
        this.defaultCloseable = defaultCloseable;
    }

    /** Whether a tab dragged out of the row is handed to its tab component's transfer handler. */
    public void setCanTransferToWindow(boolean canTransferToWindow) {
        this.canTransferToWindow = canTransferToWindow;
    }

    /** The transfer handler of the row of tabs, telling what can be dropped onto it. */
    public void setCustomTransferHandler(TransferHandler handler) {
        this.customTransferHandler = handler;
        installCustomTransferHandler();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        tabPane.addMouseListener(dragHandler);
        tabPane.addMouseMotionListener(dragHandler);
        tabPane.addPropertyChangeListener("indexForTabComponent", tabComponentListener);
        tabPane.addPropertyChangeListener("dragging", draggingListener);
    }

    @Override
    protected void uninstallListeners() {
        tabPane.removeMouseListener(dragHandler);
        tabPane.removeMouseMotionListener(dragHandler);
        tabPane.removePropertyChangeListener("indexForTabComponent", tabComponentListener);
        tabPane.removePropertyChangeListener("dragging", draggingListener);
        super.uninstallListeners();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Object background = c.getClientProperty(TAB_AREA_BACKGROUND);
        // Only used with tabs on top. The fill covers every run of tabs.
        if (background instanceof Color color && tabPane.getTabPlacement() == JTabbedPane.TOP) {
            g.setColor(color);
            g.fillRect(0, 0, c.getWidth(), calculateTabAreaHeight(JTabbedPane.TOP, runCount, maxTabHeight));
        }
        // The background goes first so the tabs paint over it.
        super.paint(g, c);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        // Only the selected tab gets a background; the others show the row's colour.
        if (isSelected) {
            g.setColor(tabPane.getBackground());
            g.fillRect(x, y, w, h);
        }
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
            Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    }

    /** The row of tab components takes the custom transfer handler, as the pane's drop target. */
    private void installCustomTransferHandler() {
        // Does nothing before installation or without a handler; it runs again when tab components
        // change.
        if (tabPane == null || customTransferHandler == null) {
            return;
        }
        for (int i = 0; i < tabPane.getTabCount(); i++) {
            Component tab = tabPane.getTabComponentAt(i);
            // All tab components share one row container, so the first one found is enough. A tab
            // component placed directly in the pane is skipped.
            if (tab != null && tab.getParent() instanceof JComponent row && row != tabPane) {
                row.setTransferHandler(customTransferHandler);
                return;
            }
        }
    }

    private boolean isAttached(JTabbedPane pane, int index) {
        return pane.getTabComponentAt(index) instanceof DefaultTabComponent tab && tab.isAttached();
    }

    /** Moves a tab with its title, icon, tip and tab component, keeping it selected if it was. */
    private static void moveTab(JTabbedPane pane, int from, int to) {
        // Read everything before removeTabAt, since removal shifts indexes and the selection.
        boolean selected = pane.getSelectedIndex() == from;
        String title = pane.getTitleAt(from);
        Icon icon = pane.getIconAt(from);
        Component page = pane.getComponentAt(from);
        String tip = pane.getToolTipTextAt(from);
        Component tab = pane.getTabComponentAt(from);
        pane.removeTabAt(from);
        // Inserting at "to" after the removal leaves the tab at index "to" in both directions.
        // With 4 tabs, moving from 1 to 3 inserts at the end.
        pane.insertTab(title, icon, page, tip, to);
        // removeTabAt drops the tab component, so it is set again.
        pane.setTabComponentAt(to, tab);
        if (selected) {
            pane.setSelectedIndex(to);
        }
    }

    private class DragHandler extends MouseAdapter {

        private int dragIndex = -1;

        @Override
        public void mousePressed(MouseEvent e) {
            // Reset on every press, so a press with another button cannot continue an earlier
            // drag.
            dragIndex = -1;
            int index = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Is -1 when the press missed every tab, so mouseDragged ignores the drag.
                dragIndex = index;
            } else if (SwingUtilities.isMiddleMouseButton(e) && defaultCloseable && index >= 0
                    && tabPane.getTabComponentAt(index) instanceof DefaultTabComponent tab && tab.isClosable()) {
                tab.closeRequested();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dragIndex = -1;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (e instanceof MouseDragEventSupport drag) {
                draggedFromElsewhere(drag);
                return;
            }
            // The index may be stale once tabs have been removed. Pinned tabs never move.
            if (dragIndex < 0 || dragIndex >= tabPane.getTabCount() || isAttached(tabPane, dragIndex)) {
                return;
            }
            Rectangle row = getTabBounds(tabPane, dragIndex);
            // Only vertical distance counts. With the tab at y 0 and height 24, it leaves the row
            // above y -20 or below y 44.
            boolean outside = e.getY() < row.y - TEAR_OFF_DISTANCE || e.getY() > row.y + row.height + TEAR_OFF_DISTANCE;
            // Outside the row without transfer allowed, the tab still moves within the row.
            if (outside && canTransferToWindow) {
                tearOff(e);
            } else if (moveTabs) {
                // Measured at the row's middle height, so a pointer up to 20 pixels above or below
                // still finds a tab.
                int target = tabForCoordinate(tabPane, e.getX(), row.y + row.height / 2);
                if (target >= 0 && target != dragIndex && !isAttached(tabPane, target)) {
                    moveTab(tabPane, dragIndex, target);
                    // Follows the tab so that further drags keep moving it.
                    dragIndex = target;
                }
            }
        }

        /** Hands the dragged tab to its tab component's transfer handler. */
        private void tearOff(MouseEvent e) {
            Component tab = tabPane.getTabComponentAt(dragIndex);
            Component page = tabPane.getComponentAt(dragIndex);
            if (tab instanceof JComponent tabComponent && tabComponent.getTransferHandler() != null
                    && page instanceof JComponent pageComponent) {
                // Ends the drag in this pane before the handler takes over.
                dragIndex = -1;
                // Coordinates relative to the tab component.
                MouseEvent onTab = SwingUtilities.convertMouseEvent(tabPane, e, tab);
                tabComponent.getTransferHandler().exportAsDrag(pageComponent,
                        new MouseDragEventSupport(onTab, page), TransferHandler.MOVE);
            }
        }

        /** A tab dragged in from another pane moves to the place under the mouse. */
        private void draggedFromElsewhere(MouseDragEventSupport drag) {
            if (!(drag.getComponent() instanceof JTabbedPane pane) || !moveTabs) {
                return;
            }
            int from = pane.indexOfComponent(drag.getNiceTabPage());
            Point p = drag.getPoint();
            // Uses that pane's own UI, which may be a different instance.
            int to = pane.getUI().tabForCoordinate(pane, p.x, p.y);
            // A page no longer in the pane gives -1, and nothing moves.
            if (from >= 0 && to >= 0 && from != to && !isAttached(pane, to)) {
                moveTab(pane, from, to);
            }
        }
    }
}
