package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

/**
 * The symbols of the current repository, reached through {@link MTStore#getSymbolStore()}.
 */
public interface MTSymbolStore {

    /** Returns the symbol with the given ID, or null when there is none. */
    MTSymbol findSymbol(long id);

    /** Returns the symbols with the given IDs. */
    List<MTSymbol> findSymbols(List<Long> ids);

    /** Adds a listener told when symbols are created, changed or removed. */
    void addMTSymbolStoreListener(MTSymbolStoreListener listener);
}
