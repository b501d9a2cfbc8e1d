package se.pelrabex.extensions.type.rule;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A preferred output of method support: the symbol type to create and the
 * edge type that connects it.
 */
public interface PreferredOutput {

    /** Returns the symbol type of the symbol to create. */
    SymbolType getTargetSymbolType();

    /** Returns the edge type connecting the source and the new symbol. */
    EdgeType getEdgeType();

    /** Tells whether the edge goes from the new symbol to the source instead. */
    boolean isReverse();
}
