package se.pelrabex.extensions.store;

/**
 * The value of an attribute of a symbol: its data per language.
 */
public interface MTAttribute {

    /** Returns the attribute's type. */
    MTAttributeTypeHeader getType();

    /** Returns the attribute's data in the current language, or null. */
    String getData();

    /** Sets the attribute's data in the given language; takes effect when the symbol is saved. */
    void setData(MTLanguage language, String data);

    /** Returns true when the attribute has no data in any language. */
    boolean isEmpty();
}
