package se.pelrabex.extensions.documents;

/**
 * Control of the caches of the document sources.
 */
public interface DocumentCacheControl {

    /** Clears all cached documents, so that they are fetched again. */
    void clearCaches();
}
