package se.pelrabex.extensions.store.event;

import java.util.Collection;
import java.util.EventListener;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Listens on symbols being added, changed and removed, and on their revisions.
 */
public interface MTSymbolStoreListener extends EventListener {

    /** Called when a symbol has been added to a workspace. */
    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /** Called when the data of a symbol (title, type, attributes, ...) has changed. */
    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    /** Called when a symbol has been removed from a workspace. */
    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /** Called when a new revision of a symbol has been created, together with the models it was revised in. */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace, MTRepository repository);

    /** Called when the revision state of a symbol has changed. */
    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /** Called when a revision of a symbol has been locked. */
    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
