package se.pelrabex.mt.shell.modeling.impl;

import java.util.EventListener;

/**
 * Told when what can be undone or redone on a modeling canvas changed.
 */
public interface UndoableStateListener extends EventListener {

    /** Called after an edit was added, undone, redone or discarded. */
    void undoableStateChanged();
}
