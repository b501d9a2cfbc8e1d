package se.pelrabex.extensions.drawable;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Creates the drawables of the symbol variants and edge types it supports.
 */
public interface DrawableFactory {

    /** Returns the identifier of the factory, for instance "fields-drawable-factory". */
    String getIdentifier();

    /** Tells whether the factory can create a drawable for the symbol variant. */
    boolean supportsSymbolVariant(SymbolVariant variant);

    /** Creates the drawable of the symbol variant. */
    Drawable createDrawable(SymbolVariant variant);

    /** Tells whether the factory can create a drawable for the edge type. */
    boolean supportsEdgeType(EdgeType edgeType);

    /** Creates the drawable of the edge type. */
    Drawable createDrawable(EdgeType edgeType);
}
