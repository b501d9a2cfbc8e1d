/*
 * Keeps the navigation bar's panel order and visibility in step with stored application
 * properties, and mirrors each visible wrapped panel as an entry in the shell's View menu. Bar
 * events drive the work. An added panel triggers a full reorder followed by a menu rebuild. A
 * visibility change is stored under the panel's ID and then triggers a rebuild, a move refreshes
 * the menu entries, and a removal drops them. reorderPanels and buildMenu both take their order
 * from getPanelOrder, while showing or hiding the whole bar is stored separately under "showTree"
 * and copied to the tree toggle action.
 */
package galvovan.sidebars;

import galvovan.Application;
import galvovan.ApplicationProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviBarAdapter;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

/**
 * Listen to associated navigation bar events and add necessary actions. This
 * allows UI modules to control how they should be displayed in the navigation
 * bar, certain actions could also be reached from the view menu.
 */
public class NavigationBarListener
        extends
            UINaviBarAdapter {

    /**
     * The bar whose panels are ordered and mirrored; the listener registers itself on it in the
     * constructor and reads its panel list again on every event.
     */
    private final UINaviBar navigationBar;

    /**
     * Source of the TOGGLE_TREE action and owner of the View menu entries, which are keyed by
     * panel so that removeMenuItems can drop a single panel's entry.
     */
    private final ShellActions shellActions;

    /**
     * Create a listener for navigation changes and custom ordering etc.
     * 
     * @param navi
     *            navigation bar to listen to
     * @param actions
     *            the shell actions whose menus are kept up to date
     */
    public NavigationBarListener(UINaviBar navi, ShellActions actions) {
        this.navigationBar = navi;
        navi.addNaviBarListener(this);
        this.shellActions = actions;
        // Hiding or showing the whole bar, unlike a single panel's visibility change, is stored
        // under the one "showTree" key and copied to the selected state of the tree toggle action,
        // so its check mark follows the bar however it was hidden or shown.
        this.navigationBar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // keep the preference
                ApplicationProperties.setBoolean("showTree", false);
                ShellAction menuAction = shellActions
                        .getAction(DefaultShellActions.ActionID.TOGGLE_TREE);
                menuAction.setSelected(false);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                ApplicationProperties.setBoolean("showTree", true);
                ShellAction menuAction = shellActions
                        .getAction(DefaultShellActions.ActionID.TOGGLE_TREE);
                menuAction.setSelected(true);
            }
        });
    }

    @Override
    public void moved(UINaviPanel moved, int from, int to) {
        // Walks the panels from the last index to the first, clearing each panel's old View entry
        // before deciding whether to add a new one; stored order and visibility are not read here.
        for (int i = navigationBar.getNaviPanelCount() - 1; i >= 0; i--) {
            UINaviPanel panel = navigationBar.getNaviPanel(i);
            shellActions.removeMenuItems(panel);
            // Only wrapped panels that are currently showing get a menu entry; every other panel
            // is left with none after this loop.
            if (panel instanceof NaviWrapper && navigationBar.isShowing(panel)) {
                AbstractAction action = new AbstractAction(panel.getTitle()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Choosing the entry first makes the whole bar visible if it is hidden, so
                        // that the activated panel can be seen.
                        if (!navigationBar.isVisible()) {
                            Application.getMainFrame()
                                    .setNavigationBarVisible(true);
                        }

                        navigationBar.setActive(panel);
                    }
                };
                action.putValue(AbstractAction.SMALL_ICON, panel.getMediumIcon());
                shellActions.addMenuItem(panel, DefaultShellActions.MenuID.VIEW, new JMenuItem(action));
            }
        }
    }

    @Override
    public void visibilityChanged(UINaviPanel panel, boolean isShown) {
        if (panel instanceof NaviWrapper) {
            // Stores the new state under the panel's ID and writes the properties out at once;
            // buildMenu reads this same key right after.
            ApplicationProperties.setBoolean("navigation.bar.visible.prefix."
                    + ((NaviWrapper) panel).getID(), isShown);
            ApplicationProperties.storeProperties();
        }

        // Runs for every panel, wrapped or not, so the View menu follows the new set of showing
        // panels.
        buildMenu();
    }

    @Override
    public void removed(UINaviPanel panel, int position) {
        // Only the menu entry is dropped; the stored order and visibility for the panel's ID stay
        // in the properties.
        shellActions.removeMenuItems(panel);
    }

    @Override
    public void added(UINaviPanel panel, int position) {
        // Order matters: panels are placed at their stored positions first, then buildMenu applies
        // stored visibility and rebuilds the entries.
        reorderPanels();
        buildMenu();
    }

    private void buildMenu() {
        // getPanelOrder returns a new list, so reversing it in place leaves the bar's own order
        // untouched.
        List<UINaviPanel> panelsInReverse = getPanelOrder();
        Collections.reverse(panelsInReverse);

        for (final UINaviPanel panel : panelsInReverse) {
            {
                // Panels that are not wrapped share the "default" key, so one stored value governs
                // the visibility of all of them.
                String id = "default";
                if (panel instanceof NaviWrapper) {
                    id = ((NaviWrapper) panel).getID();
                }

                // The panel's current state is the fallback, so a panel with no stored value keeps
                // the visibility it already has.
                boolean shouldShow = ApplicationProperties.getBoolean(
                        "navigation.bar.visible.prefix." + id,
                        navigationBar.isShowing(panel));
                if (shouldShow) {
                    navigationBar.show(panel);
                } else {
                    navigationBar.hide(panel);
                }

                shellActions.removeMenuItems(panel);

                if (panel instanceof NaviWrapper && navigationBar.isShowing(panel)) {
                    AbstractAction action = new AbstractAction(panel.getTitle()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (!navigationBar.isVisible()) {
                                Application.getMainFrame()
                                        .setNavigationBarVisible(true);
                            }
                            navigationBar.setActive(panel);
                        }
                    };
                    action.putValue(AbstractAction.SMALL_ICON, panel.getMediumIcon());
                    shellActions.addMenuItem(panel, DefaultShellActions.MenuID.VIEW, new JMenuItem(action));
                }
            }
        }
    }

    /**
     * Moves each panel to its index in the sorted list; with no stored order, for example, the
     * query sidebar has the largest default and ends up last.
     */
    private void reorderPanels() {
        List<UINaviPanel> panels = getPanelOrder();

        for (UINaviPanel p : panels) {
            navigationBar.moveNaviPanel(p, panels.indexOf(p));
        }

    }

    private List<UINaviPanel> getPanelOrder() {
        // Only wrapped panels get an entry; an unwrapped panel stays absent and compares as equal
        // to every other panel.
        Map<UINaviPanel, Integer> panelPositionMap = new HashMap<UINaviPanel, Integer>();
        List<UINaviPanel> panels = new ArrayList<UINaviPanel>();
        // collect the panels, then sort them by their stored positions
        for (int i = 0; i < navigationBar.getNaviPanelCount(); i++) {
            panels.add(navigationBar.getNaviPanel(i));
        }

        for (UINaviPanel p : panels) {
            if (p instanceof NaviWrapper) {
                NaviWrapper wrapper = (NaviWrapper) p;
                int pos;
                // The four known sidebars default to the top of the int range, so without stored
                // positions they sort after every other wrapped panel (default 0), in the order
                // layer, properties, tree, query.
                switch (wrapper.getID()) {
                    case "se.pelrabex.query.sidebar" :
                        pos = (ApplicationProperties.getInt(
                                "navigation.bar.order.prefix."
                                        + wrapper.getID(),
                                Integer.MAX_VALUE));
                        break;
                    case "se.pelrabex.tree.sidebar" :
                        pos = (ApplicationProperties.getInt(
                                "navigation.bar.order.prefix."
                                        + wrapper.getID(),
                                Integer.MAX_VALUE - 1));
                        break;
                    case "se.pelrabex.properties.sidebar" :
                        pos = (ApplicationProperties.getInt(
                                "navigation.bar.order.prefix."
                                        + wrapper.getID(),
                                Integer.MAX_VALUE - 2));
                        break;
                    case "se.pelrabex.layer.sidebar" :
                        pos = (ApplicationProperties.getInt(
                                "navigation.bar.order.prefix."
                                        + wrapper.getID(),
                                Integer.MAX_VALUE - 3));
                        break;
                    default :
                        pos = (ApplicationProperties.getInt(
                                "navigation.bar.order.prefix."
                                        + wrapper.getID(),
                                0));
                        break;
                }

                panelPositionMap.put(p, pos);
            }

        }

        // Collections.sort is stable, so panels that compare equal, including any unwrapped panel
        // with no position, keep their relative order from the bar.
        Collections.sort(panels, (o1, o2) -> {
            Integer a = panelPositionMap.get(o1);
            Integer b = panelPositionMap.get(o2);
            if (a != null && b != null) {
                return a.compareTo(b);
            } else {
                return 0;
            }
        });

        return panels;
    }
}
