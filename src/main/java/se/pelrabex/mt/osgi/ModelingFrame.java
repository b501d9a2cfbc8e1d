package se.pelrabex.mt.osgi;

import galvovan.gui.StatusBar;

import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * The workspace window the shell models in: it shows the pages of the binder
 * and has the status bar where the shell shows progress and icons.
 */
public interface ModelingFrame {

    /** Shows the pages of the binder in the window. */
    void setBinder(BinderImpl binder);

    /** Returns the status bar of the window. */
    StatusBar getStatusBar();
}
