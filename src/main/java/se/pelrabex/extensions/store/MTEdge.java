package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A stored edge, a relation between two symbols.
 */
public interface MTEdge extends MTEdgeHeader {

    /** Returns the headers of the models that break the edge down. */
    List<MTModelHeader> findBreakdownHeaders();
}
