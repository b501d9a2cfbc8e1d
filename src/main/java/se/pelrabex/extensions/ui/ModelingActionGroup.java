package se.pelrabex.extensions.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A group of modeling actions: a button group of the toolbar or a section
 * or sub menu of a context menu. A group with a name is shown as a sub menu.
 */
public class ModelingActionGroup extends ModelingAction {

    private final List<ModelingAction> children = new ArrayList<>();
    private boolean selectWithNumKeys;

    /** Creates an unnamed, empty group. */
    public ModelingActionGroup(boolean enabled) {
        this(null, null, enabled);
    }

    /** Creates an unnamed group of the actions. */
    public ModelingActionGroup(List<? extends ModelingAction> actions, boolean enabled) {
        this(null, null, actions, enabled);
    }

    /** Creates an empty group with a name and icon. */
    public ModelingActionGroup(String name, Icon icon, boolean enabled) {
        this(name, icon, Collections.emptyList(), enabled);
    }

    /** Creates a group of the actions with a name and icon. */
    public ModelingActionGroup(String name, Icon icon, List<? extends ModelingAction> actions, boolean enabled) {
        super(new GroupAction(name, icon));
        getSwingAction().setEnabled(enabled);
        children.addAll(actions);
    }

    /** Adds an action at the end of the group. */
    public void addModelingAction(ModelingAction action) {
        children.add(action);
    }

    /** Returns the actions of the group. */
    public List<ModelingAction> getChildren() {
        return children;
    }

    /** Tells whether the group is enabled. */
    public boolean isEnabled() {
        return getSwingAction().isEnabled();
    }

    /** Sets whether the actions of the group are selected with the number keys. */
    public void setSelectWithNumKeys(boolean selectWithNumKeys) {
        this.selectWithNumKeys = selectWithNumKeys;
    }

    /** Tells whether the actions of the group are selected with the number keys. */
    public boolean isSelectWithNumKeys() {
        return selectWithNumKeys;
    }

    /** The action of a group: it only carries the name and icon. */
    private static class GroupAction extends AbstractAction {

        GroupAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
