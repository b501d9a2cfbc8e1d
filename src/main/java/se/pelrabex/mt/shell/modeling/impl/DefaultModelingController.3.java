package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.UIUtil;

public class DefaultModelingController extends UIKeyListener implements MouseListener,
        MouseMotionListener,
        MouseWheelListener,
        KeyListener
{
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;

    private SymbolVariant vertexPrototype;
    private DefaultEdgePrototype edgePrototype;

    private EdgeRouter currentEdgeRouter;

    private boolean panMode = false;
    private Point scrollValueAtMousePressed;
    private Point mouseScreenPositionAtMousePressed;

    private final List<ViewDecorator> decorators = new ArrayList<>();
    private QuickDrawDecorator quickDrawDecorator;

    private List<ModelingActionProvider> actionProviders = new ArrayList<>();
    private final ViewDecoratorFilter decoratorFilter;


    private double getFromAngle(MethodSupport.Direction direction)
    {
        switch (direction)
        {
            case RIGHT:
                return 0;
            case TOP:
                return Math.PI / 2;
            case LEFT:
                return Math.PI;
            default:
                return 3 * Math.PI / 2;
        }
    }


    private double getToAngle(MethodSupport.Direction direction)
    {
        switch (direction)
        {
            case RIGHT:
                return Math.PI;
            case LEFT:
                return 0;
            case BOTTOM:
                return Math.PI / 2;
            default:
                return 3 * Math.PI / 2;
        }
    }


    private List<UndoableEdit> postSnap(Optional<SnapSupport> snap,
            MTCompleteVertex vertex)
    {
        final List<UndoableEdit> edits = new ArrayList<>();

        snap.ifPresent(snapSupport -> snapSupport.getSnapAnchors().stream()
                .filter(snapAnchor -> snapAnchor.isSnapped() && snapAnchor.isGapAnchor())
                .forEach(snapAnchor -> ModelingLookAndFeel.findPrio(model.getModelingLookAndFeels(),
                        model.getModelType(),
                        laf -> laf.getMethodSupport(model.getModelData()))
                        .ifPresent(support ->
                        {
                            // Already connected or swimlanes involved: no automatic edge
                            if (Stream.concat(vertex.getInEdges().stream(),
                                    vertex.getOutEdges().stream())
                                    .anyMatch(e -> e.getFrom() == snapAnchor.getVertex()
                                    || e.getTo() == snapAnchor.getVertex())
                                    || isSwimlane(vertex)
                                    || isSwimlane(snapAnchor.getVertex()))
                            {
                                return;
                            }

                            final MethodSupport.Direction dir;
                            switch (snapAnchor.getSide())
                            {
                                case LEFT:
                                    dir = MethodSupport.Direction.LEFT;
                                    break;
                                case RIGHT:
                                    dir = MethodSupport.Direction.RIGHT;
                                    break;
                                case TOP:
                                    dir = MethodSupport.Direction.TOP;
                                    break;
                                case BOTTOM:
                                    dir = MethodSupport.Direction.BOTTOM;
                                    break;
                                default:
                                    throw new RuntimeException("Invalid direction");
                            }

                            support.getPreferredOutputs(snapAnchor.getVertex().getType(),
                                    dir).stream()
                                    .filter(output -> output.getTargetSymbolType().equals(vertex.getType())
                                    && !(output.getEdgeType() instanceof UnknownEdgeType))
                                    .findFirst()
                                    .ifPresent((output) ->
                                    {
                                        UndoableEdit edit = null;

                                        boolean ok = true;
                                        for (ModelingRules r : model.getModelingRules())
                                        {
                                            if (!r.acceptRelation(model.
                                                    getModelType(),
                                                    output.getEdgeType()).isOk())
                                            {
                                                ok = false;
                                            }
                                        }
                                        if (ok)
                                        {
                                            edit = model.addEdge(output.isReverse(),
                                                    vertex,
                                                    snapAnchor.getVertex(),
                                                    getToAngle(dir),
                                                    getFromAngle(dir),
                                                    currentEdgeRouter,
                                                    output.getEdgeType());
                                        }

                                        if (edit instanceof AddSymbolEdit)
                                        {
                                            MTCompleteVertex v = ((AddSymbolEdit) edit).getVertex();
                                            selectionModel.startMutation();
                                            selectionModel.clearSelection();
                                            selectionModel.addToSelection(v);
                                            selectionModel.endMutation();
                                        }

                                        edits.add(edit);
                                    });
                        })));

        return edits;
    }


    public void mouseDragged(MouseEvent e)
    {
        if (panMode)
        {
            Point mouse = getScreenMousePosition().orElse(new Point(0, 0));
            int x = mouse.x - mouseScreenPositionAtMousePressed.x;
            int y = mouse.y - mouseScreenPositionAtMousePressed.y;
            view.setScrollValue(new Point(scrollValueAtMousePressed.x
                    - x, scrollValueAtMousePressed.y - y));
        }
        else
        {
            dragged(e.getPoint(), e.isShiftDown());
        }
    }


    public void mouseMoved(MouseEvent e)
    {
        if (panMode)
        {
            return;
        }
        Point p = view.getModelPoint(e.getPoint());

        if (vertexPrototype != null)
        {
            setSymbolPrototypeInView(p);
        }
        else if (edgePrototype != null)
        {
            if (currentEdgeRouter == null)
            {
                edgePrototype = null;
                view.setEdgePrototype(null);
                return;
            }

            MTCompleteVertex mouseOverVertex = model.getVertex(p, false,
                    Collections.EMPTY_LIST);

            if (mouseOverVertex != null && !model.canPlaceEdge(mouseOverVertex))
            {
                mouseOverVertex = null;
            }

            if (mouseOverVertex == null)
            {
                if (edgePrototype.getToVertexCandidate() != null)
                {
                    Rectangle rect = edgePrototype.getToVertexCandidate().getBounds();

                    Ellipse2D.Double circle
                            = new Ellipse2D.Double(rect.x - 35,
                                    rect.y - 35, rect.width + 70, rect.height + 70);
                    if (circle.contains(p))
                    {
                        ShapeTools.Direction side = ShapeTools.side(rect, p);
                        switch (side)
                        {
                            case LEFT:
                                p.y = (int) rect.getCenterY();
                                p.x = rect.x;
                                break;

                            case RIGHT:
                                p.y = (int) rect.getCenterY();
                                p.x = rect.x + rect.width;
                                break;

                            case TOP:
                                p.x = (int) rect.getCenterX();
                                p.y = rect.y;
                                break;

                            case BOTTOM:
                                p.x = (int) rect.getCenterX();
                                p.y = rect.y + rect.height;
                                break;
                        }
                        mouseOverVertex = edgePrototype.getToVertexCandidate();
                    }
                }
            }

            edgePrototype.setCurrentPoint(p, mouseOverVertex);
            view.repaint();
        }
        else
        {

            decorators.stream().filter(decorator ->
            {
                return decoratorFilter.isEnabled(decorator);
            }).forEach((decorator) ->
            {
                decorator.mouseMoved(p);
            });
            view.updateCursor(p, isCtrlDown(e), panMode);
            view.repaint();
        }
    }


    public void mouseWheelMoved(MouseWheelEvent e)
    {
        if (panMode)
        {
            return;
        }
        if (isCtrlDown(e))
        {
            if (e.getWheelRotation() < 0)
            {
                zoomIn(true);
            }
            else
            {
                zoomOut(true);
            }
        }
        else if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
        {
            view.scrollViewInScrollbarUnits(isShiftDown(e), e.getUnitsToScroll());
        }
    }


    public void pressed(KeyEvent e)
    {
        if (Application.MAC_OS_X)
        {
            switch (e.getKeyChar())
            {
                case '+':
                    e.setKeyCode(KeyEvent.VK_PLUS);
                    break;

                case '-':
                    e.setKeyCode(KeyEvent.VK_MINUS);
                    break;
            }
        }

        for (ViewDecorator decorator : decorators)
        {
            if (decoratorFilter.isEnabled(decorator) && decorator.keyPressed(e))
            {
                return;
            }
        }

        decorators.stream().filter(decorator ->
        {
            return decoratorFilter.isEnabled(decorator) && decorator.isActive();
        }).forEach((decorator) ->
        {
            decorator.stopHover();
        });

        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

        if (view.isSymbolSelector(ks) && isEditable())
        {
            view.selectSymbol(ks);
            return;
        }

        if (e.getKeyCode() == KeyEvent.VK_SPACE && !panMode)
        {
            panMode = true;
            view.updateCursor(new Point(0, 0), false, panMode);
        }

        KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);
        if (sc != null && !isOverridden(sc))
        {
            final int gridMoveSize = Grid.instance().getSize() / 2;

            switch (sc)
            {
                case ALIGN:
                    showAlignEditor(false);
                    break;

                case NEXT_TAB:
                    tabEdges(true, true);
                    break;

                case PREV_TAB:
                    tabEdges(false, true);
                    break;

                case ESC:
                    cancel();
                    break;

                case COPY:
                    copy();
                    break;

                case COPY_SPECIAL:
                    copySpecial();
                    break;

                case CUT:
                    cut();
                    break;

                case PASTE:
                    paste();
                    break;

                case PASTE_AS_COPY:
                    pasteAsCopy();
                    break;

                case FREEZE:
                    freeze();
                    break;

                case RELATION_TOOL:
                    placeRelation();
                    break;

                case UNDO:
                    undo();
                    break;

                case REDO:
                    redo();
                    break;

                case REFRESH_VIEW:
                    reload();
                    break;

                case DELETE:
                    remove();
                    break;

                case SELECT_ALL:
                    selectAll();
                    break;

                case ZOOM_IN_ALT:
                case ZOOM_IN:
                    zoomIn(false);
                    break;

                case ZOOM_OUT:
                    zoomOut(false);
                    break;

                case ZOOM_RESET:
                    zoomTo(100, false);
                    break;

                case PROPERTIES:
                    properties();
                    break;

                case MOVE_UP:
                    moveSelectionWithKey(new Point(0, -10), e);
                    break;

                case MOVE_DOWN:
                    moveSelectionWithKey(new Point(0, 10), e);
                    break;

                case MOVE_LEFT:
                    moveSelectionWithKey(new Point(-10, 0), e);
                    break;

                case MOVE_RIGHT:
                    moveSelectionWithKey(new Point(10, 0), e);
                    break;

                case MOVE_UP_SMALL:
                    moveSelectionWithKey(new Point(0, -1
                            * (Grid.instance().isOn() ? gridMoveSize : 1)), e);
                    break;

                case MOVE_DOWN_SMALL:
                    moveSelectionWithKey(new Point(0, 1
                            * (Grid.instance().isOn() ? gridMoveSize : 1)), e);
                    break;

                case MOVE_LEFT_SMALL:
                    moveSelectionWithKey(new Point(-1
                            * (Grid.instance().isOn() ? gridMoveSize : 1), 0), e);
                    break;

                case MOVE_RIGHT_SMALL:
                    moveSelectionWithKey(new Point(1
                            * (Grid.instance().isOn() ? gridMoveSize : 1), 0), e);
                    break;

                case JUSTIFY:
                    align(ModelingModel.AlignType.ALIGN_VERTICAL_HORIZONTAL);
                    break;

                case ADJUST_SIZE:
                    align(ModelingModel.AlignType.ALIGN_SIZE);
                    break;

                case ADJUST_HEIGHT:
                    align(ModelingModel.AlignType.ALIGN_HEIGHT);
                    break;

                case ADJUST_WIDTH:
                    align(ModelingModel.AlignType.ALIGN_WIDTH);
                    break;

                case ADJUST_FONT:
                    labelFontColor();
                    break;

                case ADJUST_LABEL_BOUNDS:
                    labelBounds();
                    break;

                case ADJUST_COLOR:
                    copyAppearanceSettings();
                    break;

                case SPACE:
                    adjustEdges(false);
                    break;

                case SPACE_SIMPLE:
                    adjustEdges(true);
                    break;

                case CLEAR_CONTROL_POINTS:
                    clearSelectedEdge(null);
                    break;

                case ADJUST_LEFT:
                    align(ModelingModel.AlignType.ALIGN_LEFT_EDGE);
                    break;

                case ADJUST_RIGHT:
                    align(ModelingModel.AlignType.ALIGN_RIGHT_EDGE);
                    break;

                case ADJUST_TOP:
                    align(ModelingModel.AlignType.ALIGN_TOP);
                    break;

                case ADJUST_BOTTOM:
                    align(ModelingModel.AlignType.ALIGN_BOTTOM);
                    break;

                case ADJUST_CIRCLE:
                    align(ModelingModel.AlignType.ALIGN_CIRCLE);
                    break;

                case EDIT_LABEL:
                    editLabel(null);
                    break;

                case FOLLOW_BREAKDOWN:
                    followBreakdown();
                    break;

                case GO_TO_LEFT_EDGE:
                    view.ensureEdgeVisible(Direction.W);
                    break;

                case GO_TO_RIGHT_EDGE:
                    view.ensureEdgeVisible(Direction.E);
                    break;

                case GO_TO_TOP_EDGE:
                    view.ensureEdgeVisible(Direction.N);
                    break;

                case GO_TO_BOTTOM_EDGE:
                    view.ensureEdgeVisible(Direction.S);
                    break;

                case SNAP_TO_GRID:
                    alignToGrid();
                    break;

                case USE_GRID:
                    toggleGrid();
                    break;

                case SWITCH_SYMBOL:
                    switchType();
                    break;

                case TOGGLE_QUICKDRAW:
                    if (quickDrawDecorator != null)
                    {
                        decoratorFilter.setEnabled(quickDrawDecorator,
                                !decoratorFilter.isEnabled(quickDrawDecorator));
                    }
                    break;

                case SELECT_LEFT:
                    selectNext(Direction.W);
                    break;

                case SELECT_RIGHT:
                    selectNext(Direction.E);
                    break;

                case SELECT_UP:
                    selectNext(Direction.N);
                    break;

                case SELECT_DOWN:
                    selectNext(Direction.S);
                    break;

                case EDGE_LABEL_ROTATION:
                    toggleEdgeLabelRotation(null);
                    break;

                case CENTER_ALIGN_LABEL:
                    centerAlignLabel();
                    break;

                default:
                    break;
            }
        }
        else
        {
            if (selection().isEmpty()) //canvas selected
            {
                Point p = UIUtil.getMousePosition(getViewComponent());
                if (p == null)
                {
                    p = new Point(100, 100);
                }
                for (ModelingActionProvider provider : actionProviders)
                {
                    ModelingAction action
                            = provider.getShortcutActionForCompleteModel(getModel().
                                    getModelData(), ks, false, getViewComponent(), p);
                    if (action != null)
                    {
                        action.getSwingAction().
                                putValue("error-handler",
                                        getModel().getDefaultErrorHandler());
                        action.getSwingAction().
                                actionPerformed(new ActionEvent(this,
                                                ActionEvent.ACTION_PERFORMED, null));
                        return;
                    }
                }
            }
            else if (selection().isSingleVertexSelection())
            {
                MTCompleteVertex vertex = selection().getVertices().iterator().next();
                if (vertex.getModel() != null)
                {
                    Point p = new Point((int) vertex.getBounds().getCenterX(),
                            (int) vertex.getBounds().getCenterY());
                    for (ModelingActionProvider provider : actionProviders)
                    {
                        ModelingAction action = provider.getShortcutActionForCompleteVertex(vertex,
                                ks, false, getViewComponent(), p);
                        if (action != null)
                        {
                            action.getSwingAction().
                                    putValue("error-handler",
                                            getModel().getDefaultErrorHandler());
                            action.getSwingAction().
                                    actionPerformed(new ActionEvent(this,
                                                    ActionEvent.ACTION_PERFORMED, null));
                            return;
                        }
                    }
                }
                else
                {
                    Logger.getLogger(getClass().getName()).
                            log(Level.SEVERE, "Vertex without model.");
                }
            }
            else if (selection().isSingleEdgeSelection())
            {
                MTCompleteEdge edge = selection().getEdges().iterator().next();
                if (edge.getModel() != null)
                {
                    Rectangle bounds = edge.getPath().getPathBounds();
                    Point p = new Point((int) bounds.getCenterX(),
                            (int) bounds.getCenterY());
                    for (ModelingActionProvider provider : actionProviders)
                    {
                        ModelingAction action
                                = provider.getShortcutActionForCompleteEdge(edge, ks,
                                        false, getViewComponent(), p);
                        if (action != null)
                        {
                            action.getSwingAction().
                                    putValue("error-handler",
                                            getModel().getDefaultErrorHandler());
                            action.getSwingAction().
                                    actionPerformed(new ActionEvent(this,
                                                    ActionEvent.ACTION_PERFORMED, null));
                            return;
                        }
                    }
                }
                else
                {
                    Logger.getLogger(getClass().getName()).
                            log(Level.SEVERE, "Edge without model.");
                }
            }
        }
    }


    public void released(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_SPACE)
        {
            panMode = false;
        }
    }


    public void typed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_SPACE)
        {
        }
    }


    public void selectNext(Direction direction)
    {
        if (selectionModel.getCurrentSelection().isSingleVertexSelection())
        {
            MTCompleteVertex v = selectionModel.getCurrentSelection().
                    getVertices().iterator().next();
            LayoutHelper layout = new LayoutHelper(model);

            MTCompleteVertex next = layout.getClosestVertex(v, direction);
            if (next != null)
            {
                selectionModel.startMutation();
                selectionModel.clearSelection();
                selectionModel.addToSelection(next);
                selectionModel.endMutation();
            }
        }
    }


    public void setDefaultLabelSize()
    {
        if (model.canSetDefaultSize(selectionNonFrozen())
                && selection().isLabelSelection())
        {
            addEdit(model.setDefaultLabelSize(selectionNonFrozen()));
            saveSizeOfSelectedVerticesForPrototypes();
        }
        else
        {
            view.showErrorMessage("", "");
        }
    }


    public void setDefaultSize()
    {
        if (model.canSetDefaultSize(selectionNonFrozen()))
        {
            addEdit(model.setDefaultSize(selectionNonFrozen()));
            saveSizeOfSelectedVerticesForPrototypes();
        }
        else
        {
            view.showErrorMessage("", "");
        }
    }


    public void placeSymbol(SymbolVariant prototype)
    {
        if (edgePrototype != null)
        {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }

        boolean typeChange = prototype != vertexPrototype;

        if (typeChange)
        {
            vertexPrototype = prototype;
            setSymbolPrototypeInView(UIUtil.getMousePosition(view.getViewComponent()));
        }
        else
        {
            vertexPrototype = null;
            view.setSymbolPrototype(null, null);
        }
    }

}
