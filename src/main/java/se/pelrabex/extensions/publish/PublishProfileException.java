package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish profile cannot be read, written or handled by a
 * publish service.
 */
public class PublishProfileException extends RuntimeException {

    public PublishProfileException(String message) {
        super(message);
    }

    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
