package se.pelrabex.extensions.ui;

import javax.swing.KeyStroke;

/**
 * An action of the shell's menus, found by its identifier.
 */
public interface ShellAction {

    /** Returns the identifier of the action. */
    String getID();

    /** Returns the key stroke that runs the action, or null. */
    KeyStroke getKeyStroke();

    /** Tells whether the action can run now. */
    boolean isRunnable();

    /** Runs the action if it can run. */
    void run();

    /** Enables or disables the action. */
    void setEnabled(boolean enabled);

    /** Selects or deselects the action, for toggle actions. */
    void setSelected(boolean selected);
}
