package se.pelrabex.mt.shell.modeling.impl;
import galvovan.language.Babel;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;

/**
 * Controller for the user interaction part, i.e. the listeners, in the diagram
 * model, handling selections, mouse activities, keyboard input etc.
 */
public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    /** Source of language resources */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** The shell in which the editor is displayed */
    private final ShellImpl shell;

    /** The model */
    private final DefaultModelingModel model;

    /** Selection model, handling selections */
    private final DefaultSelectionModel selectionModel;

    /** The view */
    private final DefaultModelingView view;

    /** Mouse move/drag timer */
    private Timer mouseMoveTimer;

    /** The last position for a pressed mouse button, used for moving and min distance checks */
    private Point mousePressedAt;

    /** <code>True</code> if a selection rectangle should be used, <code>false</code> otherwise */
    private boolean useSelectionRectangle;

    /** The symbol variant currently being placed, <code>null</code> if none */
    private SymbolVariant vertexPrototype;

    /** <code>True</code> while the bounds of the symbol prototype are locked by the multi add editor */
    private boolean lockPrototypeBounds;

    /** <code>True</code> if the next mouse release should be ignored, <code>false</code> otherwise */
    private boolean ignoreClick = false;

    /** Edge prototype defined by user */
    private DefaultEdgePrototype edgePrototype;

    /** Set to <code>true</code> when a move is started, <code>false</code> otherwise */
    private boolean moveStarted = false;

    /** Set to <code>true</code> when a resize is started, <code>false</code> otherwise */
    private boolean resizeStarted = false;

    /** Set to the resize direction of a requested resize is started, if a resize is not started.
     *<code>null</code> if no resize has been started. */
    private ModelingModel.Direction resizeDirection;

    /** The repository */
    private final MTRepository repository;

    /** The current edge router */
    private EdgeRouter currentEdgeRouter;

    /** <code>True</code> if the current prototype has been canceled, <code>false</code> otherwise */
    private boolean cancelPrototype;

    /** The sizes of the prototypes in the view, depending on the selected symbol variant */
    private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<>();

    /** <code>True</code> if pan mode is active, <code>false</code> otherwise */
    private boolean panMode = false;

    /** A list of view decorators */
    private final List<ViewDecorator> decorators = new ArrayList<>();

    /** Providers of modeling actions */
    private List<ModelingActionProvider> actionProviders = new ArrayList<>();

    /** Feature service */
    private final Features features = ExtensionFramework.getService(Features.class);

    /** Filter deciding which view decorators are enabled */
    private final ViewDecoratorFilter decoratorFilter;

    /** The decorator which accepted the last mouse press, <code>null</code> if none */
    private ViewDecorator pressedDecorator;

    /**
     * Check if a vertex is on a resize handle
     *
     * @param p The point
     * @return <code>true</code> if the point is on a resize handle, <code>false</code> otherwise
     */
    private boolean isOnVertexResizeHandle(Point p) {
        MTCompleteVertex v = model.getVertex(p, false, Collections.EMPTY_SET);
        if (v != null) {
            if (view.getResizeDirection(v.getBounds(), p) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        view.getViewComponent().requestFocusInWindow();
        initAsPressed(e.getPoint());
        Point p = mousePressedAt;

        final boolean isFirstButton = e.getButton() == MouseEvent.BUTTON1;

        if (ignoreClick && !lockPrototypeBounds) {
            ignoreClick = false;
        }
        if (panMode) {
            return;
        }
        if (vertexPrototype != null && !isFirstButton) {
            // cancel
            vertexPrototype = null;
            cancelPrototype = true;
            view.setSymbolPrototype(null, null);
            return;
        }
        if (edgePrototype != null) {
            final MTCompleteVertex clicked;
            clicked = model.getVertex(p, false, Collections.EMPTY_LIST);
            if (e.getClickCount() == 2) {
                edgePrototype = null;
                cancelPrototype = true;
                view.setEdgePrototype(null);
                return;
            } else if (clicked != null && clicked.equals(edgePrototype.getFromVertex()) && edgePrototype.getPoints().size() < 2) {
                return;
            } else if (isFirstButton && currentEdgeRouter != null) {
                useSelectionRectangle = true;
                updateEdgePrototype(p, isCtrlDown(e));
                return;
            } else {
                edgePrototype = null;
                cancelPrototype = true;
                view.setEdgePrototype(null);
                return;
            }
        }

        final MTCompleteVertex vertex1 = getModel().getVertex(p, false, new ArrayList<>());
        // Check if a model provided decorator should trigger
        for (final ModelDecorator decorator : view.getEnabledModelDecorators()) {
            if (vertex1 != null && decorator.isEnabled(vertex1.getModel().getType())) {
                final Rectangle clickBounds = decorator.getClickBounds(vertex1);
                if (clickBounds != null && clickBounds.contains(p)) {
                    decorator.onClick(vertex1, view.getViewComponent(), p);
                    view.repaint();
                    return;
                }
            }
        }

        final MTCompleteEdge edge1 = selectEdge(p, isShiftDown(e), isFirstButton);
        // Don't allow to proceed with edges selected with double click
        if (edge1 == null || e.getClickCount() != 2) {
            // Let decorators be able to get a click, ignore when double-clicked an edge
            for (final ViewDecorator decorator : decorators) {
                if (decoratorFilter.isEnabled(decorator)) {
                    if (decorator.isActive() && decorator.mousePressed(p, e)) {
                        pressedDecorator = decorator;
                        if (decorator.isIntercepting()) {
                            return;
                        }
                    }
                }
            }
            // Stop any hover effect
            decorators.stream().filter((decorator) -> (decorator.isActive())).forEachOrdered((decorator) -> {
                decorator.stopHover();
            });
        }

        final Selection beforeSelection = selectionModel.getCurrentSelection();
        boolean isNewSelection = beforeSelection.isEmpty();
        MTCompleteEdge edge = null;
        MTCompleteVertex vertex = null;
        if (isCtrlDown(e)) {
            edge = selectEdgeLabel(p);
            if (edge == null) {
                vertex = selectVertexLabel(p);
            }
        } else {
            // Accept any click for an edge
            edge = selectEdge(p, isShiftDown(e), isFirstButton);
            if (edge == null) {
                // Not an edge clicked, accept 'any' click but not shift click
                // for a vertex
                vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                if (vertex == null && !isShiftDown(e)) {
                    selectionModel.clearSelection();
                    isNewSelection = true;
                } else if (!isShiftDown(e) && vertex != null && selection().getVertices().contains(vertex) && vertex.isFrozen()) {
                    if (selection().getVertices().size() > 1 && isFirstButton) {
                        // here we will have to clear previous selection since it contains the frozen vertex
                        // only allow for first button to allow context menu for an existing selection
                        selectionModel.clearSelection();
                        isNewSelection = true;
                    }
                } else if (vertex != null && !isNewSelection && !beforeSelection.getVertices().contains(vertex)) {
                    // new vertex set for selection, (possibly) clear previous
                    isNewSelection = true;
                } else if (!isShiftDown(e) && vertex != null && !isNewSelection && isFirstButton && selection().getVertices().contains(vertex)) {
                    // for a selection click on an existing selection with the first button, set the lead vertex to the current vertex
                    selectionModel.setLeadSelection(vertex);
                }
            } else {
                MTCompleteVertex resizing = model.getVertex(p, false, Collections.EMPTY_SET);
                if (resizing != null) {
                    ModelingModel.Direction dir = view.getResizeDirection(resizing.getBounds(), p);
                    if (dir != null) {
                        // we don't want edge selected together with vertices for resize
                        vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                    }
                }
            }
            if (e.isPopupTrigger()) {
                showActions(e.getPoint());
            }
        }

        if (isFirstButton) {
            if (vertex != null && e.getClickCount() == 2 && edgePrototype == null) {
                // edit label for vertex
                boolean consumed = false;
                for (ModelingActionProvider provider : actionProviders) {
                    ModelingAction action = provider.getShortcutActionForCompleteVertex(vertex, null, true, getViewComponent(), e.getPoint());
                    if (action != null) {
                        consumed = true;
                        action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                        action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        break;
                    }
                }
                if (!consumed) {
                    if (isCtrlDown(e)) {
                        setDefaultLabelSize();
                    } else {
                        // not consumed, edit the label unless the symbol is revision locked
                        if (!vertex.getSymbol().isRevisionLocked()) {
                            editLabel(e.getPoint());
                        }
                    }
                }
                if (!model.getEditState().isEditable() && !vertex.getSymbol().isRevisionLocked()) {
                    showNotEditableNotification();
                }
                return;
            } else if (edge != null && e.getClickCount() == 2) {
                // double click on an edge
                if (!model.getEditState().hasWritePermission()) {
                    showNotEditableNotification();
                }
                boolean consumed = false;
                if (!edge.getLabelBounds().contains(e.getPoint())) {
                    for (ModelingActionProvider provider : actionProviders) {
                        ModelingAction action = provider.getShortcutActionForCompleteEdge(edge, null, true, getViewComponent(), e.getPoint());
                        if (action != null) {
                            consumed = true;
                            action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                            action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            break;
                        }
                    }
                }
                if (!consumed) {
                    // not consumed to edit label
                    editEdges(Arrays.asList(new MTCompleteEdge[]{edge}), e.getPoint(), edge.getLabelBounds().contains(e.getPoint()));
                }
            } else if (edge == null && vertex == null && e.getClickCount() == 2) {
                if (edgePrototype == null) {
                    // trigger any shortcut for the canvas
                    for (ModelingActionProvider provider : actionProviders) {
                        ModelingAction action = provider.getShortcutActionForCompleteModel(getModel().getModelData(), null, true, getViewComponent(), e.getPoint());
                        if (action != null) {
                            action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                            action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                            break;
                        }
                    }
                } else {
                    // double click away from edge prototype, cancel it
                    edgePrototype = null;
                    view.setEdgePrototype(null);
                }
            } else {
                final Selection selection = selectionNonFrozen();
                if (vertex != null && selection.getVertices().contains(vertex) && isEditable() && selectionHasValidRouters()) {
                    // click on a vertex in the selection, must start a move or resize skipping any frozen vertex or edge
                    Rectangle bounds;
                    // maybe direct move if resize is not the target
                    if (selection.isLabelSelection()) {
                        bounds = vertex.getLabelBounds();
                    } else {
                        bounds = vertex.getBounds();
                    }
                    // check for resize
                    resizeDirection = view.getResizeDirection(bounds, p);
                    if (resizeDirection != null && !isNewSelection) {
                        resizeStarted = true;
                        model.startResize(selection, resizeDirection, !isShiftDown(e), isShiftDown(e));
                    } else {
                        moveStarted = true;
                        model.startMove(selection, !isShiftDown(e), true);
                    }
                } else if (edge != null && selection.getEdges().contains(edge) && isEditable() && selectionHasValidRouters()) {
                    if (selection.isLabelSelection()) {
                        Rectangle bounds = edge.getLabelBounds();
                        // check for resize
                        resizeDirection = view.getResizeDirection(bounds, p);
                        if (resizeDirection == null) {
                            moveStarted = true;
                            model.startMove(selection, !isShiftDown(e), true);
                        } else {
                            resizeStarted = true;
                            model.startResize(selection, resizeDirection, !isShiftDown(e), isShiftDown(e));
                        }
                    } else {
                        moveStarted = true;
                        model.startMove(selection, !isShiftDown(e), true);
                    }
                } else {
                    useSelectionRectangle = true;
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Point p = view.getModelPoint(e.getPoint());

        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }

        if (pressedDecorator != null) {
            pressedDecorator.mouseReleased(p);
            if (pressedDecorator.isIntercepting()) {
                pressedDecorator = null;
                return;
            } else {
                pressedDecorator = null;
            }
        }

        if (panMode) {
            return;
        }
        if (ignoreClick) {
            ignoreClick = false;
            return;
        }
        if (vertexPrototype != null && e.getButton() == MouseEvent.BUTTON1) {
            final Rectangle selectionRect = getSelectionModel().getSelectionRect();
            if (useSelectionRectangle && selectionRect != null && selectionRect.getWidth() > 20 && selectionRect.getHeight() > 20) {
                // add multiple by dragging with the symbol prototype (selected from toolbar or so)
                if (isSymbolRestriction()) {
                    // don't show multi add for symbol restrictions
                    lockPrototypeBounds = false;
                    cancel();
                    useSelectionRectangle = false;
                    getSelectionModel().setSelectionRect(null);
                    view.repaint();
                    return;
                }
                lockPrototypeBounds = true;
                final MultiAddEditor editor = new MultiAddEditor(selectionRect, getSizeForVariant(vertexPrototype)) {
                    @Override
                    protected void onConfirm() {
                        save();
                    }

                    protected void onCancel() {
                        lockPrototypeBounds = false;
                        DefaultModelingController.this.cancel();
                    }

                    protected void onHide() {
                        lockPrototypeBounds = false;
                        DefaultModelingController.this.cancel();
                    }

                    private void save() {
                        try {
                            final List<Rectangle> added = getAdded();
                            // check if demo license has limits
                            if (features.isDemoLicense() && repository.findSymbolCount() + added.size() > features.getSymbolLimits()) {
                                JOptionPane.showMessageDialog(shell.getShellFrame(),
                                        String.format(langBundle.getString("Demo_license_symbol.message"), features.getSymbolLimits()),
                                        langBundle.getString("Demo_license_restriction.title"),
                                        JOptionPane.ERROR_MESSAGE);
                                lockPrototypeBounds = false;
                                DefaultModelingController.this.cancel();
                            } else {
                                addSymbols(vertexPrototype, getBaseTitle(), added);
                            }
                        } finally {
                            lockPrototypeBounds = false;
                        }
                    }
                };
                view.showPopup(editor, e.getPoint());
            } else {
                // add single item
                addSymbol();
            }
            useSelectionRectangle = false;
            getSelectionModel().setSelectionRect(null);
            view.repaint();
            return;
        }
        if (edgePrototype != null) {
            if (currentEdgeRouter == null) {
                edgePrototype = null;
                view.setEdgePrototype(null);
                return;
            }
            final Rectangle selectionRect = getSelectionModel().getSelectionRect();
            if (useSelectionRectangle && selectionRect != null && selectionRect.getWidth() > 20 && selectionRect.getHeight() > 20) {
                // add multiple by dragging e.g. with an edge prototype (selected from toolbar or so)
                final Collection<MTCompleteVertex> vertices = getModel().getVertices(selectionRect, false);
                if (!vertices.isEmpty()) {
                    if (edgePrototype.getPoints() != null) {
                        // drop the two trailing points of the prototype
                        if (edgePrototype.getPoints().size() > 2) {
                            edgePrototype.getPoints().remove(edgePrototype.getPoints().size() - 1);
                            edgePrototype.getPoints().remove(edgePrototype.getPoints().size() - 1);
                        }
                        // Collect the vertices that are not yet connected from the source vertex
                        final Collection<MTCompleteEdge> existingEdges = getModel().getVisibleEdges();
                        final Collection<MTCompleteVertex> toAdd = new ArrayList<>();
                        for (MTCompleteVertex vertex : vertices) {
                            if (!vertex.isFrozen() && !vertex.isHolder()
                                    && vertex != edgePrototype.getFromVertex()) {
                                boolean hasEdge = false;
                                for (MTCompleteEdge edge : existingEdges) {
                                    if (edge.getFrom().equals(edgePrototype.getFromVertex()) && edge.getTo().equals(vertex)) {
                                        hasEdge = true;
                                        break;
                                    }
                                }
                                if (!hasEdge) {
                                    toAdd.add(vertex);
                                }
                            }
                        }
                        if (!toAdd.isEmpty()) {
                            autoAddEdgesFromOneToMany(edgePrototype, vertices);
                        }
                        view.setEdgePrototype(null);
                        final boolean keepPlacing = edgePrototype.isKeepPlacing();
                        edgePrototype = null;
                        // Continue for another edge
                        if (keepPlacing) {
                            placeRelation();
                        }
                    } else {
                        // add edges in-between the vertices in the area
                        autoAddEdgesInBetween(selectionRect.getLocation(), vertices);
                    }
                }
            }
            useSelectionRectangle = false;
            getSelectionModel().setSelectionRect(null);
            view.repaint();
            return;
        }
        if (useSelectionRectangle) {
            final Rectangle bounds = selectionModel.getSelectionRect();
            if (bounds != null) {
                selectionModel.startMutation();
                if (!isShiftDown(e)) {
                    selectionModel.clearSelection();
                }
                final List<MTCompleteVertex> sortedByPosition = new ArrayList<>(model.getVertices(bounds, false));
                Collections.sort(sortedByPosition, (o1, o2) -> {
                    Double originDistance1 = Point.distance(mousePressedAt.x, mousePressedAt.y, o1.getBounds().x, o1.getBounds().y);
                    Double originDistance2 = Point.distance(mousePressedAt.x, mousePressedAt.y, o2.getBounds().x, o2.getBounds().y);
                    return originDistance1.compareTo(originDistance2);
                });
                sortedByPosition.stream().forEach((vertex) -> {
                    selectionModel.addToSelection(vertex);
                });
                model.getEdges(bounds, false).stream().forEach((edge) -> {
                    selectionModel.addToSelection(edge);
                });
                selectionModel.setSelectionRect(null);
                selectionModel.endMutation();
            }
            useSelectionRectangle = false;
        } else if (e.isPopupTrigger() && !cancelPrototype) {
            showActions(e.getPoint());
        } else if (moveStarted) {
            moveStarted = false;
            final Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);
            if (offset.distance(0, 0) > 0) {
                model.move(offset, e.isShiftDown(), true);
                UndoableEdit edit = model.getEdit();
                if (edit != null) {
                    if (edit instanceof MoveEdit && !selectionModel.getCurrentSelection().getVertices().isEmpty()) {
                        // any snapping must be included in the same edit, must be created here but after move has finished
                        // so also redo has already come
                        List<UndoableEdit> edits = postSnap(((MoveEdit) edit).getSnap(), selectionModel.getCurrentSelection().getLeadSelection());
                        // end move for real
                        model.finishMove();
                        edits.add(0, edit);
                        addAsCompoundLater(edits.toArray(new UndoableEdit[edits.size()]));
                    } else {
                        // end move for real
                        model.finishMove();
                        addAsCompoundLater(edit);
                    }
                    recordCompounded();
                }
            } else {
                model.cancelMove();
            }
        } else if (resizeStarted) {
            resizeStarted = false;
            final Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);
            if (offset.distance(0, 0) > 0) {
                dragged(e.getPoint(), e.isShiftDown());
                selection().getVertices().stream().forEach((vertex) -> {
                    if (vertex.getVariant() != null) {
                        prototypeSizes.computeIfAbsent(vertex.getVariant(), (variant) -> {
                            return model.getDefaultSize(variant);
                        });
                    }
                });
                UndoableEdit edit = model.finishResize();
                if (edit != null) {
                    // editor with state captured at creation
                    AbstractUndoableEdit undoableEdit = new AbstractUndoableEdit() {
                        private final Map<SymbolVariant, Dimension> previous = new HashMap<>(prototypeSizes);
                        private Map<SymbolVariant, Dimension> next;

                        @Override
                        public void undo() throws CannotUndoException {
                            // capture before undo
                            next = new HashMap<>(prototypeSizes);
                            // put back previous
                            prototypeSizes.putAll(previous);
                            // undo
                            super.undo();
                        }

                        @Override
                        public void redo() throws CannotRedoException {
                            super.redo();
                            // put back next
                            prototypeSizes.putAll(next);
                        }

                    };
                    addAsCompoundNow(edit, undoableEdit);
                    saveSizeOfSelectedVerticesForPrototypes();
                }
            } else {
                model.cancelResize();
            }
        }
    }

}
