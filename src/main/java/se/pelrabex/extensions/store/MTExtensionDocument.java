package se.pelrabex.extensions.store;

/**
 * A reference, stored in a repository, to a document of a document service extension.
 */
public interface MTExtensionDocument extends MTDocumentHeader {
}
