package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when uploading a publication to its destination fails.
 */
public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
