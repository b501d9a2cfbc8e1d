/*
 * Declares the editing model behind a diagram: its vertices, edges, layers, symbols and languages,
 * lookups by point or rectangle, and the changes made to them. Most mutating methods return a
 * Swing UndoableEdit for the caller to record. Many have a can- counterpart that takes the same
 * core arguments and returns a ModelingRules.Result, so rules can be checked before acting. Move
 * and resize run in steps: a start call takes the selection, later move or resize calls pass only
 * a point, and a finish call returns the edit.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.LockState;

public interface ModelingModel {
    
    /**
     * Alignment modes passed to canAlignVertices and alignVertices together with the selection
     * they apply to.
     */
    enum AlignType {
        ALIGN_CIRCLE,
        ALIGN_BOTTOM,
        ALIGN_HEIGHT,
        ALIGN_HORIZONTAL,
        ALIGN_HORIZONTAL_SPACING,
        ALIGN_LEFT_EDGE,
        ALIGN_RIGHT_EDGE,
        ALIGN_SIZE,
        ALIGN_TOP,
        ALIGN_VERTICAL,
        ALIGN_VERTICAL_HORIZONTAL,
        ALIGN_VERTICAL_SPACING,
        ALIGN_WIDTH
    }
    
    /**
     * Eight compass directions in clockwise order starting at NORTH_WEST, so ordinal 0 is the
     * top-left corner and each next ordinal turns 45 degrees. startResize and canResize take one
     * of them alongside the selection.
     */
    enum Direction {
        NORTH_WEST,
        NORTH,
        NORTH_EAST,
        EAST,
        SOUTH_EAST,
        SOUTH,
        SOUTH_WEST,
        WEST;
    }
    
    /**
     * Positions accepted by moveOnDepth, which takes one vertex and one of these values.
     */
    enum DepthPosition {
        NEXT_OUTWARD,
        NEXT_INWARD,
        OUTERMOST,
        INNERMOST
    }
    
    /**
     * Categories of rule violation; no method declared in this interface takes or returns one
     * directly.
     */
    enum RuleBreakingReason {
        MODEL_RULE,
        EGDE_RULE,
        SIZE_RULE
    }
    
    /**
     * Result type of setSymbolType. It bundles the rules result, the edit, a timeout flag, and the
     * symbol and model header reported as breaking a rule, where a plain UndoableEdit could carry
     * only the edit.
     */
    interface SymbolTypeChangeResult {
        
        ModelingRules.Result result();
        
        UndoableEdit getUndoableEdit();
        
        boolean isTimeout();
        
        MTCompleteSymbol getRuleBreakingSymbol();
        
        MTModelHeader getRuleBreakingModel();
    }

    /**
     * addPattern returns a list of edits rather than a single one and takes an EdgeRouter.
     * hasPattern takes the same two vertices without one.
     */
    List<UndoableEdit> addPattern(MTCompleteVertex pVertex, MTCompleteVertex qVertex, EdgeRouter edgeRouter);

    boolean hasPattern(MTCompleteVertex pVertex, MTCompleteVertex qVertex);

    MTRemoteChangeHandler getDefaultErrorHandler();

    void setDefaultErrorHandler(MTRemoteChangeHandler remoteChangeHandler);

    void dispose();

    MTLanguage getLanguage();

    Collection<MTLanguage> getLanguages();

    ModelType getModelType();

    MTCompleteModel getModelData();

    LockState getLockState();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();

    void addModelingModelListener(ModelingModelListener listener);

    void removeModelingModelListener(ModelingModelListener listener);

    Dimension getDefaultSize(SymbolVariant symbolVariant);

    /**
     * Visibility is set as a whole collection through setVisibleLayerTypes, while opacity and
     * stacking order are changed per layer type.
     */
    Collection<MTCompleteLayer> getVisibleLayers();

    Collection<MTLayerType> getVisibleLayerTypes();

    Collection<MTLayerType> getHiddenLayerTypes();

    Collection<MTCompleteVertex> getVisibleVertices();

    Collection<MTCompleteVertex> getVertices();

    List<MTLayerType> getLayerTypes();

    void setVisibleLayerTypes(Collection<MTLayerType> visibleLayerTypes);

    void setLayerTypeOpacity(MTLayerType layerType, float layerOpacity);

    /**
     * The two lists pair up by position: each layer type in layerTypeChanged goes with the index
     * at the same position in layerTypeNewIndex, so both must have the same length.
     */
    void setLayerZOrder(List<MTLayerType> layerTypeChanged, List<Integer> layerTypeNewIndex);

    void addLayerType(MTLayerType layerType);

    void removeLayerType(MTLayerType layerType);

    /**
     * Point lookups return a single vertex or edge and take a flag b plus a collection of headers.
     * Rectangle lookups return every match as a collection.
     */
    MTCompleteVertex getVertex(Point point, boolean b, Collection<? extends MTVertexHeader> header);

    Collection<MTCompleteVertex> getVertices(Rectangle rectangle, boolean b);

    Collection<MTCompleteEdge> getVisibleEdges();

    MTCompleteEdge getEdge(Point point, boolean b, Collection<? extends MTEdgeHeader> links);

    Point[] getSegment(Point point);

    Collection<MTCompleteEdge> getEdges(Rectangle rectangle, boolean b);

    MTEditState getEditState();

    boolean isLabelVisible(MTCompleteVertex vertex);

    boolean isLabelHideable(MTCompleteVertex vertex);

    /**
     * cancelMove and cancelResize return nothing, whereas finishMove and finishResize return the
     * edit for the step sequence.
     */
    void cancelMove();

    void cancelResize();

    Dimension getMaximumModelSize();

    void releaseLock();

    void reload();

    /**
     * Must come before move, because move takes only a point and relies on the selection given
     * here; b and b1 are passed through as flags.
     */
    void startMove(Selection selection, boolean b, boolean b1);

    /**
     * Starts a resize from the given Direction handle; resize then supplies only the point and one
     * flag.
     */
    void startResize(Selection selection, Direction direction, boolean b, boolean b1);

    /**
     * canResize and canMove take the selection and a candidate point, so a position can be tested
     * without starting a move or resize.
     */
    boolean canResize(Selection selection, Direction direction, Point point);

    boolean canMove(Selection selection, Point point);

    boolean isResizable(MTCompleteVertex vertex);

    boolean isMovable(MTCompleteVertex vertex);

    boolean isMovable(MTCompleteEdge edge);

    /**
     * Checks the edge type, end vertices and points that createEdge also takes, without the
     * router, name, font and colour.
     */
    ModelingRules.Result canCreateEdge(EdgeType edgeType, MTCompleteVertex sourceVertex, MTCompleteVertex targetVertex, List<Point> points);

    boolean canAlignVertices(Selection selection, AlignType alignType);

    /**
     * Rule check for addSymbol, taking just the symbol, without bounds or style.
     */
    ModelingRules.Result canAddSymbol(MTSymbol symbol);

    /**
     * Both copy checks take the same vertices, edges and target point as copySubmodel and
     * copySubmodelUsingSymbols.
     */
    ModelingRules.Result canCopySubmodel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point point);

    ModelingRules.Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point point);

    boolean canSetDefaultSize(Selection selection);

    ModelingRules.Result canRemove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    /**
     * move and resize throw the checked ValidationException, so a step that fails validation
     * reaches the caller as an exception instead of producing state to record.
     */
    void move(Point point, boolean b, boolean b1) throws ValidationException;

    void resize(Point point, boolean b) throws ValidationException;

    UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter,
                            MTCompleteVertex sourceVertex, MTCompleteVertex targetVertex,
                            List<Point> points, String name, Font font, Color color) throws ValidationException;

    /**
     * createSymbol and loadSymbol return the symbol itself rather than an UndoableEdit. addSymbol
     * is the call that places a symbol and returns an edit.
     */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String name) throws MTRemoteChangeException;

    MTCompleteSymbol loadSymbol(long id);

    UndoableEdit addSymbol(MTSymbol symbol, boolean newSymbol, Rectangle bounds, Font font, Color color) throws ValidationException;

    /**
     * Returns an array of edits rather than a single one. fromRatio and toRatio also appear on
     * addEdge, alongside the same EdgeRouter and EdgeType parameters.
     */
    UndoableEdit[] addOutput(MTCompleteVertex vertex, MTSymbol symbol, boolean labels, Font defaultFont, Color color, Rectangle bounds, boolean bidirectional, EdgeRouter edgeRouter, EdgeType edgeType, boolean sourceToTarget, double fromRatio, double toRatio);

    UndoableEdit addEdge(boolean b, MTCompleteVertex sourceVertex, MTCompleteVertex targetVertex, double fromRatio, double toRatio, EdgeRouter edgeRouter, EdgeType edgeType) throws ValidationException;

    /**
     * Pairs with canRemove over the same vertex and edge collections, and declares both
     * IllegalArgumentException and ValidationException.
     */
    UndoableEdit remove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) throws IllegalArgumentException, ValidationException;

    UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point point) throws ValidationException;

    UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point point) throws ValidationException;

    UndoableEdit setDefaultSize(Selection selection) throws ValidationException;

    UndoableEdit setDefaultLabelSize(Selection selection) throws ValidationException;

    /**
     * Each translation setter takes the affected elements, one MTLanguage and a flag b, and
     * returns a single edit for the whole collection.
     */
    UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices, MTLanguage language, boolean b);

    UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> vertices, MTLanguage language, boolean b);

    /**
     * The IllegalArgumentException and NullPointerException in this and later throws clauses are
     * unchecked, so the compiler does not force callers to catch them.
     */
    UndoableEdit setFreeze(Selection selection, boolean b) throws IllegalArgumentException, NullPointerException;

    UndoableEdit finishMove();

    UndoableEdit finishResize();

    UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean b) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean b) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean b);

    UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean b) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setAlignToGrid(Selection selection) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL url) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke basicStroke, Color color) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke basicStroke, Color color) throws IllegalArgumentException, NullPointerException;

    UndoableEdit alignVertices(Selection selection, AlignType alignType) throws IllegalArgumentException, NullPointerException;

    UndoableEdit adjustEdges(Collection<MTCompleteEdge> vertices, boolean b) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, MTCompleteVertex sourceVertex) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color color) throws IllegalArgumentException, NullPointerException;

    /**
     * moveToLayer and setModelAsHome declare only NullPointerException, unlike the neighbouring
     * setters that also list IllegalArgumentException.
     */
    UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType layerType) throws NullPointerException;

    UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices, boolean b) throws NullPointerException;

    /**
     * The only setter that returns a SymbolTypeChangeResult. isTypeChangeOkLocally takes the same
     * vertices and variant but yields just a rules result and makes no change.
     */
    SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices, SymbolVariant symbolVariant) throws IllegalArgumentException, NullPointerException;

    ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices, SymbolVariant symbolVariant);

    UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font font) throws IllegalArgumentException, NullPointerException;

    /**
     * The overload without a language and the one taking an MTLanguage both return one edit for a
     * single vertex; the edge title setters follow the same pattern.
     */
    UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> vertices, Color color) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> vertices, Font font) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeTitle(MTCompleteEdge vertex, String title) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeTitle(MTCompleteEdge vertex, MTLanguage language, String title) throws IllegalArgumentException, NullPointerException;

    /**
     * These edge changes declare no exceptions and each returns one edit; clearControlPoints and
     * setEdgeRouter act on a single edge.
     */
    UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType edgeType);

    UndoableEdit clearControlPoints(MTCompleteEdge edge);

    UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter);

    /**
     * Boolean check on one vertex, returning no ModelingRules.Result as the edge-creation check
     * does.
     */
    boolean canPlaceEdge(MTCompleteVertex vertex);

    UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices, MTColorTransformer colorTransformer) throws IllegalArgumentException, NullPointerException;

    /**
     * Takes one vertex and a DepthPosition value and returns one edit.
     */
    UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition depthPosition) throws IllegalArgumentException, NullPointerException;

    UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean b) throws IllegalArgumentException, NullPointerException;

    /**
     * Works on a Selection rather than a collection of edges, like setFreeze and setAlignToGrid.
     */
    UndoableEdit reverseDirection(Selection selection);

    UndoableEdit refreshEdges(Collection<MTCompleteEdge> vertices);

    /**
     * Takes a single vertex and an MTSymbol named pattern, and returns one edit.
     */
    UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol pattern);
}
