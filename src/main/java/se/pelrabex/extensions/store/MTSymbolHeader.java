package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The light form of a stored symbol: its identity, title and variant. {@link #expand()} gives the symbol.
 */
public interface MTSymbolHeader extends MTDataObject, MTNamedObject {

    /** Returns the symbol's variant (its type and look). */
    SymbolVariant getVariant();

    /** Loads the symbol with its properties. */
    MTSymbol expand();

    /** Returns the headers of the models the symbol takes part in, each mapped to true when it is the symbol's home model. */
    Map<MTModelHeader, Boolean> findParticipatesInModels();

    /** Returns the IDs of the models the symbol takes part in, each mapped to true when it is the symbol's home model. */
    Map<Long, Boolean> findParticipatesInModelIDs();

    /** Takes the edit lock of the symbol for the current user. */
    void lock() throws MTRemoteChangeException;

    /** Gives back the edit lock of the symbol. */
    void releaseLock();

    /** Removes the symbol from the repository. */
    void remove() throws MTRemoteChangeException;
}
