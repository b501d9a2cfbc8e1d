package se.pelrabex.extensions.store;

/**
 * Thrown by the store when the current user lacks the permission or privilege a read or a change needs.
 * It is unchecked: any store call may throw it.
 */
public class MTAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was refused
     */
    public MTAccessException(String message) {
        super(message);
    }
}
