package se.pelrabex.extensions.documentservice;

import java.net.URL;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * A folder of a document service, holding documents and sub folders.
 */
public interface DocumentHierarchy {

    /** Returns the display name of the folder. */
    String getName();

    /** Returns the icon of the folder. */
    Icon getIcon();

    /** Returns the location of the folder in the service. */
    URL getLocation() throws DocumentServiceException;

    /** Returns the identifier of the folder that stays the same between sessions. */
    UUID getPersistableID();
}
