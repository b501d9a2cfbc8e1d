package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;

/**
 * The selection of one modeling canvas. Changes between {@link #startMutation()} and {@link #endMutation()}
 * are published once, at the end; until then {@link #getCurrentSelection()} keeps answering the selection
 * before the changes and {@link #getFutureSelection()} the one being built.
 */
public class DefaultSelectionModel implements SelectionModel {

    private final ModelingModel model;
    private final EventListenerList listeners = new EventListenerList();

    private final Set<MTCompleteVertex> vertices = new LinkedHashSet<>();
    private final Set<MTCompleteEdge> edges = new LinkedHashSet<>();
    private MTCompleteVertex lead;
    private boolean labelSelection;
    private Point controlPoint;
    private Point[] segment;
    private Rectangle selectionRect;

    private int mutations;
    private boolean changed;
    private Selection current;

    /**
     * @param model the model whose vertices and edges are selected
     */
    public DefaultSelectionModel(ModelingModel model) {
        this.model = model;
        this.current = snapshot();
    }

    /** Starts a group of changes that are published together by {@link #endMutation()}. */
    public void startMutation() {
        mutations++;
    }

    /** Ends a group of changes; the outermost end publishes them. */
    public void endMutation() {
        if (mutations > 0) {
            mutations--;
        }
        if (mutations == 0 && changed) {
            publish();
        }
    }

    @Override
    public Selection getCurrentSelection() {
        return current;
    }

    /** Returns the selection with the changes of the running mutation. */
    public Selection getFutureSelection() {
        return snapshot();
    }

    @Override
    public void clearSelection() {
        if (vertices.isEmpty() && edges.isEmpty() && !labelSelection && segment == null && controlPoint == null) {
            return;
        }
        vertices.clear();
        edges.clear();
        lead = null;
        labelSelection = false;
        segment = null;
        controlPoint = null;
        changed();
    }

    /** Empties the selection and tells the listeners, also when it was empty already. */
    public void setEmptySelection() {
        startMutation();
        clearSelection();
        selectionRect = null;
        changed();
        endMutation();
    }

    @Override
    public void addToSelection(MTCompleteVertex vertex) {
        if (vertex != null && vertices.add(vertex)) {
            if (lead == null) {
                lead = vertex;
            }
            changed();
        }
    }

    @Override
    public void addToSelection(MTCompleteEdge edge) {
        if (edge != null && edges.add(edge)) {
            changed();
        }
    }

    @Override
    public void addToSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        startMutation();
        vertices.forEach(this::addToSelection);
        edges.forEach(this::addToSelection);
        endMutation();
    }

    @Override
    public void removeFromSelection(MTCompleteVertex vertex) {
        if (vertices.remove(vertex)) {
            if (vertex.equals(lead)) {
                lead = vertices.isEmpty() ? null : vertices.iterator().next();
                labelSelection = false;
            }
            changed();
        }
    }

    @Override
    public void removeFromSelection(MTCompleteEdge edge) {
        if (edges.remove(edge)) {
            segment = null;
            controlPoint = null;
            changed();
        }
    }

    /** Makes the vertex the lead of the selection, adding it when needed. */
    public void setLeadSelection(MTCompleteVertex vertex) {
        startMutation();
        addToSelection(vertex);
        if (vertex != null && !vertex.equals(lead)) {
            lead = vertex;
            changed();
        }
        endMutation();
    }

    /** Selects or unselects the label of the lead vertex or of the single edge. */
    public void setLabelSelection(boolean labelSelection) {
        if (this.labelSelection != labelSelection) {
            this.labelSelection = labelSelection;
            changed();
        }
    }

    /** Selects a segment of the edge; the edge becomes the only selected object. */
    public void setSegmentSelection(MTCompleteEdge edge, Point[] segment) {
        vertices.clear();
        lead = null;
        edges.retainAll(java.util.List.of(edge));
        addToSelection(edge);
        this.segment = segment == null ? null : new Point[] {new Point(segment[0]), new Point(segment[1])};
        this.controlPoint = null;
        changed();
    }

    /** Selects a control point of the edge. */
    public void setControlPointSelection(MTCompleteEdge edge, Point controlPoint) {
        addToSelection(edge);
        this.controlPoint = controlPoint == null ? null : new Point(controlPoint);
        changed();
    }

    @Override
    public Rectangle getSelectionRect() {
        return selectionRect == null ? null : new Rectangle(selectionRect);
    }

    @Override
    public void setSelectionRect(Rectangle rect) {
        selectionRect = rect == null ? null : new Rectangle(rect);
        changed();
    }

    /** Returns the bounds of the selected vertices and edges in model coordinates, an empty rectangle when none. */
    public Rectangle getSelectionBounds() {
        Rectangle bounds = null;
        for (MTCompleteVertex v : vertices) {
            bounds = bounds == null ? new Rectangle(v.getBounds()) : bounds.union(v.getBounds());
        }
        for (MTCompleteEdge e : edges) {
            for (Point p : e.getPath().getControlPoints()) {
                if (bounds == null) {
                    bounds = new Rectangle(p);
                } else {
                    bounds.add(p);
                }
            }
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    /** Returns the model whose objects are selected. */
    public ModelingModel getModel() {
        return model;
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
        listeners.add(SelectionListener.class, listener);
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(SelectionListener.class, listener);
    }

    private void changed() {
        changed = true;
        if (mutations == 0) {
            publish();
        }
    }

    private void publish() {
        changed = false;
        current = snapshot();
        SelectionEvent evt = new SelectionEvent(this);
        for (SelectionListener l : listeners.getListeners(SelectionListener.class)) {
            l.selectionChanged(evt);
        }
    }

    private Selection snapshot() {
        boolean singleEdge = edges.size() == 1 && vertices.isEmpty();
        return new DefaultSelection(this, model.getModelData(), labelSelection, lead, new ArrayList<>(vertices),
                new ArrayList<>(edges), singleEdge ? controlPoint : null, singleEdge ? segment : null);
    }
}
