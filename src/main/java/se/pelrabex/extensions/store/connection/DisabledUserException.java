package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a connection is opened by a user whose account has been disabled.
 */
public class DisabledUserException extends Exception {

    private static final long serialVersionUID = 1L;

    public DisabledUserException(String message) {
        super(message);
    }
}
