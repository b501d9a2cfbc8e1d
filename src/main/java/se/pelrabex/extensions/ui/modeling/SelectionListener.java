package se.pelrabex.extensions.ui.modeling;

/**
 * Listens to the selection of the model page in front.
 */
public interface SelectionListener {

    /** Called with the new selection. */
    void selectionChanged(Selection newSelection);
}
