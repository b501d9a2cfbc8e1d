package se.pelrabex.extensions.documentservice;

import java.net.URL;
import java.util.Date;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * A document of a document service.
 */
public interface Document {

    /** Returns the display name of the document. */
    String getName();

    /** Returns the icon of the document. */
    Icon getIcon();

    /** Returns the location of the document in the service. */
    URL getLocation() throws DocumentServiceException;

    /** Returns when the document was created. */
    Date getCreated();

    /** Tells whether the document is new since it was last seen. */
    boolean isNew();

    /** Returns the unique identifier of the document. */
    UUID getUniqueID();
}
