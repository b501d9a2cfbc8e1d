package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A model loaded with its content: vertices, edges, layers, workflow roles and edit state.
 */
public interface MTCompleteModel extends MTModel {

    /** Returns the vertices (placed symbols) of the model. */
    List<MTCompleteVertex> getVertices();

    /** Returns the edges of the model. */
    List<MTCompleteEdge> getEdges();

    /** Returns the layers of the model. */
    List<MTCompleteLayer> getLayers();

    /** Returns the symbols placed in the model. */
    List<MTSymbol> getSymbols();

    /** Returns the bounds of the model's content. */
    Rectangle getBounds();

    /** Places the symbol in the model at the given point and returns the new vertex (not yet inserted). */
    MTCompleteVertex addSymbol(MTSymbol symbol, Point location);

    /** Inserts a vertex made by {@link #addSymbol(MTSymbol, Point)} into the model. */
    void insertVertex(MTCompleteVertex vertex);

    /** Adds a layer of the given type to the model. */
    void addLayerType(MTLayerType layerType);

    /** Moves the vertex to the model's layer of the given type. */
    void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType);

    /** Returns whether and why the current user may edit the model now. */
    MTEditState getEditState();

    /** Returns true when the current user may read the model. */
    boolean canUserRead();

    /** Returns true when the current user may write the model. */
    boolean canUserWrite();

    /** Locks the model's current revision (as approved); the returned operation performs it. */
    MTRevisionOperation lockRevision();

    /** Returns the permission group the model belongs to. */
    MTGroupHeader getGroup();

    /** Returns the user who created the model. */
    MTUserHeader getCreatedBy();

    /** Returns the user who changed the model last. */
    MTUserHeader getLastModifiedBy();

    /** Sets when the model was last changed. */
    void setLastModified(Date date);

    /** Returns the maintainers of the model. */
    Set<MTUserHeader> getMaintainers();

    /** Returns the reviewers of the model. */
    Set<MTUserHeader> getReviewers();

    /** Returns the approvers of the model. */
    Set<MTUserHeader> getApprovers();

    /** Returns the subscribers of the model. */
    Set<MTSubscriber> getSubscribers();

    /** Creates an edge of the type between the vertices along the points; it is part of the model once inserted. */
    MTCompleteEdge addEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to, List<Point> path);

    /** Inserts an edge made by addEdge, or puts back a removed one. */
    void insertEdge(MTCompleteEdge edge);

    /** Removes the vertex from the model. */
    void removeVertex(MTCompleteVertex vertex);

    /** Removes the edge from the model. */
    void removeEdge(MTCompleteEdge edge);
}
