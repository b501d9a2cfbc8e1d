package se.pelrabex.mt.shell.modeling;

/**
 * Thrown by the modeling model when a change would break the model: a symbol or relation the model type does
 * not allow, or a vertex placed outside the model's area. Unchecked, as the controller lets most of them pass.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was refused
     */
    public ValidationException(String message) {
        super(message);
    }
}
