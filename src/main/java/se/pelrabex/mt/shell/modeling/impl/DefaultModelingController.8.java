package se.pelrabex.mt.shell.modeling.impl;
import galvovan.language.Babel;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.undo.UndoableEdit;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.UIUtil;

/**
 * Mouse and keyboard interaction on the modeling canvas.
 *
 * <p>Handles selection, copy/paste and the placement of symbols and edges.
 * Model changes are registered as {@link javax.swing.undo.UndoableEdit}s.
 *
 * @see se.pelrabex.mt.shell.modeling.impl
 */
public class DefaultModelingController extends UIKeyListener implements
        MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    protected static final ResourceBundle langBundle = Babel.getInstance().
            getLanguageBundle();
    private final ShellImpl shell;
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;
    private final ModelingClipboardHandler clipboardHandler;
    private SymbolVariant vertexPrototype;
    private Rectangle vertexPrototypeBounds;
    private boolean lockPrototypeBounds;
    private boolean ignoreClick = false;
    private DefaultEdgePrototype edgePrototype;
    private DrawableIconFactory drawableIconFactory;
    private EdgeRouter currentEdgeRouter;
    private boolean cancelPrototype;
    private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<>();
    private final Map<Map.Entry, EdgeType> previousEdgeTypes = new HashMap<>();

    private Point getPasteLocation(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        int vx;
        int vy;
        int vw;
        int vh;
        for (MTCompleteVertex vertex : vertices) {
            vx = vertex.getBounds().x;
            vy = vertex.getBounds().y;
            vw = vertex.getBounds().width;
            vh = vertex.getBounds().height;
            if (vx + vw > maxX) {
                maxX = vx + vw;
            }
            if (vx < minX) {
                minX = vx;
            }
            if (vy + vh > maxY) {
                maxY = vy + vh;
            }
            if (vy < minY) {
                minY = vy;
            }
        }
        /**
         * We will not check edge bound if they don't have control points, in
         * this case we will skip the edge.
         */
        for (Iterator<MTCompleteEdge> it = edges.iterator(); it.hasNext();) {
            MTCompleteEdge edge = it.next();
            if (!edge.getPath().getControlPoints().isEmpty()) {
                for (Point point : edge.getPath().getControlPoints()) {
                    if (point.x > maxX) {
                        maxX = point.x;
                    }
                    if (point.x < minX) {
                        minX = point.x;
                    }
                    if (point.y > maxY) {
                        maxY = point.y;
                    }
                    if (point.y < minY) {
                        minY = point.y;
                    }
                }
            } else {
                it.remove();
            }
        }
        /**
         * Calculate location based on where the mouse courser is on the
         * canvas.
         */
        Point center = new Point((int) view.getVisibleRect().getCenterX(),
                (int) view.getVisibleRect().getCenterY());
        Point mousePoint = UIUtil.getMousePosition(view.getViewComponent());
        if (mousePoint != null) {
            center.x = mousePoint.x;
            center.y = mousePoint.y;
        }
        center = view.getModelPoint(center);
        int offsetX = center.x - minX - (maxX - minX) / 2;
        int offsetY = center.y - minY - (maxY - minY) / 2;
        minX = 0;
        minY = 0;
        MTCompleteVertex v;
        for (Iterator<MTCompleteVertex> it = vertices.iterator(); it.hasNext();) {
            v = it.next();
            minX = Math.min(minX, v.getBounds().x + offsetX);
            minY = Math.min(minY, v.getBounds().y + offsetY);
        }
        if (minX < 0) {
            offsetX += Math.abs(minX);
        }
        if (minY < 0) {
            offsetY += Math.abs(minY);
        }
        offsetX = shell.getGrid().getX(offsetX);
        offsetY = shell.getGrid().getY(offsetY);
        return new Point(offsetX, offsetY);
    }

    private void paste(boolean asCopy) {
        if (!canPaste()) {
            return;
        }
        Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> p = clipboardHandler.getClipboardContents();
        List<MTCompleteVertex> vertices = p.getFirst();
        List<MTCompleteEdge> edges = p.getSecond();
        if (vertices.isEmpty() && edges.isEmpty()) {
            return;
        }
        Point location = getPasteLocation(vertices, edges);
        ModelingRules.Result r;
        if (!asCopy) {
            r = model.canCopySubmodel(vertices, edges, location);
            if (r.isOk()) {
                UndoableEdit edit = model.copySubmodel(vertices, edges, location);
                addEdit(edit);
            } else {
                view.showErrorMessage(langBundle.getString(
                        "defaultmodelingcontroller.paste.error.title"),
                        r.getFailMessage());
            }
        } else {
            r = model.canCopySubmodelUsingSymbol(vertices, edges, location);
            if (r.isOk()) {
                UndoableEdit edit = model.copySubmodelUsingSymbols(vertices,
                        edges,
                        location);
                addEdit(edit);
            } else {
                view.showErrorMessage(langBundle.getString(
                        "defaultmodelingcontroller.paste.error.title"),
                        r.getFailMessage());
            }
        }
    }

    public Selection selection() {
        return selectionModel.getCurrentSelection();
    }

    public Selection selectionNonFrozen() {
        final Selection complete = selectionModel.getFutureSelection();
        List<MTCompleteVertex> vertices = new ArrayList<>();
        complete.getVertices().stream().filter((vertex) -> (!vertex.isFrozen())).forEachOrdered((vertex) -> {
            vertices.add(vertex);
        });
        Selection result = new DefaultSelection(selectionModel,
                complete.getModel(),
                complete.isLabelSelection(),
                complete.getLeadSelection(),
                vertices,
                complete.getEdges(),
                complete.getEdgeControlPoint(),
                complete.getEdgeSegment());
        return result;
    }

    private void showActions(Point point) {
        final Selection selection = selection();
        final AbstractContextMenu menu = AbstractContextMenu.create(selection);
        view.showContextActions(menu.getTitle(), menu
                .createModelingActions(this, point), point);
    }

    private MTCompleteVertex selectVertexLabel(Point p) {
        MTCompleteVertex vertex = model.getVertex(p, true, selection().getVertices());
        if (vertex != null && !vertex.isFrozen() && model.isLabelVisible(vertex)) {
            selectionModel.startMutation();
            selectionModel.clearSelection();
            selectionModel.addToSelection(vertex);
            selectionModel.setLabelSelection(true);
            selectionModel.endMutation();
            return vertex;
        }
        return null;
    }

    private MTCompleteEdge selectEdgeLabel(Point p) {
        MTCompleteEdge edge = model.getEdge(p, true, selection().getEdges());
        if (edge != null && edge.getPath().hasValidRouter()) {
            selectionModel.startMutation();
            selectionModel.clearSelection();
            selectionModel.addToSelection(edge);
            selectionModel.setLabelSelection(true);
            selectionModel.endMutation();
        }
        return edge;
    }

    private MTCompleteEdge selectEdge(Point p, boolean shiftDown,
            boolean firstButton) {
        selectionModel.startMutation();
        selectionModel.setLabelSelection(false);
        MTCompleteEdge edge;
        edge = model.getEdge(p, true, selection().getEdges());
        Selection currentSelection = selectionModel.getCurrentSelection();
        boolean selectSingleEdge;
        if (currentSelection.isEmpty()) {
            selectSingleEdge = true;
        } else {
            selectSingleEdge = !(currentSelection.isMultipleSelection())
                    || !currentSelection.getEdges().contains(edge);
        }
        if (edge != null) {
            boolean isPreviouslySelected = selection().getEdges().
                    contains(edge);
            if (shiftDown && firstButton) {
                /**
                 * Toggle selection for edge
                 */
                if (isPreviouslySelected) {
                    selectionModel.removeFromSelection(edge);
                } else {
                    selectionModel.addToSelection(edge);
                }
            } else if (!shiftDown && (firstButton || selectSingleEdge)) {
                /**
                 * Try to find the segment for the point and select that
                 * segment
                 */
                Point[] segment = edge.getPath().getSegment(p);
                if (segment == null
                        || segment.length < 2
                        || segment[0] == null
                        || segment[1] == null) {
                    Logger.getLogger(getClass().getName()).log(
                            Level.WARNING,
                            "segment={0}, point={1}, path={2}, labelBounds={3}",
                            new Object[]{Arrays.toString(segment), p, edge
                                .getPath()
                                .getControlPoints(), edge.getLabelBounds()});
                    return null;
                }
                selectionModel.setSegmentSelection(edge, segment);
                edge.getPath().getControlPoints()
                        .stream()
                        .filter(
                                (cp) -> (cp.distance(p) < 5.0))
                        .forEach(
                                (cp) -> {
                                    selectionModel.setControlPointSelection(edge, cp);
                                });
                selectionModel.addToSelection(edge);
            }
        }
        selectionModel.endMutation();
        return edge;
    }

    private MTCompleteVertex selectVertex(Point p, boolean shiftDown,
            boolean firstButton) {
        selectionModel.startMutation();
        selectionModel.setLabelSelection(false);
        MTCompleteVertex vertex = model.getVertex(p, true, selection()
                .getVertices());
        if (vertex != null) {
            boolean selected = selection().getVertices().contains(vertex);
            if (!selected && !shiftDown) {
                selectionModel.clearSelection();
            }
            if (!selected) {
                selectionModel.addToSelection(vertex);
            } else {
                /**
                 * Toggle selection for vertex
                 */
                if (selected && firstButton && shiftDown) {
                    if (!isOnVertexResizeHandle(p)) {
                        selectionModel.removeFromSelection(vertex);
                    }
                }
            }
        }
        selectionModel.endMutation();
        return vertex;
    }

    private void selectAll() {
        selectionModel.startMutation();
        selectionModel.clearSelection();
        selectionModel.addToSelection(model.getVisibleVertices(), model
                .getVisibleEdges());
        selectionModel.endMutation();
    }

    /**
     * Save the size of current selected boxes in a HashMap, the size is accessed
     * with the SymbolVariant and used as preview when the user places that
     * Vertex again. If no Vertex is selected calling the method has no effect
     * on the Map.
     */
    private void saveSizeOfSelectedVerticesForPrototypes() {
        selection().getVertices().forEach((vertex)
                -> prototypeSizes.put(vertex
                        .getVariant(), vertex.getBounds().getSize()));
    }

    private void updateEdgePrototype(Point p, boolean autoSelect) {
        MTCompleteVertex clickedOnVertex = edgePrototype.getToVertexCandidate();
        if (clickedOnVertex == null) {
            clickedOnVertex = model.getVertex(p, false, Collections.EMPTY_LIST);
        }
        if (clickedOnVertex != null) {
            if (!model.canPlaceEdge(clickedOnVertex)) {
                clickedOnVertex = null;
            }
        }
        if (clickedOnVertex != null || edgePrototype.getFromVertex() != null) {
            edgePrototype.setCurrentPoint(p, clickedOnVertex);
            edgePrototype.pushCurrentPoint();
            if (edgePrototype.isClosed()) {
                addEdge(edgePrototype, autoSelect);
            }
            view.repaint();
        }
    }

    private void autoAddEdgesFromOneToMany(final EdgePrototype prototype,
            final Collection<MTCompleteVertex> toVertices) {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }
        final Collection<UndoableEdit> batch = new ArrayList<>();
        final MTCompleteVertex from = prototype.getFromVertex();
        for (final MTCompleteVertex to : toVertices) {
            final List<Point> points = prototype.getPoints(to);
            final Map.Entry typeEntry =
                    new AbstractMap.SimpleEntry<>(from.getSymbol().getType(),
                            to.getSymbol().getType());
            final EdgeType type = EdgeEditor.getRecommendedType(model, from, to,
                    previousEdgeTypes.get(typeEntry), drawableIconFactory);
            if (type == null) {
                continue;
            }
            batch.add(model.createEdge(type, currentEdgeRouter, from, to,
                    points, "", model.getDefaultFont(), model
                    .getDefaultFontColor()));
            previousEdgeTypes.put(typeEntry, type);
        }
        if (!batch.isEmpty()) {
            addAsCompoundNow(batch.toArray(new UndoableEdit[0]));
        }
    }

    private void autoAddEdgesInBetween(final Point origo,
            final Collection<MTCompleteVertex> betweenVertices) {
        if (!isEditable() || currentEdgeRouter == null
                || betweenVertices.size() < 2) {
            return;
        }
        final Collection<UndoableEdit> batch = new ArrayList<>();
        List<MTCompleteVertex> sortedByDistanceFromSelection = new ArrayList<>(
                betweenVertices);
        final Collection<MTCompleteEdge> allEdges = model.getModelData().getEdges();
        Collections.sort(sortedByDistanceFromSelection, new Comparator<MTCompleteVertex>() {
            /**
             * Get the int distance to the origo from a MTCompleteVertex, used to
             * compare two MTCompleteVertices.
             *
             * @param vertex Vertex used to compute the distance.
             * @return the distance as int.
             */
            private int distanceFromOrigo(final MTCompleteVertex vertex) {
                final Rectangle bounds = vertex.getBounds();
                int dx = bounds.x - origo.x;
                int dy = bounds.y - origo.y;
                double d = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                return (int) d;
            }

            @Override
            public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
                int d1 = distanceFromOrigo(o1);
                int d2 = distanceFromOrigo(o2);
                if (d1 > d2) {
                    return 1;
                } else if (d1 == d2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        final Iterator<MTCompleteVertex> it = sortedByDistanceFromSelection
                .iterator();
        MTCompleteVertex from = it.next();
        while (it.hasNext()) {
            final MTCompleteVertex to = it.next();
            if (from.isFrozen() || to.isFrozen() || from.isHolder()
                    || to.isHolder()) {
                from = to;
                continue;
            }
            final EdgeType recommended = EdgeEditor.getRecommendedType(model,
                    from, to, null, drawableIconFactory);
            if (recommended == null) {
                from = to;
                continue;
            }
            //Prevent creating an already existing edge
            boolean hasExistingEdge = false;
            for (MTCompleteEdge edge : allEdges) {
                if (edge.getFrom().equals(from) && edge.getTo().equals(to)) {
                    hasExistingEdge = true;
                    break;
                }
            } if (hasExistingEdge) {
                from = to;
                continue;
            }

            final Shape fromShape = from.getDrawable().getOutline(
                    from.getBounds());
            final Shape toShape = to.getDrawable().getOutline(to.getBounds());
            final List<Point> points
                    = currentEdgeRouter.getDefaultControlPoints(fromShape, toShape);

            batch.add(model.createEdge(recommended, currentEdgeRouter, from, to,
                    points, "", model.getDefaultFont(), model
                    .getDefaultFontColor()));

            from = to;
        }
        if (!batch.isEmpty()) {
            addAsCompoundNow(batch.toArray(new UndoableEdit[0]));
        }
    }

    private void addEdge(final EdgePrototype prototype, boolean autoSelect) {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }
        final MTCompleteVertex from = prototype.getFromVertex();
        final MTCompleteVertex to = prototype.getToVertex();
        final List<Point> points = prototype.getPoints();
        final Map.Entry typeEntry =
                new AbstractMap.SimpleEntry<>(from.getSymbol().getType(), to
                        .getSymbol().getType());
        if (points.size() < 2) {
            return;
        }
        final EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model
                .getModelingRules(), from, to, previousEdgeTypes.get(typeEntry),
                drawableIconFactory) {
            @Override
            protected void onConfirm() {
                save();
            }

            protected void onCancel() {
                cancelPrototype();
            }

            protected void onHide() {
                save();
            }

            private void save() {
                final EdgeType type = getSelectedType();
                if (type != null) {
                    addEdit(model.createEdge(type, currentEdgeRouter, from, to,
                            points, getLabelText(), getSelectedFont(),
                            getSelectedColor()));
                    previousEdgeTypes.put(typeEntry, type);
                    final boolean keepPlacing = edgePrototype != null ? edgePrototype
                            .isKeepPlacing() : false;
                    edgePrototype = null;
                    view.setEdgePrototype(null);
                    if (keepPlacing) {
                        placeRelation();
                    }
                }
            }

            private void cancelPrototype() {
                edgePrototype = null;
                view.setEdgePrototype(null);
            }
        };
        if (!editor.isEmpty()) {
            autoSelect = autoSelect || editor.getRecommendedTypes().size() == 1;
            if (!autoSelect || !editor.autoSelect()) {
                view.showPopup(editor, points.get(points.size() - 1));
            }
        } else {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }
    }

    private void addSymbol() {
        if (isSymbolRestriction()) {
            return;
        }
        if (vertexPrototypeBounds == null) {
            lockPrototypeBounds = false;
            ignoreClick = false;
            cancel();
            return;
        }
        lockPrototypeBounds = true;
        ignoreClick = true;
        // work on a copy of the prototype bounds
        final Rectangle bounds = new Rectangle(vertexPrototypeBounds);
        final boolean checkForDuplicates = DuplicateWarningDialog
                .isLookForDuplicates();
        final SymbolType type = vertexPrototype.getType();
        new ShowBubbleAndCreateSymbolWorker(getModel().getModelData(),
                vertexPrototype, bounds, checkForDuplicates, view) {
            @Override
            protected void done() {
                try {
                    final MTSymbol symbol = get();
                    if (symbol == null) {
                        return;
                    }
                    ModelingRules.Result r = model.canAddSymbol(symbol);
                    if (!r.isOk()) {
                        view.showErrorMessage(langBundle.getString(
                                "defaultmodelingcontroller.add.error.title"),
                                r.getFailMessage());
                        return;
                    }
                    try {
                        final UndoableEdit symbolEdit;
                        symbolEdit = model.addSymbol(symbol,
                                    isCreateNewSymbol(), bounds, getFont(), getFontColor());
                        if (symbolEdit instanceof AddSymbolEdit) {
                            final MTCompleteVertex vertex = ((AddSymbolEdit) symbolEdit)
                                    .getVertex();
                            final List<UndoableEdit> edits = postSnap(view
                                    .getSnap(), vertex);
                            edits.add(0, symbolEdit);
                            addAsCompoundNow(edits.toArray(new UndoableEdit[edits.
                                    size()]));
                        } else {
                            addEdit(symbolEdit);
                        }
                        warnHiddenLayers(type);
                    } catch (ValidationException ex) {
                        view.showErrorMessage(langBundle
                                .getString("ValidationException.model.title"),
                                langBundle.
                                        getString("ValidationException.model.message"));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            null, ex);
                } finally {
                    lockPrototypeBounds = false;
                    if (vertexPrototype != null) {
                        setSymbolPrototypeInView(UIUtil.getMousePosition(view
                                .getViewComponent()));
                    }
                }
            }

            @Override
            public void cancel() {
                lockPrototypeBounds = false;
                ignoreClick = false;
                DefaultModelingController.this.cancel();
            }
        }.show();
    }
}
