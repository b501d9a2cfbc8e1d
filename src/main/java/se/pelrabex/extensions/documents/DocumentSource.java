package se.pelrabex.extensions.documents;

/**
 * A source of documents, such as a document plug-in.
 */
public interface DocumentSource {

    /** Returns the identifier of the source. */
    String getID();

    /** Returns the display title of the source. */
    String getTitle();
}
