package se.pelrabex.extensions.ui.modeling;

import java.awt.Point;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * The selected vertices and edges of a model page.
 */
public interface Selection {

    /** Returns the model the selection belongs to. */
    MTCompleteModel getModel();

    /** Returns the selected vertices. */
    Collection<MTCompleteVertex> getVertices();

    /** Returns the selected edges. */
    Collection<MTCompleteEdge> getEdges();

    /** Returns the vertex selected first (the lead), or null. */
    MTCompleteVertex getLeadSelection();

    /** Tells whether the label of the vertex is selected rather than the vertex. */
    boolean isLabelSelection();

    /** Returns the selected control point of the single selected edge, or null. */
    Point getEdgeControlPoint();

    /** Returns the two end points of the selected segment of the single selected edge, or null. */
    Point[] getEdgeSegment();

    /** Tells whether nothing is selected. */
    boolean isEmpty();

    /** Tells whether more than one object is selected. */
    boolean isMultipleSelection();

    /** Tells whether exactly one vertex and nothing else is selected. */
    boolean isSingleVertexSelection();

    /** Tells whether exactly one edge and nothing else is selected. */
    boolean isSingleEdgeSelection();
}
