package se.pelrabex.mt.server;

/**
 * Thrown when a call to a repository server service fails to connect or is
 * refused; the message is the server's reason (e.g. "Unauthorized").
 */
public class ServiceConnectException extends RuntimeException {

    public ServiceConnectException(String message) {
        super(message);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
