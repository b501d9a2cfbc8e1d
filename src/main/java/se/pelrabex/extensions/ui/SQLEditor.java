package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

/**
 * The SQL editor for administrators.
 */
public interface SQLEditor {

    /** Shows the SQL editor over the parent frame, modal if told to. */
    void show(JFrame parent, boolean modal);
}
