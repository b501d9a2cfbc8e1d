package se.pelrabex.extensions.attribute;

/**
 * Receives the progress of an attribute editor's edit.
 */
public interface EditCallback {

    /** Called when editing has started. */
    void started();

    /** Called when editing has ended and the value is to be kept. */
    void stopped();

    /** Called when editing has been cancelled. */
    void cancelled();
}
