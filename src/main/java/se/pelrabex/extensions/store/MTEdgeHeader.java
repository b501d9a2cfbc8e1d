package se.pelrabex.extensions.store;

/**
 * The light form of an edge, a relation between two symbols.
 */
public interface MTEdgeHeader {

    /** Returns the ID of the symbol the edge starts at. */
    long getFromSymbolID();

    /** Returns the ID of the symbol the edge ends at. */
    long getToSymbolID();

    /** Loads the edge with its properties. */
    MTEdge expand();
}
