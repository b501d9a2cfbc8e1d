package se.pelrabex.extensions.ui;

import java.util.Objects;

import javax.swing.Action;

/**
 * An action of the modeling toolbar or of a context menu, wrapping a Swing
 * action.
 */
public class ModelingAction {

    private final Action swingAction;

    public ModelingAction(Action swingAction) {
        this.swingAction = Objects.requireNonNull(swingAction);
    }

    /** Returns the Swing action carrying the name, icon, enabled state and what the action does. */
    public Action getSwingAction() {
        return swingAction;
    }
}
