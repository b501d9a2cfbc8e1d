package se.pelrabex.extensions.ui;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A named group whose actions are loaded the first time they are asked
 * for, such as the breakdowns of a symbol.
 */
public abstract class LazyModelingActionGroup extends ModelingActionGroup {

    private static final Logger LOG = Logger.getLogger(LazyModelingActionGroup.class.getName());

    private boolean loaded;

    public LazyModelingActionGroup(String name, Icon icon, boolean enabled) {
        super(name, icon, enabled);
    }

    /** Loads the actions of the group. */
    public abstract List<ModelingAction> loadChildren() throws Exception;

    /** Returns the actions of the group, loading them on the first call; empty when loading fails. */
    @Override
    public List<ModelingAction> getChildren() {
        List<ModelingAction> children = super.getChildren();
        if (!loaded) {
            loaded = true;
            try {
                children.addAll(loadChildren());
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to load the actions of " + getSwingAction().getValue(Action.NAME), ex);
            }
        }
        return children;
    }
}
