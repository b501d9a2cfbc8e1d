package se.pelrabex.service.hooks.logic;

import java.util.logging.Logger;

import se.pelrabex.extensions.documents.DocumentCacheControl;

/**
 * Control of the caches of the document sources, published as the
 * DocumentCacheControl service by the service-hooks bundle. In the bundle's
 * plainest form the document sources are used directly, without caches, so
 * clearing finds nothing to empty.
 */
public class DocumentSourceCacheControl implements DocumentCacheControl {

    private static final Logger LOG = Logger.getLogger(DocumentSourceCacheControl.class.getName());

    @Override
    public void clearCaches() {
        LOG.fine("Document sources are not cached; nothing to clear");
    }
}
