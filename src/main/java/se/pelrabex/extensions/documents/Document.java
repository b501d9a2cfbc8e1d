package se.pelrabex.extensions.documents;

import java.util.Optional;

/**
 * A document delivered by a document source.
 */
public interface Document {

    /** Returns the identifier of the document, empty when the source gave none. */
    Optional<String> getID();
}
