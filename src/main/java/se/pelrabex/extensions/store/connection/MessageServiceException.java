package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a connection is opened but the server's message service cannot be started.
 */
public class MessageServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
