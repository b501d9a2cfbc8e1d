package se.pelrabex.extensions.store;

import java.awt.Rectangle;

/**
 * A vertex, a symbol placed in a model, with its position.
 */
public interface MTVertex extends MTVertexHeader {

    /** Returns the bounds of the vertex in the model. */
    Rectangle getBounds();
}
