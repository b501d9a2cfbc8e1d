package se.pelrabex.extensions.uploadservice;

import java.awt.Component;

/**
 * A warning to show before uploading, for instance that the destination
 * will be overwritten.
 */
public interface UploadValidationMessage {

    /** Shows the message over the parent and returns whether the user chose to go on. */
    boolean showMessage(Component parent);
}
