/*
 * Holds one attribute's values keyed by language id in insertion order. The saving code fills and
 * reads the map through put and values, while getData and setData serve callers and getData uses
 * the connection's current language.
 */
package se.pelrabex.store;

import java.util.LinkedHashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The value of one attribute of a symbol, per language; stored when the symbol is saved.
 */
final class AttributeImpl implements MTAttribute {

    private final LocalRepositoryConnection c;
    private final AttributeTypeImpl type;
    private final Map<Long, String> values = new LinkedHashMap<>();

    AttributeImpl(LocalRepositoryConnection c, AttributeTypeImpl type) {
        this.c = c;
        this.type = type;
    }

    void put(long languageId, String data) {
        values.put(languageId, data);
    }

    Map<Long, String> values() {
        return values;
    }

    @Override
    public MTAttributeTypeHeader getType() {
        return type;
    }

    /** Returns the value in the current language, else in any language. */
    @Override
    public String getData() {
        MTLanguage language = c.store().getCurrentLanguage();
        // The current language's value wins only when it is not null; otherwise the first non-null
        // value in insertion order is returned, or null if there is none.
        if (language != null && values.get(language.getID()) != null) {
            return values.get(language.getID());
        }
        return values.values().stream().filter(v -> v != null).findFirst().orElse(null);
    }

    @Override
    public void setData(MTLanguage language, String data) {
        values.put(language.getID(), data);
    }

    @Override
    public boolean isEmpty() {
        // Also true when the map has no entries, since allMatch over nothing is true.
        return values.values().stream().allMatch(v -> v == null || v.isEmpty());
    }
}
