/*
 * Looks up symbols in the store's local repository and tells registered listeners when symbols are
 * added, changed or removed, or get a new revision. findSymbols calls findSymbol once per ID and
 * silently drops IDs that find no symbol. The fire methods are package-private, called by the
 * store's own code. Each one reads the store's current workspace and repository at the moment it
 * fires.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * The symbols of the open local repository, and the listeners told when they change.
 */
final class SymbolStoreImpl implements MTSymbolStore {

    private final StoreImpl store;
    /**
     * A copy-on-write list lets the fire loops walk a snapshot, so a listener added during a
     * notification does not disturb the loop. Nothing stops duplicates: a listener added twice is
     * told twice.
     */
    private final List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();

    SymbolStoreImpl(StoreImpl store) {
        this.store = store;
    }

    @Override
    public MTSymbol findSymbol(long id) {
        return SymbolImpl.find(store.local(), id);
    }

    @Override
    public List<MTSymbol> findSymbols(List<Long> ids) {
        List<MTSymbol> symbols = new ArrayList<>();
        // Results keep the order of ids, and a repeated ID gives a repeated symbol.
        for (Long id : ids) {
            MTSymbol s = findSymbol(id);
            if (s != null) {
                symbols.add(s);
            }
        }
        return symbols;
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.add(listener);
    }

    void fireAdded(SymbolImpl symbol) {
        for (MTSymbolStoreListener l : listeners) {
            l.symbolAdded(symbol, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    void fireChanged(SymbolImpl symbol, SymbolChangeEvent event) {
        for (MTSymbolStoreListener l : listeners) {
            // Change events carry only the event, with no workspace or repository, unlike the
            // other three notifications.
            l.symbolChanged(symbol, event);
        }
    }

    void fireRemoved(SymbolImpl symbol) {
        for (MTSymbolStoreListener l : listeners) {
            l.symbolRemoved(symbol, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }

    void fireRevisionCreated(SymbolImpl symbol, Collection<MTModel> models) {
        for (MTSymbolStoreListener l : listeners) {
            l.revisionCreated(symbol, models, store.getCurrentWorkspace(), store.getCurrentRepository());
        }
    }
}
