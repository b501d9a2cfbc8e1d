package se.pelrabex.mt.shell.widgets;

import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;

/**
 * A menu of modeling actions from plug-ins. Groups become submenus; the
 * children of a lazy group are loaded when its submenu is first opened.
 */
public class ContextMenu extends JPopupMenu {

    /**
     * Adds the actions as items of the menu.
     *
     * @param actions the actions, groups as submenus
     * @param menu the menu to add them to
     */
    public void add(List<ModelingAction> actions, JMenu menu) {
        for (ModelingAction action : actions) {
            menu.add(createItem(action));
        }
    }

    private JMenuItem createItem(ModelingAction action) {
        Action swingAction = action.getSwingAction();
        if (action instanceof ModelingActionGroup group) {
            JMenu submenu = new JMenu(swingAction);
            if (group instanceof LazyModelingActionGroup) {
                submenu.addMenuListener(new MenuListener() {
                    @Override
                    public void menuSelected(MenuEvent e) {
                        submenu.removeMenuListener(this);
                        fill(submenu, group);
                    }

                    @Override
                    public void menuDeselected(MenuEvent e) {
                    }

                    @Override
                    public void menuCanceled(MenuEvent e) {
                    }
                });
            } else {
                fill(submenu, group);
            }
            return submenu;
        }
        if (swingAction.getValue(Action.SELECTED_KEY) != null) {
            return new JCheckBoxMenuItem(swingAction);
        }
        return new JMenuItem(swingAction);
    }

    private void fill(JMenu submenu, ModelingActionGroup group) {
        for (ModelingAction child : group.getChildren()) {
            submenu.add(createItem(child));
        }
    }
}
