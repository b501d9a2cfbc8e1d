package se.pelrabex.extensions.documentservice.exception;

/**
 * Thrown when a document service fails to deliver documents or their data.
 */
public class DocumentServiceException extends Exception {

    public DocumentServiceException(String message) {
        super(message);
    }

    public DocumentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
