package se.pelrabex.extensions.store;

/**
 * The light form of a vertex, a symbol placed in a model.
 */
public interface MTVertexHeader {

    /** Returns the vertex's UUID. */
    String getUUID();

    /** Returns true when the vertex is frozen: it cannot be moved, resized or changed. */
    boolean isFrozen();

    /** Returns true when the vertex is the owning (first) placement of its symbol. */
    boolean isOwningSymbol();
}
