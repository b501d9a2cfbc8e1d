package se.pelrabex.extensions.actions;

import java.io.File;

/**
 * The script actions module.
 */
public interface Actions {

    /** Shows the script actions window. */
    void show();

    /** Runs the script in the file. */
    void execute(File script);
}
