package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.type.SymbolType;

/**
 * A stored symbol with its properties.
 */
public interface MTSymbol extends MTSymbolHeader, MTHistoryEnabled {

    /** Returns the symbol's title in the given language. */
    String getTitle(MTLanguage language);

    /** Returns the symbol's type. */
    SymbolType getType();

    /** Returns the headers of the models that break the symbol down. */
    List<MTModelHeader> findBreakdownHeaders();
}
