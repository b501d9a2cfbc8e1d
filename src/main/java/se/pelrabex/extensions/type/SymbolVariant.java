package se.pelrabex.extensions.type;

/**
 * One way of drawing a symbol type, for instance a rectangle or a rounded
 * rectangle.
 */
public interface SymbolVariant extends Type {

    /** Returns the symbol type this variant belongs to. */
    SymbolType getType();

    /** Tells whether the user may change the default size of symbols of this variant. */
    boolean isDefaultSizeEditable();
}
