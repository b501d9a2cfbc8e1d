/*
 * Gives a symbol store listener empty bodies for six events, so a subclass added with
 * MTSymbolStore.addMTSymbolStoreListener overrides only the events it needs and the rest do
 * nothing.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * A symbol store listener that ignores every event; subclasses override the events they care about.
 */
public abstract class MTSymbolStoreAdapter implements MTSymbolStoreListener {

    @Override
    public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * This is the one event that carries no workspace or repository; what changed comes in the
     * SymbolChangeEvent.
     */
    @Override
    public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
    }

    @Override
    public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * Only this event also passes models along with the symbol.
     */
    @Override
    public void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }
}
