package se.pelrabex.extensions.publish.custom;

import se.pelrabex.extensions.publish.PublishException;

/**
 * Thrown when a custom export (a publication run from the command line)
 * fails.
 */
public class CustomPublishException extends PublishException {

    public CustomPublishException(String message) {
        super(message);
    }

    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
