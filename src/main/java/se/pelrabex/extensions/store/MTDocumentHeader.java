package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * The light form of a document stored in or linked from a repository.
 */
public interface MTDocumentHeader {

    /** Returns the document's title. */
    String getTitle();

    /** Returns the URL of the document's icon. */
    URL getIcon();
}
