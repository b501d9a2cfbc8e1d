/*
 * Unchecked exception signalling a failed publication, optionally carrying the underlying cause.
 */
package se.pelrabex.extensions.publish;

/**
 * Thrown when publishing fails.
 */
public class PublishException extends RuntimeException {

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
