package se.pelrabex.mt.shell.modeling.selection;

import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * The selection on a modeling canvas: vertices, edges, the lead vertex, a selected label, edge segment or
 * control point, and the rubber-band rectangle.
 */
public interface SelectionModel {

    /** Returns the current selection; a snapshot that does not change. */
    Selection getCurrentSelection();

    /** Empties the selection. */
    void clearSelection();

    /** Adds the vertex to the selection. */
    void addToSelection(MTCompleteVertex vertex);

    /** Adds the edge to the selection. */
    void addToSelection(MTCompleteEdge edge);

    /** Adds the vertices and edges to the selection. */
    void addToSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    /** Removes the vertex from the selection. */
    void removeFromSelection(MTCompleteVertex vertex);

    /** Removes the edge from the selection. */
    void removeFromSelection(MTCompleteEdge edge);

    /** Returns the rubber-band rectangle in model coordinates, or null. */
    Rectangle getSelectionRect();

    /** Sets the rubber-band rectangle in model coordinates; null hides it. */
    void setSelectionRect(Rectangle rect);

    /** Adds a listener told after each change of the selection. */
    void addSelectionListener(SelectionListener listener);

    /** Removes a selection listener. */
    void removeSelectionListener(SelectionListener listener);
}
