package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;

/**
 * An unchanging snapshot of a selection.
 */
public class DefaultSelection implements Selection {

    private final SelectionModel selectionModel;
    private final MTCompleteModel model;
    private final boolean labelSelection;
    private final MTCompleteVertex lead;
    private final Collection<MTCompleteVertex> vertices;
    private final Collection<MTCompleteEdge> edges;
    private final Point controlPoint;
    private final Point[] segment;

    /**
     * @param selectionModel the selection model the snapshot was taken of
     * @param model the model of the selection
     * @param labelSelection true when the label of the lead (or the single edge) is selected
     * @param lead the lead vertex, or null
     * @param vertices the selected vertices
     * @param edges the selected edges
     * @param controlPoint the selected control point of the single edge, or null
     * @param segment the selected segment of the single edge, or null
     */
    public DefaultSelection(SelectionModel selectionModel, MTCompleteModel model, boolean labelSelection,
            MTCompleteVertex lead, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Point controlPoint, Point[] segment) {
        this.selectionModel = selectionModel;
        this.model = model;
        this.labelSelection = labelSelection;
        this.lead = lead;
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));
        this.controlPoint = controlPoint == null ? null : new Point(controlPoint);
        this.segment = segment == null ? null : new Point[] {new Point(segment[0]), new Point(segment[1])};
    }

    /** Returns the selection model the snapshot was taken of. */
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return vertices;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return edges;
    }

    @Override
    public MTCompleteVertex getLeadSelection() {
        return lead;
    }

    @Override
    public boolean isLabelSelection() {
        return labelSelection;
    }

    @Override
    public Point getEdgeControlPoint() {
        return controlPoint == null ? null : new Point(controlPoint);
    }

    @Override
    public Point[] getEdgeSegment() {
        return segment == null ? null : new Point[] {new Point(segment[0]), new Point(segment[1])};
    }

    @Override
    public boolean isEmpty() {
        return vertices.isEmpty() && edges.isEmpty();
    }

    @Override
    public boolean isMultipleSelection() {
        return vertices.size() + edges.size() > 1;
    }

    @Override
    public boolean isSingleVertexSelection() {
        return vertices.size() == 1 && edges.isEmpty();
    }

    @Override
    public boolean isSingleEdgeSelection() {
        return edges.size() == 1 && vertices.isEmpty();
    }
}
