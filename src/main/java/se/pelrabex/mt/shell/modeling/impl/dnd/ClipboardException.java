package se.pelrabex.mt.shell.modeling.impl.dnd;

/**
 * Thrown when the modeling selection cannot be put on the system clipboard.
 */
public class ClipboardException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClipboardException(String message, Throwable cause) {
        super(message, cause);
    }
}
