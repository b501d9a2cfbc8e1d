package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when upload profiles cannot be loaded, created or handled.
 */
public class UploadProfileException extends Exception {

    public UploadProfileException(String message) {
        super(message);
    }

    public UploadProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
