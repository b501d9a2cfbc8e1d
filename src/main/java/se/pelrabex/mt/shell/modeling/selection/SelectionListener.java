package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventListener;

/**
 * Listens to the changes of the selection on a modeling canvas.
 */
public interface SelectionListener extends EventListener {

    /** Called after the selection changed. */
    void selectionChanged(SelectionEvent evt);
}
