/*
 * Turns mouse, wheel and key events on the modeling view into selection changes and model edits,
 * and records each edit on one UndoManager whose listeners hear of every add, undo, redo and
 * discard. Press, drag and release form a state machine kept in shared fields: the press point,
 * the move and resize flags, the rubber-band flag, the symbol or edge prototype being placed, and
 * pan mode. View decorators get the first chance at presses, releases, moves and key presses.
 * Changes to revision-locked data first run a SwingWorker and a revision popup, and only the
 * accepted option goes on to the change. Slow store work such as breakdowns, type changes and
 * symbol creation runs in SwingWorkers that toggle the shell's busy state.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoManager;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingTransferHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import java.awt.event.ActionEvent;
import java.util.Collection;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import galvovan.Application;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.swing.KeyStroke;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIUtil;
import java.awt.Window;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.swing.SwingWorker;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardException;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.CopySpecialDialog;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import java.net.URL;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.ui.images.UIImageChooser;
import java.awt.Color;
import java.awt.Font;
import javax.swing.JFrame;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.colors.EdgeAppearanceEditor;
import se.pelrabex.mt.colors.VertexAppearanceEditor;
import galvovan.RepositoryConfigurationDudemeister;
import java.awt.MouseInfo;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.BreakdownDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.SnapDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.TranslationDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.VertexOverlayDecorator;
import java.awt.Shape;
import java.util.AbstractMap;
import java.util.Comparator;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import galvovan.util.ExceptionHandler;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.PointerInfo;
import java.awt.event.InputEvent;
import java.util.function.Supplier;
import javax.swing.undo.CompoundEdit;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;

/**
 * Controller for the user interaction part, i.e. the listeners, in the diagram
 * model, handling selections, mouse activities, keyboard input etc.
 *
 * <p>
 * Main class for the modeling controller. This class handles every
 * interaction occurring from the view. These interactions are translated into
 * commands in the model.
 *
 * <p>
 * Mouse and keyboard interaction on the modeling canvas.
 *
 * <p>Handles selection, copy/paste and the placement of symbols and edges.
 * Model changes are registered as {@link javax.swing.undo.UndoableEdit}s.
 *
 * <p>
 * The {@link DefaultModelingController} is responsible of applying changes to the
 * datamodel and performing background work.
 *
 * @see se.pelrabex.mt.shell.modeling.impl
 */
public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener,
        MouseWheelListener, KeyListener {
    /**
     * Margin in model units around the current target-vertex candidate while an edge is placed.
     * mouseMoved widens the candidate's bounds by this much on every side into an ellipse, and a
     * mouse point inside it snaps to the middle of a side. Example: bounds (100,100,80,40) become
     * the ellipse (65,65,150,110).
     */
    private static final int RELATION_THRESHOLD = 35;
    /** Source of language resources */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** The shell in which the editor is displayed */
    private final ShellImpl shell;
    /**
     * One history per controller. Every recorded change goes through addEdit, and canUndo and
     * canRedo also require the model to be editable, so history is kept but not usable while the
     * model is read-only.
     */
    private final UndoManager undoManager;
    /**
     * Holds only UndoableStateListener entries. They are told after each addEdit, undo, redo and
     * discardEdits, so toolbar state can follow the history.
     */
    private final EventListenerList listeners = new EventListenerList();

    /** The model */
    private final DefaultModelingModel model;
    /**
     * Used only inside SwingWorker background methods, to find, create and remove breakdown
     * models.
     */
    private final BreakdownsModel breakdowns;
    /** Selection model, handling selections */
    private final DefaultSelectionModel selectionModel;
    /** The view */
    private final DefaultModelingView view;

    /**
     * Holds the copied or cut content. canPaste reads its contents on every call, to check which
     * model the copied vertices came from.
     */
    private final ModelingClipboardHandler clipboardHandler;
    /**
     * Builds the toolbar actions. rebuildToolBar disposes them before building new ones, and the
     * not-editable notification uses them to open the workflow.
     */
    private final ToolbarActions toolBarActions;

    /**
     * Running offset of a keyboard move, measured from where the move started rather than from the
     * previous key press. The keyMoveTimer resets it to zero when it finishes the move. Example:
     * three MOVE_RIGHT presses within the timer window pass (10,0), (20,0) and (30,0) to
     * model.move.
     */
    private final Point movementOffset = new Point(0, 0);
    /** The last position for a pressed mouse button, used for moving and min distance checks */
    private Point mousePressedAt;
    /** <code>True</code> if a selection rectangle should be used, <code>false</code> otherwise */
    private boolean useSelectionRectangle;

    // symbol stuff
    /** The symbol variant currently being placed, <code>null</code> if none */
    private SymbolVariant vertexPrototype;
    /**
     * Bounds of the symbol prototype in view space, centred on the last mouse point by
     * setSymbolPrototypeInView. They are null when no mouse point was known, and addSymbol then
     * cancels placement instead of adding.
     */
    private Rectangle vertexPrototypeBounds;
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

    /**
     * Replaced through setDrawableIconFactory, which also hands the new factory to every
     * decorator.
     */
    private DrawableIconFactory drawableIconFactory;
    /**
     * Kept here and forwarded to the view. The controller itself only returns it.
     */
    private WidgetFactory widgets;

    /** The repository */
    private final MTRepository repository;

    /**
     * Non-null while a keyboard move is pending. Each arrow press within 500 ms restarts it. When
     * it fires it finishes the move and records one edit, so a run of quick presses undoes as one
     * step.
     */
    private Timer keyMoveTimer;
    /** Mouse move/drag timer */
    private Timer mouseMoveTimer;
    /**
     * Scroll step for each autoscroll tick. Each drag near the view border overwrites it, so a
     * timer that is already running follows the latest direction without being recreated.
     */
    private Point mouseMoveDirection;

    /** The current edge router */
    private EdgeRouter currentEdgeRouter;

    /**
     * Replaced as a whole by setEdgeRouters. The live set is passed to the toolbar and returned by
     * getEdgeRouters.
     */
    private final Set<EdgeRouter> routers;

    /** <code>True</code> if the current prototype has been canceled, <code>false</code> otherwise */
    private boolean cancelPrototype;
    /** The sizes of the prototypes in the view, depending on the selected symbol variant */
    private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<>();

    /** <code>True</code> if pan mode is active, <code>false</code> otherwise */
    private boolean panMode = false;
    /**
     * View scroll position captured on press. Pan mode subtracts the mouse travel on screen from
     * this base.
     */
    private Point scrollValueAtMousePressed;
    /**
     * Pointer position in screen coordinates, captured on press. Screen coordinates stay stable
     * while panning scrolls the component under the mouse. It falls back to (0,0) when no pointer
     * information is available.
     */
    private Point mouseScreenPositionAtMousePressed;
    /**
     * Remembers the edge type last chosen for each pair of (source symbol type, target symbol
     * type). The next edge between the same types starts from that choice. The key is an
     * AbstractMap.SimpleEntry, whose equality compares both key and value.
     */
    private final Map<Map.Entry, EdgeType> previousEdgeTypes = new HashMap<>();

    /** A list of view decorators */
    private final List<ViewDecorator> decorators = new ArrayList<>();
    /**
     * Created only when the repository configuration enables quickdraw, so every use checks it for
     * null.
     */
    private QuickDrawDecorator quickDrawDecorator;
    /** Providers of modeling actions */
    private List<ModelingActionProvider> actionProviders = new ArrayList<>();
    /**
     * Actions passed to the constructor. They are added to the toolbar on every rebuild.
     */
    private final List<ModelingActionGroup> externalActions;
    /** Feature service */
    private final Features features = ExtensionFramework.getService(Features.class);
    /** Filter deciding which view decorators are enabled */
    private final ViewDecoratorFilter decoratorFilter;
    /**
     * Computed once at construction. It is true only when the repository configuration allows
     * editing locked revisions and the current user holds EDIT_APPROVED. It is handed to revision
     * popups and decides whether setModelAsHome asks about locked symbols.
     */
    private final boolean canEditApproved;

    /**
     * Always an immutable list, never null. setDrawableFactories swaps it together with the
     * model's and view's copies.
     */
    private List<DrawableFactory> drawableFactories = Collections.emptyList();

    /**
     * Tracks a position on a fixed ladder of zoom percentages. pos is a step index, or an index
     * minus 0.5 when the current zoom lies between two steps, so next and previous land on the
     * nearer step in each direction. pos is -1 until moveTo runs.
     */
    private static final class ZoomSteps {

        /**
         * Ascending percentages. moveTo expects a value within the ladder's range; zoomTo only
         * passes 10 to 1600.
         */
        private final List<Integer> steps = Arrays.asList(
                10, 25, 33, 50, 67, 75, 90, 100, 110, 125, 150, 175, 200, 250, 300, 400, 500, 800, 1600, 3200);
        // a position ending in .5 lies between two steps
        private float pos = -1;

        /**
         * Finds the first step not below the value. Examples: 100 sets pos to 7 (an exact step),
         * and 120 stops at 125 (index 9), which is not exact, so pos becomes 8.5.
         */
        public void moveTo(int closest) {
            // find position
            int i = 0;
            while (i < steps.size() && steps.get(i) < closest)
                i++;
            pos = i;
            if (steps.get(i) != closest)
                pos -= 0.5;
        }

        /**
         * floor(pos + 1) goes to the next whole index. From 8.5 it goes to 9, which is 125, and
         * from an exact 7 it goes to 8, which is 110.
         */
        public int next() {
            if (hasNext()) {
                pos = (float) Math.floor(pos + 1);
                return steps.get(Math.round(pos));
            } else
                throw new IllegalStateException();
        }

        /**
         * ceil(pos - 1) goes to the previous whole index. From 8.5 it goes to 8, which is 110, so
         * a zoom of 120 steps down to 110.
         */
        public int previous() {
            if (hasPrevious()) {
                pos = (float) Math.ceil(pos - 1);
                return steps.get(Math.round(pos));
            } else
                throw new IllegalStateException();
        }

        /**
         * False once pos reaches the last index, 19 (3200). From 18.5 (between 1600 and 3200) one
         * more step is still allowed.
         */
        public boolean hasNext() {
            return (pos + 1) < steps.size();
        }

        /**
         * False at index 0 (10 %), and also at -0.5, which moveTo gives for values below 10.
         */
        public boolean hasPrevious() {
            return pos > 0;
        }
    }

    /**
     * Kept in step with the view scale by the constructor and by zoomTo. zoomIn and zoomOut only
     * move along its ladder.
     */
    private final ZoomSteps zoomState = new ZoomSteps();

    /** The decorator which accepted the last mouse press, <code>null</code> if none */
    private ViewDecorator pressedDecorator;

    /**
     * Constructs a new default modeling controller with all needed objects
     */
    public DefaultModelingController(final ShellImpl shell,
            final DefaultModelingModel model,
            final DefaultModelingView view,
            final DefaultSelectionModel selectionModel,
            final DrawableIconFactory drawableIconFactory,
            final MTRepository currentRepository,
            final ModelingClipboardHandler clipboardHandler,
            final BreakdownsModel breakdowns,
            final ModelingActionGroup... actions) {

        // The fields must be set before createDecorators, because the decorators receive this
        // controller and the view. registerListeners runs last, so no event arrives before
        // decorators and actions exist.
        routers = new HashSet<>();

        this.breakdowns = breakdowns;
        this.shell = shell;
        this.repository = currentRepository;
        this.drawableIconFactory = drawableIconFactory;
        this.undoManager = new UndoManager();
        this.model = model;
        this.selectionModel = selectionModel;
        this.view = view;
        this.decoratorFilter = new ViewDecoratorFilter();
        // The view and this controller share one filter instance, so enabling or disabling a
        // decorator here also changes what the view paints.
        view.setViewDecoratorFilter(this.decoratorFilter);

        this.clipboardHandler = clipboardHandler;
        // Drag-and-drop into the canvas is handled by a separate transfer handler bound to the
        // same view, model and shell.
        view.getViewComponent().setTransferHandler(new ModelingTransferHandler(view, model, shell));
        this.toolBarActions = new ToolbarActions(
                this, features, view, shell, drawableIconFactory);

        // Both conditions must hold: locked revisions must be editable in this repository, and the
        // current user must have EDIT_APPROVED privileges.
        this.canEditApproved = ExtensionFramework.getService(RepositoryConfiguration.class)
                .isEditLockedRevisionsEnabled()
                && ExtensionFramework.getStore().getCurrentUser()
                        .hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);

        // Fills the decorator list and hands it to the view. This happens before the listeners are
        // registered, because mousePressed and pressed iterate over that list.
        createDecorators();

        externalActions = Arrays.asList(actions);
        registerListeners();
        // Puts the zoom ladder at the view's current scale, so the first zoomIn or zoomOut steps
        // from there.
        zoomState.moveTo(view.getScale());
        // Clears the selection on a later turn of the event dispatch thread, not inside the
        // constructor.
        SwingUtilities.invokeLater(selectionModel::setEmptySelection);
    }

    public boolean isQuickDrawEnabled() {
        // All three must hold: the model is editable, quickdraw was configured so the decorator
        // exists, and the filter currently enables it.
        return isEditable() && quickDrawDecorator != null
                && decoratorFilter.isEnabled(quickDrawDecorator);
    }

    public void setQuickDrawEnabled(boolean enabled) {
        // Ignored when the model is read-only or quickdraw was not configured. The
        // TOGGLE_QUICKDRAW shortcut flips the same filter flag without the editable check.
        if (isEditable() && quickDrawDecorator != null)
            decoratorFilter.setEnabled(quickDrawDecorator, enabled);
    }

    public ViewDecoratorFilter getDecoratorFilter() {
        return decoratorFilter;
    }

    public boolean isHovering(MTCompleteVertex vertex) {
        // True as soon as any decorator reports that it is hovering over the vertex.
        return decorators.stream().anyMatch(d -> d.isHovering(vertex));
    }

    public ShellImpl getShell() {
        return shell;
    }

    public ModelingModel getModel() {
        return model;
    }

    public MTRepository getRepository() {
        return repository;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return drawableIconFactory;
    }

    /**
     * @return selection model
     */
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * @return view component
     */
    public JComponent getViewComponent() {
        return view.getViewComponent();
    }

    public void dispose() {
        // Disposes the toolbar actions and the filter, then empties the undo history. Emptying the
        // history also notifies the undo listeners.
        toolBarActions.dispose();
        decoratorFilter.dispose();
        discardEdits();
    }

    public WidgetFactory getWidgetFactory() {
        return widgets;
    }

    public void setWidgetFactory(WidgetFactory widgets) {
        this.widgets = widgets;
        view.setWidgets(widgets);
    }

    public void setDrawableIconFactory(DrawableIconFactory factory) {
        this.drawableIconFactory = factory;
        // Each decorator gets the new factory. Popups created later read the field directly.
        decorators.stream().forEach(decorator -> {
            decorator.setIconFactory(factory);
        });
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        // The list is used for double-click shortcuts, for keystroke shortcuts when no built-in
        // shortcut applies, and by isOverridden.
        this.actionProviders = actionProviders;
    }

    public void rebuildToolBar() {
        // The old actions are disposed before the new set is built from the model's current symbol
        // types, edge types, routers and external actions.
        toolBarActions.dispose();
        view.setToolbarActions(toolBarActions.createActions(
                model.getSymbolTypes(), model.getEdgeTypes(), routers, externalActions));
    }

    public void setEdgeRouters(List<EdgeRouter> routers) {
        // An edge prototype in progress was built with the previous router, so it is dropped
        // before the routers change.
        if (edgePrototype != null) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }
        this.routers.clear();
        this.routers.addAll(routers);
        rebuildToolBar();

        // Keeps the same logical router when the new list has one with the same ID, and takes the
        // new instance in its place.
        if (currentEdgeRouter != null) {
            for (EdgeRouter router : routers) {
                if (router.getID().equals(currentEdgeRouter.getID())) {
                    currentEdgeRouter = router;
                    return;
                }
            }
        }
        // Otherwise falls back to the router with this fixed ID, or null when it is absent. A null
        // router disables edge placement, because placeRelation returns early and mouse handling
        // drops any edge prototype.
        currentEdgeRouter = routers
                .stream()
                .filter(r -> "se.pelrabex.mt.router.def.router".equals(r.getID()))
                .findAny()
                .orElse(null);
    }

    public Set<EdgeRouter> getEdgeRouters() {
        // Returns the live set, so changes by the caller affect the next toolbar rebuild.
        return routers;
    }

    public List<ViewDecorator> getDecorators() {
        return Collections.unmodifiableList(decorators);
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        // A null argument becomes an empty list. List.copyOf makes an unmodifiable copy and throws
        // NullPointerException on null elements. The model, the view and this field all share the
        // same copy.
        List<DrawableFactory> safe = factories == null
                ? Collections.emptyList()
                : List.copyOf(factories);
        model.setDrawableFactories(safe);
        view.setDrawableFactories(safe);
        this.drawableFactories = safe;
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // Copies the caller's list once, then hands the same copy to the model, the view and every
        // decorator.
        List<ModelingLookAndFeel> list = new ArrayList<>();
        lafs.stream()
                .forEach(laf -> {
                    list.add(laf);
                });
        model.setModelingLookAndFeels(list);
        view.setModelingLookAndFeels(list);
        decorators.stream().forEach(decorator -> {
            decorator.setLookAndFeels(list);
        });
    }

    public void setModelListeners(List<ModelListener> modelListeners) {
        List<ModelListener> list = new ArrayList<>();
        // Keeps only listeners that support the current model type. The filtering is done once
        // here, not on each event.
        modelListeners.stream()
                .filter(listener -> listener.supportsModel(getModel().getModelType()))
                .forEach(listener -> {
                    list.add(listener);
                });
        model.setModelListeners(list);
    }

    public void setModelingRules(List<ModelingRules> rules) {
        List<ModelingRules> list = new ArrayList<>();
        // Keeps only rules that apply to the current model type. The decorators get the same
        // filtered list as the model.
        rules.stream()
                .filter(r -> r.applyTo(getModel().getModelType()))
                .forEach(r -> {
                    list.add(r);
                });
        model.setModelingRules(list);
        decorators.stream().forEach(decorator -> {
            decorator.setModelingRules(list);
        });
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Repaints so that mouse-dependent painting, such as hover marks, refreshes on entry.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        view.getViewComponent().repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Stops autoscroll started by a drag near the border. Without this the view would keep
        // scrolling after the mouse leaves it.
        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }
        view.getViewComponent().repaint();
    }

    /**
     * Records the state that drag and release measure against: the press point in model
     * coordinates, and the screen position and scroll value for panning. It also clears the
     * prototype-cancel and rubber-band flags, so mousePressed must call it before any branch that
     * returns.
     */
    private void initAsPressed(Point mousePressedAt) {
        cancelPrototype = false;
        this.mousePressedAt = view.getModelPoint(mousePressedAt);
        mouseScreenPositionAtMousePressed = getScreenMousePosition().orElse(new Point(0, 0));
        scrollValueAtMousePressed = view.getScrollValue();
        useSelectionRectangle = false;
    }


    /**
     * Check if a vertex is on a resize handle
     *
     * @param p The point
     * @return <code>true</code> if the point is on a resize handle, <code>false</code> otherwise
     */
    private boolean isOnVertexResizeHandle(Point p) {
        // Looks up the vertex under the point, then asks the view whether the point falls in a
        // resize zone of that vertex's bounds. selectVertex uses this so that a shift-click on a
        // handle does not deselect.
        MTCompleteVertex v = model.getVertex(p, false, Collections.EMPTY_SET);
        if (v != null) {
            if (view.getResizeDirection(v.getBounds(), p) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides what a press means, in a fixed order. Pan mode ends it first. A non-primary button
     * cancels symbol placement, and an edge prototype in progress handles the press itself. Next
     * come model decorators, edge selection and view decorators, then label or vertex selection.
     * Last come the primary-button actions: double-click shortcuts, label editing, or starting a
     * move, resize or rubber band.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // The component must own focus for the key listener to receive the shortcuts that follow a
        // click.
        view.getViewComponent().requestFocusInWindow();
        initAsPressed(e.getPoint());
        Point p = mousePressedAt;

        final boolean isFirstButton = e.getButton() == MouseEvent.BUTTON1;

        // The ignore flag is kept only while the prototype bounds are locked, that is while an add
        // or multi-add editor is open. Once the lock is off, the next press clears it.
        if (ignoreClick && !lockPrototypeBounds) {
            ignoreClick = false;
        }
        // In pan mode the press only records the base positions in initAsPressed. mouseDragged
        // does the scrolling.
        if (panMode) {
            return;
        }
        // Any button other than the first cancels symbol placement. Setting cancelPrototype keeps
        // mouseReleased from also opening a context menu for this click.
        if (vertexPrototype != null && !isFirstButton) {
            // cancel
            vertexPrototype = null;
            cancelPrototype = true;
            view.setSymbolPrototype(null, null);
            return;
        }
        // While an edge is being drawn, every branch of this block returns. A double click cancels
        // the edge, and so does a press with no router or with another button. A primary press
        // adds a point, and holding Ctrl asks for automatic type selection.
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
                // Arms the rubber band, so a drag from here can connect one source to many
                // vertices when the button is released.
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

        // Model-supplied decorators are checked only for a vertex under the press. The first one
        // whose click bounds contain the point consumes the press.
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

        // Runs before the view decorators and already changes the selection. It returns null when
        // the segment under the point could not be found.
        final MTCompleteEdge edge1 = selectEdge(p, isShiftDown(e), isFirstButton);
        // Don't allow to proceed with edges selected with double click
        if (edge1 == null || e.getClickCount() != 2) {
            // Let decorators be able to get a click, ignore when double-clicked an edge
            for (final ViewDecorator decorator : decorators) {
                // Each enabled, active decorator that accepts the press becomes pressedDecorator,
                // so a later accepting decorator replaces an earlier one. An intercepting one ends
                // press handling at once.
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

        // Taken after selectEdge has run, so it already reflects any edge selection made by this
        // press.
        final Selection beforeSelection = selectionModel.getCurrentSelection();
        boolean isNewSelection = beforeSelection.isEmpty();
        MTCompleteEdge edge = null;
        MTCompleteVertex vertex = null;
        // Ctrl-press selects a label: an edge label first, and a vertex label only when no edge
        // label is hit.
        if (isCtrlDown(e)) {
            edge = selectEdgeLabel(p);
            if (edge == null) {
                vertex = selectVertexLabel(p);
            }
        } else {
            // Accept any click for an edge
            edge = edge1;
            // An edge under the point wins, and vertex selection is tried only when there is none.
            if (edge == null) {
                // Not an edge clicked, accept 'any' click but not shift click
                // for a vertex
                vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                // A plain press on empty canvas clears the selection. A shift press keeps it, so
                // shift can extend a rubber-band selection.
                if (vertex == null && !isShiftDown(e)) {
                    selectionModel.clearSelection();
                    isNewSelection = true;
                } else if (!isShiftDown(e) && vertex != null && selection().getVertices().contains(vertex) && vertex.isFrozen()) {
                    // A frozen vertex inside a larger selection must not drag the others along, so
                    // a primary press clears the whole selection. A secondary press keeps it for
                    // the context menu.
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
                // When an edge was hit, a vertex resize zone under the same point still takes the
                // press. selectVertex clears other items unless shift is held.
                MTCompleteVertex resizing = model.getVertex(p, false, Collections.EMPTY_SET);
                if (resizing != null) {
                    ModelingModel.Direction dir = view.getResizeDirection(resizing.getBounds(), p);
                    if (dir != null) {
                        // we don't want edge selected together with vertices for resize
                        vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                    }
                }
            }
            // isPopupTrigger depends on the platform. Where it is true on press, the context menu
            // opens here; on other platforms mouseReleased opens it.
            if (e.isPopupTrigger()) {
                showActions(e.getPoint());
            }
        }

        if (isFirstButton) {
            // Double-clicking a vertex first offers it to the action providers, and the first
            // shortcut action found runs with the model's error handler attached. Otherwise
            // Ctrl-double-click resets the label size, and a plain double click edits the label
            // unless the symbol is revision locked.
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
                // Tells the user why nothing can be edited. Revision-locked symbols are left out,
                // because they have their own popup flow.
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
                // Provider shortcuts apply only when the double click misses the edge label. A
                // click on the label goes straight to the editor with the title focused.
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
                // A double click on empty canvas runs the first shortcut action that a provider
                // offers for the whole model.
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
                // Frozen vertices are left out here, so a move or resize never carries them along.
                final Selection selection = selectionNonFrozen();
                // A move or resize starts only on an already selected, editable item whose
                // affected edges all have valid routers. Anything else starts a rubber band.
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
                    // A resize also requires that the selection existed before this press.
                    // Pressing the handle of a vertex that was just selected moves it instead.
                    if (resizeDirection != null && !isNewSelection) {
                        resizeStarted = true;
                        model.startResize(selection, resizeDirection, !isShiftDown(e), isShiftDown(e));
                    } else {
                        moveStarted = true;
                        model.startMove(selection, !isShiftDown(e), true);
                    }
                } else if (edge != null && selection.getEdges().contains(edge) && isEditable() && selectionHasValidRouters()) {
                    // Edge labels can be moved or resized. An edge in normal mode can only be
                    // moved.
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

    /**
     * Finishes what the press started. It stops autoscroll, gives the release to the decorator
     * that took the press, adds a symbol or edges while placing, completes a rubber-band
     * selection, opens the context menu, or ends a move or resize with an undoable edit.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        Point p = view.getModelPoint(e.getPoint());

        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }

        // The decorator that accepted the press always hears the release and is always cleared.
        // Only an intercepting one ends release handling.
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
        // Swallows exactly one release. addSymbol sets this while its bubble editor is open, so
        // the release of the placing click does not act again.
        if (ignoreClick) {
            ignoreClick = false;
            return;
        }
        // While placing a symbol, a rubber band larger than 20 by 20 model units opens the
        // multi-add editor. Any smaller drag adds a single symbol. Example: a 30 by 10 drag adds
        // one symbol.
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
                // Locks the prototype bounds so mouse moves cannot shift the prototype while the
                // editor is open. onCancel, onHide and save unlock it again.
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
                            // Example: with a limit of 100 and 95 symbols stored, adding 10 gives
                            // 105, which is refused. Adding 5 is allowed.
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
        // Edge placement without a router cannot go on, so the prototype is dropped.
        if (edgePrototype != null) {
            if (currentEdgeRouter == null) {
                edgePrototype = null;
                view.setEdgePrototype(null);
                return;
            }
            final Rectangle selectionRect = getSelectionModel().getSelectionRect();
            // A rubber band larger than 20 by 20 while drawing an edge adds edges to every vertex
            // inside it, instead of finishing a single edge.
            if (useSelectionRectangle && selectionRect != null && selectionRect.getWidth() > 20 && selectionRect.getHeight() > 20) {
                // add multiple by dragging e.g. with an edge prototype (selected from toolbar or so)
                final Collection<MTCompleteVertex> vertices = getModel().getVertices(selectionRect, false);
                if (!vertices.isEmpty()) {
                    // With points, the prototype connects its source to each vertex in the
                    // rectangle. Without points, the vertices in the rectangle are chained to each
                    // other.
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
                            // Targets must not be frozen, must not be holders, must not be the
                            // source, and must not already have an edge from the source. Only the
                            // source-to-target direction is checked.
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
                            autoAddEdgesFromOneToMany(edgePrototype, toAdd);
                        }
                        view.setEdgePrototype(null);
                        // keepPlacing must be read before the prototype is cleared. placeRelation
                        // then starts a fresh prototype for the next edge.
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
        // The rubber band replaces the selection, or adds to it with shift. startMutation and
        // endMutation bracket the changes into one selection change.
        if (useSelectionRectangle) {
            final Rectangle bounds = selectionModel.getSelectionRect();
            if (bounds != null) {
                selectionModel.startMutation();
                if (!isShiftDown(e)) {
                    selectionModel.clearSelection();
                }
                final List<MTCompleteVertex> sortedByPosition = new ArrayList<>(model.getVertices(bounds, false));
                // Vertices are added in order of the distance of their top-left corner from the
                // press point. Example: pressing at (0,0) adds a vertex at (3,4), distance 5,
                // before one at (10,0), distance 10.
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
            // A zero offset means the press did not travel, so the move is cancelled and no edit
            // is recorded.
            final Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);
            if (offset.distance(0, 0) > 0) {
                model.move(offset, e.isShiftDown(), true);
                UndoableEdit edit = model.getEdit();
                if (edit != null) {
                    // When the move edit carries snap information and vertices are selected, the
                    // automatic edges from snapping join the move in one compound, with the move
                    // first. Undo then removes the snap edges before reverting the move.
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
                    // Ends the compound built by addAsCompoundLater and records it as a single
                    // undo step.
                    recordCompounded();
                }
            } else {
                model.cancelMove();
            }
        } else if (resizeStarted) {
            resizeStarted = false;
            final Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);
            if (offset.distance(0, 0) > 0) {
                // Applies the last drag offset before the resize is finished, in case the final
                // drag event was not handled.
                dragged(e.getPoint(), e.isShiftDown());
                // Seeds the remembered size of each selected variant with its default when it has
                // none. The undo snapshot created below then has a value to restore for every
                // variant.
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

    /**
     * Angle in radians for the side of the anchor vertex: RIGHT 0, TOP π/2, LEFT π, and BOTTOM or
     * anything else 3π/2.
     */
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


    /**
     * Angle for the opposite side on the new vertex. RIGHT maps to π and LEFT to 0. BOTTOM maps to
     * π/2, and TOP or anything else to 3π/2. Example: dir RIGHT gives getFromAngle 0 and
     * getToAngle π.
     */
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


    /**
     * Adds automatic edges between a just-moved or just-added vertex and the vertices it snapped
     * to across a gap. The edge type comes from the highest-priority look-and-feel method support.
     * Each anchor adds at most one edit. The returned list is mutable because callers insert the
     * main edit at its front. An empty Optional gives an empty list.
     */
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

                            // Takes the first preferred output from the anchor vertex's type in
                            // that direction whose target type matches the moved vertex. Outputs
                            // with an UnknownEdgeType are left out.
                            support.getPreferredOutputs(snapAnchor.getVertex().getType(),
                                    dir).stream()
                                    .filter(output -> output.getTargetSymbolType().equals(vertex.getType())
                                    && !(output.getEdgeType() instanceof UnknownEdgeType))
                                    .findFirst()
                                    .ifPresent((output) ->
                                    {
                                        UndoableEdit edit = null;

                                        boolean ok = true;
                                        // Every model rule must accept the relation type. One
                                        // rejection leaves edit null, so no edge is added for this
                                        // anchor.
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
                                            // The angles are passed in to-then-from order, and
                                            // output.isReverse() decides the edge direction.
                                            edit = model.addEdge(output.isReverse(),
                                                    vertex,
                                                    snapAnchor.getVertex(),
                                                    getToAngle(dir),
                                                    getFromAngle(dir),
                                                    currentEdgeRouter,
                                                    output.getEdgeType());
                                        }

                                        // When addEdge returned a symbol edit, the selection moves
                                        // to that new vertex.
                                        if (edit instanceof AddSymbolEdit)
                                        {
                                            MTCompleteVertex v = ((AddSymbolEdit) edit).getVertex();
                                            selectionModel.startMutation();
                                            selectionModel.clearSelection();
                                            selectionModel.addToSelection(v);
                                            selectionModel.endMutation();
                                        }

                                        if (edit != null)
                                        {
                                            edits.add(edit);
                                        }
                                    });
                        })));

        return edits;
    }


    /**
     * In pan mode the view scrolls by the mouse's travel on screen since the press, so the content
     * follows the mouse. Example: base scroll (200,300) and a mouse move of (+50,-20) give
     * (150,320). Otherwise it continues a move, resize or rubber band.
     */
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


    /**
     * Hover handling. The symbol prototype follows the mouse, and the end of the edge prototype
     * tracks the mouse and snaps near its target candidate. With no prototype, decorators see the
     * move and the cursor is updated.
     */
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

            // A vertex that cannot take an edge is treated as empty space.
            if (mouseOverVertex != null && !model.canPlaceEdge(mouseOverVertex))
            {
                mouseOverVertex = null;
            }

            if (mouseOverVertex == null)
            {
                if (edgePrototype.getToVertexCandidate() != null)
                {
                    Rectangle rect = edgePrototype.getToVertexCandidate().getBounds();

                    // Near the current candidate, the end point snaps to the middle of the side
                    // that ShapeTools.side reports. Example: bounds (100,100,80,40) with side LEFT
                    // put the point at (100,120).
                    Ellipse2D.Double circle
                            = new Ellipse2D.Double(rect.x - RELATION_THRESHOLD,
                                    rect.y - RELATION_THRESHOLD, rect.width + 2 * RELATION_THRESHOLD,
                                    rect.height + 2 * RELATION_THRESHOLD);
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
            // Ctrl and pan state go to the view, so the cursor can show label selection or
            // panning.
            view.updateCursor(p, isCtrlDown(e), panMode);
            view.repaint();
        }
    }


    /**
     * Ctrl with the wheel zooms around the mouse, zooming in when the wheel rotation is negative.
     * Plain unit scrolling scrolls the view, with shift passed through. Block scrolls are ignored.
     */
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


    /**
     * Key handling, in order: the Mac plus and minus fix, decorators, symbol selector keys, the
     * space bar for panning, built-in shortcuts, and finally provider shortcuts for the canvas or
     * for a single selected item.
     */
    public void pressed(KeyEvent e)
    {
        // Sets the key code from the typed character, so that the KeyStroke built below maps to
        // the zoom shortcuts.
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

        // The first enabled decorator that consumes the key ends key handling.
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

        // Symbol selector keys act only while the model is editable. Otherwise they fall through
        // to the shortcut handling.
        if (view.isSymbolSelector(ks) && isEditable())
        {
            view.selectSymbol(ks);
            return;
        }

        // Holding space enters pan mode, and released leaves it. The cursor is updated at once,
        // without a real mouse point.
        if (e.getKeyCode() == KeyEvent.VK_SPACE && !panMode)
        {
            panMode = true;
            view.updateCursor(new Point(0, 0), false, panMode);
        }

        KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);
        // A built-in shortcut that an action provider overrides for this model is not handled
        // here. It goes to the providers in the else branch.
        if (sc != null && !isOverridden(sc))
        {
            // Small moves step half a grid cell while the grid is on. Example: a grid size of 20
            // gives 10 units per press, and with the grid off each press moves 1.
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
                    // Large moves are always 10 units, whatever the grid setting.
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
            // Keys with no built-in shortcut go to the providers. The context is the canvas when
            // nothing is selected, a single vertex, or a single edge. Multi-selections get
            // nothing. The first action found runs and ends the search.
            if (selection().isEmpty()) //canvas selected
            {
                // The mouse point is in component coordinates. When it is unknown, (100,100) is
                // used.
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
                    // Passes the vertex centre as the action's location.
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
                    // Passes the centre of the path's bounding box as the action's location.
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
        // Releasing space ends pan mode. Cursor state catches up on the next mouse move.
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
        // Works only with exactly one selected vertex. LayoutHelper picks the nearest vertex in
        // the given direction, and the selection is left alone when there is none.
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
        // Resetting the label size requires label mode, and frozen vertices are left out. The new
        // sizes are stored as prototype sizes for later placement.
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
        // Resets the symbol size of non-frozen vertices and remembers the resulting sizes for the
        // next placement of each variant.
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
        // Only one kind of prototype is active at a time, so an edge in progress is dropped first.
        if (edgePrototype != null)
        {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }

        // Compared by reference. Picking the same variant a second time ends placement, and a
        // different one replaces it at the current mouse position.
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

    /**
     * Starts a one-off edge from the given vertex. It does nothing while an edge is already being
     * drawn, when the vertex is not visible, or when placeRelation could not create a prototype.
     */
    public void placeRelation(MTCompleteVertex vertex, MethodSupport.Direction direction) {
        if (edgePrototype != null) {
            return;
        }

        if (getModel().getVisibleVertices().contains(vertex)) {
            placeRelation();
            if (edgePrototype == null) {
                return;
            }

            // Turns off keep-placing, so the edge editor does not start another edge afterwards.
            edgePrototype.setKeepPlacing(false);
            Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
            // The start point sits one unit from the vertex centre, against the given direction.
            // Example: centre (150,80) with RIGHT starts at (149,80).
            switch (direction) {
                case RIGHT:
                    p.x -= 1;
                    break;
                case TOP:
                    p.y -= 1;
                    break;
                case LEFT:
                    p.x += 1;
                    break;
                case BOTTOM:
                    p.y += 1;
                    break;
            }
            updateEdgePrototype(p, false);

            // The prototype's loose end jumps to the mouse when the mouse is over the component.
            // The mouse point is converted to model coordinates first.
            p = UIUtil.getMousePosition(view.getViewComponent());
            if (p != null) {
                p = view.getModelPoint(p);
                edgePrototype.setCurrentPoint(p, null);
                view.repaint();
            }
        }
    }

    /**
     * Toggles edge placement. It needs an editable model and a router, and it ends symbol
     * placement. A second call cancels the edge prototype.
     */
    public void placeRelation() {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }

        if (vertexPrototype != null) {
            vertexPrototype = null;
            view.setSymbolPrototype(null, null);
        }

        if (edgePrototype != null) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        } else {
            // Gives the prototype every segment of the visible edges as consecutive pairs of
            // control points. Example: an edge with 3 control points adds 2 segments.
            List<Point[]> otherSegments = new ArrayList<>();
            model.getVisibleEdges().stream().forEachOrdered((e) -> {
                Iterator<Point> it = e.getPath().getControlPoints().iterator();
                Point prev = it.next();

                while (it.hasNext()) {
                    Point current = it.next();
                    otherSegments.add(new Point[]{prev, current});

                    prev = current;
                }
            });

            edgePrototype = new DefaultEdgePrototype(model, currentEdgeRouter, otherSegments);
            view.setEdgePrototype(edgePrototype);
        }
    }

    public void reload() {
        model.reload();
    }

    public void addUndoableStateListener(UndoableStateListener l) {
        listeners.add(UndoableStateListener.class, l);
    }

    public void removeUndoableStateListener(UndoableStateListener l) {
        listeners.remove(UndoableStateListener.class, l);
    }

    public boolean canUndo() {
        // Undo also requires the model to be editable, so history recorded earlier cannot be
        // replayed on a read-only model.
        return isEditable() && undoManager.canUndo();
    }

    public void undo() {
        if (canUndo()) {
            undoManager.undo();
            fireUndoableStateChanged();
        }
    }

    public boolean canRedo() {
        return isEditable() && undoManager.canRedo();
    }

    public void redo() {
        if (canRedo()) {
            undoManager.redo();
            fireUndoableStateChanged();
        }
    }

    public void zoomIn(boolean useMousePosition) {
        // At the top of the ladder nothing happens. Otherwise the view zooms to the next step
        // around the mouse when asked.
        if (zoomState.hasNext()) {
            int newState = zoomState.next();
            view.setScale(newState, useMousePosition);
        }
    }

    public void zoomOut(boolean useMousePosition) {
        if (zoomState.hasPrevious()) {
            int newState = zoomState.previous();
            view.setScale(newState, useMousePosition);
        }
    }

    public void zoomTo(int zoom, boolean useMousePosition) {
        // Only 10 to 1600 percent is accepted; anything else throws. The ladder is realigned
        // first. Example: zoomTo(120) followed by zoomIn gives 125.
        if (zoom >= 10 && zoom <= 1600) {
            zoomState.moveTo(zoom);
            view.setScale(zoom, useMousePosition);
        } else {
            throw new IllegalArgumentException("Cannot zoom to less than 10% or more than 1600%");
        }
    }

    public int getZoom() {
        return view.getScale();
    }

    public void toggleGrid() {
        // Only works when the grid feature is licensed. Enabling the grid turns snapping off, so
        // the two are never both active from this toggle.
        if (features.isGridEnabled()) {
            if (shell.getGrid().isOn()) {
                shell.getGrid().disable();
            } else {
                if (shell.getSnapManager().isEnabled()) {
                    shell.getSnapManager().setEnabled(false);
                }
                shell.getGrid().enable();
            }
        }
    }

    public void toggleMargin() {
        shell.getMargin().setEnabled(!shell.getMargin().isEnabled());
    }

    public void toggleDecoratorFilter() {
    }

    public boolean isEditable() {
        return model.getEditState().isEditable();
    }

    public boolean isModelRevisionLocked() {
        return model.getEditState().isRevisionLocked();
    }

    public boolean isEditableOrRevisionLocked() {
        return this.isEditable() || isModelRevisionLocked();
    }

    public boolean hasWritePermission() {
        return model.getEditState().hasWritePermission();
    }

    public boolean isSwimlane(MTCompleteVertex vertex) {
        // Detected by the simple class name of the vertex's drawable, so the drawable must not be
        // null.
        Drawable d = vertex.getDrawable();
        return d.getClass().getSimpleName().equals("SwimlaneDrawable");
    }

    public void freeze() {
        // Also allowed on a revision-locked model, where the change runs only after the revision
        // popup.
        if (!isEditableOrRevisionLocked()) {
            return;
        }

        Selection selection = selection();

        Runnable freezeRunnable = () -> {
            // Toggles as a group. When every selected vertex is already frozen, all of them are
            // unfrozen; otherwise all are frozen. An empty selection counts as all frozen.
            boolean allFrozen = true;
            for (MTCompleteVertex vertex : selection.getVertices()) {
                if (!vertex.isFrozen()) {
                    allFrozen = false;
                    break;
                }
            }

            // The selection is rebuilt from the vertices alone, so selected edges drop out before
            // the freeze edit reads it.
            selectionModel.clearSelection();
            selection.getVertices().stream().forEach(selectionModel::addToSelection);

            boolean newValue = !allFrozen;
            addEdit(model.setFreeze(selectionModel.getCurrentSelection(), newValue));
        };

        if (isModelRevisionLocked()) {
            resolveRevisionLock(model.getModelData(), getLeadPointOrMousePosition(selection), freezeRunnable);
        } else {
            freezeRunnable.run();
        }
    }

    public void copy() {
        // Frozen items are included in copies, unlike cut.
        if (!canCopy()) {
            return;
        }

        Selection selection = selection();
        List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());

        // Every rule for this model type must accept copying the vertices and edges. The first
        // rejection shows its message and nothing is copied.
        for (ModelingRules rules : model.getModelingRules()) {
            if (rules.applyTo(model.getModelType())) {
                ModelingRules.Result r = rules.acceptMakingCopiesOf(model.getModelData(), vertices, edges);
                if (!r.isOk()) {
                    view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.copy.error.title"), r.getFailMessage());
                    return;
                }
            }
        }

        // Order the copied vertices by their layer type
        List<MTCompleteVertex> sortedVertices = new ArrayList<>();
        // Vertices without a layer type come first, then vertices grouped in the order of the
        // model's layer types.
        vertices.stream().filter(v -> v.getLayer().getLayerType() == null).forEach(sortedVertices::add);
        model.getLayerTypes().stream().forEach((t) -> {
            vertices.stream().filter((v) -> t.equals(v.getLayer().getLayerType()))
                    .forEach((v) -> {
                        sortedVertices.add(v);
                    });
        });

        try {
            clipboardHandler.setClipboardContents(1, ClipboardImageFormat.BITMAP, sortedVertices, edges);
        } catch (ClipboardException ex) {
            // The clipboard failure is logged and also shown in a dialog with no parent window.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"),
                    langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void copySpecial() {
        Selection selection = selection();
        if (selection.isEmpty()) {
            return;
        }

        // A null result means the dialog was dismissed. The chosen image format replaces the
        // bitmap that copy uses. No rules are checked and no layer ordering is applied.
        ClipboardImageFormat result = CopySpecialDialog.showDialog();
        if (result != null) {

            List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
            List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());

            try {
                clipboardHandler.setClipboardContents(1, result, vertices, edges);
            } catch (ClipboardException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"),
                        langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void lockProportions() {
        // Toggles as a group over the non-frozen vertices. When all of them are locked, all become
        // unlocked; otherwise all become locked.
        boolean allLocked = true;
        Selection selection = selectionNonFrozen();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isLockedProportions()) {
                allLocked = false;
                break;
            }
        }

        UndoableEdit edit = model.setLockProportions(selection.getVertices(), !allLocked);
        addEdit(edit);
    }

    public void centerAlignLabel() {
        if (!isEditableOrRevisionLocked()) {
            return;
        }
        // Switches the selection to label mode so that setDefaultLabelSize accepts it.
        selectionModel.setLabelSelection(true);
        setDefaultLabelSize();
    }

    public void alignToGrid() {
        // Needs the grid feature, a grid that is switched on, and an editable model. Frozen
        // vertices are not snapped.
        if (!features.isGridEnabled() || !shell.getGrid().isOn() || !isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        UndoableEdit edit = model.setAlignToGrid(selection);
        addEdit(edit);

    }

    /**
     * Runs onResolve with the vertices at once when none is revision locked. Otherwise it prepares
     * revisions in the background and asks the user through a revision popup. The vertices set
     * must be mutable, because skipping removes the locked ones from it.
     */
    private void resolveLockedVertices(
            Set<MTCompleteVertex> vertices, Set<MTCompleteVertex> lockedVertices, Consumer<Set<MTCompleteVertex>> onResolve) {

        if (lockedVertices.isEmpty()) {
            onResolve.accept(vertices);
        } else {
            Set<MTSymbol> lockedSymbols = lockedVertices.stream().map((MTCompleteVertex::getSymbol))
                    .collect(Collectors.toSet());

            Set<MTSymbol> unlockedSymbols = vertices.stream().map(MTCompleteVertex::getSymbol)
                    .filter(symbol -> !symbol.isRevisionLocked()).collect(Collectors.toSet());

            class WorkerResult {
                private final Map<MTRevisionOperation, MTSymbol> opMap;
                private final boolean canEditApproved;

                WorkerResult(Map<MTRevisionOperation, MTSymbol> opMap, boolean canEditApproved) {
                    this.opMap = opMap;
                    this.canEditApproved = canEditApproved;
                }
            }

            getShell().setBusy(true);
            new SwingWorker<WorkerResult, Void>() {

                @Override
                protected WorkerResult doInBackground() {
                    // With several locked symbols, each revision-locked model that any of them
                    // takes part in gets a new model revision. When two symbols share a model, the
                    // later put replaces the earlier symbol for that model.
                    if (lockedSymbols.size() > 1) {
                        Map<MTModelHeader, MTSymbol> lockedModelHeadersMap = new HashMap<>();
                        for (MTSymbol symbol : lockedSymbols) {
                            Set<MTModelHeader> lockedModelHeaders = symbol.findParticipatesInModels().keySet().stream()
                                    .filter(MTDataObject::isRevisionLocked)
                                    .collect(Collectors.toSet());
                            lockedModelHeaders.forEach(lockedModelHeader
                                    -> lockedModelHeadersMap.put(lockedModelHeader, symbol));
                        }

                        Map<MTRevisionOperation, MTSymbol> opMap = lockedModelHeadersMap.entrySet().stream()
                                .collect(Collectors.toMap(entry -> ((MTModelHeader) entry.getKey())
                                .expand().createRevision(), Map.Entry::getValue));

                        return new WorkerResult(opMap, canEditApproved);
                    } else {
                        // With a single locked symbol, one revision operation is made for that
                        // symbol.
                        return new WorkerResult(lockedSymbols.stream().collect(Collectors.toMap(MTSymbol::createRevision,
                                Function.identity())), canEditApproved);
                    }
                }

                @Override
                protected void done() {
                    getShell().setBusy(false);
                    try {
                        WorkerResult result = get();

                        UIRevisionTransitionPopup.Symbols lockedItems = new UIRevisionTransitionPopup.Symbols(
                                result.opMap, lockedSymbols, getShell(), ExtensionFramework.getStore(), false);

                        UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                                (Window) view.getTopLevelAncestor(), lockedItems, result.canEditApproved,
                                !unlockedSymbols.isEmpty(), false);

                        MTVertex anyVertex = lockedVertices.stream().findAny().get();
                        Point p = new Point((int) anyVertex.getBounds().getCenterX(),
                                (int) anyVertex.getBounds().getCenterY());

                        // The chosen option is read as soon as show returns.
                        ui.show(view.getViewComponent(), p.x, p.y);

                        // SKIP_APPROVED continues with the unlocked vertices only. EDIT_APPROVED
                        // continues with all of them.
                        if (ui.getUserOption() == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                            vertices.removeAll(lockedVertices);
                        }

                        if (ui.getUserOption() == UIRevisionTransitionPopup.Option.SKIP_APPROVED
                                || ui.getUserOption() == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {

                            SwingUtilities.invokeLater(() -> onResolve.accept(vertices));
                        } else if (ui.getUserOption() == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {

                            // Reload the vertices so the new versions are used
                            new SwingWorker<Set<MTCompleteVertex>, Void>() {
                                @Override
                                protected Set<MTCompleteVertex> doInBackground() {
                                    Set<String> uuid = vertices.stream().map(MTVertexHeader::getUUID)
                                            .collect(Collectors.toSet());

                                    return model.getModelData().getVertices().stream()
                                            .filter(vertex -> uuid.contains(vertex.getUUID()))
                                            .collect(Collectors.toSet());
                                }

                                @Override
                                protected void done() {
                                    try {
                                        Set<MTCompleteVertex> newVertices = get();
                                        onResolve.accept(newVertices);
                                    } catch (InterruptedException | ExecutionException ex) {
                                        throw new RuntimeException(ex.getCause());
                                    }
                                }
                            }.execute();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }.execute();
        }
    }

    public void switchSymbolType() {
        // Revision-locked symbols go through resolveLockedVertices first. The type switch then
        // runs only for the vertices the user lets through.
        if (!isEditableOrRevisionLocked()) {
            return;
        }

        Set<MTCompleteVertex> changeSet = new HashSet<>(selection().getVertices());
        Set<MTCompleteVertex> lockedVertices = changeSet.stream()
                .filter(vertex -> vertex.getSymbol().isRevisionLocked()).collect(Collectors.toSet());

        if (!lockedVertices.isEmpty()) {
            resolveLockedVertices(changeSet, lockedVertices, this::doSwitchSymbolType);
        } else {
            doSwitchSymbolType(changeSet);
        }
    }

    private void doSwitchSymbolType(Set<MTCompleteVertex> changeSet) {
        Collection<MTCompleteEdge> affectedEdges = new HashSet<>();
        // Gathers every in and out edge of the changed vertices, so those edges can be refreshed
        // after the type change.
        changeSet.stream()
                .map(vertex -> {
                    affectedEdges.addAll(vertex.getInEdges());
                    return vertex;
                })
                .forEach(vertex -> affectedEdges.addAll(vertex.getOutEdges()));
        if (!changeSet.isEmpty()) {
            Set<SymbolVariant> variants = new HashSet<>();
            changeSet.stream().forEach((vertex) -> {
                variants.add(vertex.getVariant());
            });

            final SymbolVariantEditor editor = new SymbolVariantEditor(view, getModel().getSymbolTypes(), variants, drawableIconFactory) {
                @Override
                protected void onConfirm() {
                    save();
                }

                @Override
                protected void onCancel() {
                }

                @Override
                protected void onHide() {
                }

                // The change is checked locally before the background call. A null variant means
                // nothing was picked.
                private void save() {

                    SymbolVariant variant = getSelectedVariant();
                    if (variant == null) {
                        return;
                    }
                    ModelingRules.Result r = model.isTypeChangeOkLocally(changeSet, variant);

                    if (!r.isOk()) {
                        view.showErrorMessage(langBundle.getString("ValidationException.model.title"),
                                r.getFailMessage());
                    } else {
                        shell.setBusy(true);
                        SwingWorker<ModelingModel.SymbolTypeChangeResult, Void> w = new SwingWorker<ModelingModel.SymbolTypeChangeResult, Void>() {

                            @Override
                            protected ModelingModel.SymbolTypeChangeResult doInBackground() throws Exception {
                                ModelingModel.SymbolTypeChangeResult result = model.setSymbolType(changeSet, variant);
                                // A null result counts as success for refreshing edges and layers,
                                // but done records nothing for it.
                                if (result == null || result.result().isOk()) {
                                    model.refreshEdges(affectedEdges);
                                    model.updateVertexLayer(changeSet, variant.getType());
                                }
                                return result;
                            }

                            @Override
                            protected void done() {
                                try {
                                    shell.setBusy(false);
                                    ModelingModel.SymbolTypeChangeResult result = get();
                                    // A failed result shows either the timeout message or the
                                    // rule's failure message. A success is recorded as one undo
                                    // step and announced with fireModelChanged.
                                    if (result != null && !result.result().isOk()) {
                                        if (result.isTimeout()) {
                                            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.typechange.timeout.title"),
                                                    langBundle.getString("defaultmodelingcontroller.typechange.timeout.message"));
                                        } else {
                                            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.typechange.error.title"),
                                                    result.result().getFailMessage());
                                        }
                                    } else if (result != null && result.result().isOk()) {
                                        UndoableEdit edit = result.getUndoableEdit();
                                        addEdit(edit);
                                        model.fireModelChanged();
                                    }
                                } catch (InterruptedException | ExecutionException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        };
                        w.execute();
                    }
                }
            };

            // The editor opens at the centre of the lead vertex, or of any vertex in the change
            // set when there is no lead. The point is converted to view coordinates.
            MTCompleteVertex v = selection().getLeadSelection();
            if (v == null) {
                v = (MTCompleteVertex) changeSet.iterator().next();

            }
            Rectangle scaledRect = view.getViewRect(v.getBounds());
            Point center = new Point((int) scaledRect.getBounds().getCenterX(),
                    (int) scaledRect.getBounds().getCenterY());

            view.showPopup(editor, center);

        }
    }

	public void holder() {
		// Toggles the holder flag as a group. When all selected vertices are holders, all are
		// cleared; otherwise all are set.
		boolean allHolder = true;
        Selection selection = this.selection();
		for(MTCompleteVertex v: selection.getVertices()) {
			if(!v.isHolder()) {
                allHolder = false;
                break;
            }
		}

		UndoableEdit edit = this.model.setHolder(selection.getVertices(), !allHolder);
		this.addEdit(edit);
	}

	public void showLabels() {
		// The same group toggle for label visibility.
		boolean allShowLabel = true;
        Selection selection = this.selection();
		for(MTCompleteVertex v: selection.getVertices()) {
			if(!v.isShowLabel()) {
                allShowLabel = false;
                break;
            }
		}

		UndoableEdit edit = this.model.setShowLabels(selection.getVertices(), !allShowLabel);
		this.addEdit(edit);
	}

	public void setModelAsHome(boolean home) {
		// Needs a lead vertex. Locked symbols trigger the revision popup only when the user cannot
		// edit approved revisions; otherwise the change applies to every selected vertex directly.
		Selection selection = selection();
		MTCompleteVertex lead = selection.getLeadSelection();
		if (lead == null) {
			return;
		}

		Set<MTCompleteVertex> lockedVertices = selection.getVertices().stream().filter(vertex -> vertex.getSymbol().isRevisionLocked()).collect(Collectors.toSet());
		Consumer<Set<MTCompleteVertex>> consumer = s -> {
			UndoableEdit edit = this.model.setModelAsHome(s, home);
			addEdit(edit);
		};

		if (!canEditApproved && !lockedVertices.isEmpty()) {
			resolveLockedVertices(new HashSet<>(selection.getVertices()), lockedVertices, consumer);
		} else {
			consumer.accept(new HashSet<>(selection.getVertices()));
		}
	}

	/**
	 *  Copies the selection to clipboard as an image and compound object, deletes the elements in
	 *  the model.
	 */
	public void cut() {
		if (!canCut())
			return;

		// Frozen vertices are neither copied nor removed. The vertices are ordered by layer type,
		// the same way as in copy.
		Selection selection = selectionNonFrozen();
		List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
		List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
		List<MTCompleteVertex> sortedVertices = new ArrayList<>();
		vertices.stream().filter(v -> v.getLayer().getLayerType() == null).forEach(sortedVertices::add);
		model.getLayerTypes().stream().forEach(t -> vertices
				.stream()
				.filter(v -> t.equals(v.getLayer().getLayerType()))
				.forEach(v -> sortedVertices.add(v)));

		try {
			// Removal happens only after the clipboard accepted the content. A ClipboardException
			// skips both clearing the selection and removing.
			clipboardHandler.setClipboardContents(1, ClipboardImageFormat.BITMAP, sortedVertices, edges);
			selectionModel.clearSelection();
			UndoableEdit edit = model.remove(sortedVertices, edges);
			addEdit(edit);
		} catch (ClipboardException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(view, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"), // NOI18N
					langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), // NOI18N
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean canFill()
	{
		// The pattern runs from the lead vertex to the first other selected vertex in iteration
		// order. With no such vertex it returns false.
		MTCompleteVertex start = selection().getLeadSelection();
		MTCompleteVertex stop = null;
		for(MTCompleteVertex v: selection().getVertices()) {
			if(!v.equals(start)) {
                stop = v;
                break;
            }
		}

		if(stop == null)
            return false;

		return model.hasPattern(start, stop);
	}

	public void fill()
	{
		MTCompleteVertex start = selection().getLeadSelection();
		MTCompleteVertex stop = null;
		for(MTCompleteVertex v: selection().getVertices()) {
			if(!v.equals(start)) {
                stop = v;
                break;
            }
		}

		if(stop != null) {
			// All edits from the pattern become one undo step.
			List<UndoableEdit> edits = model.addPattern(start, stop, currentEdgeRouter);
			addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
		}
	}

	public void toggleEdgeLabelRotation(Point location) {
		if (!isEditableOrRevisionLocked()) {
			return;
		}

		// Without a location, the label centre of any selected edge is used. With no edges
		// selected, nothing happens.
		if (location == null) {
			Optional<MTCompleteEdge> edge = selection().getEdges().stream().findAny();
			if (edge.isPresent()) {
				location = new Point((int) edge.get().getLabelBounds().getCenterX(), (int) edge.get().getLabelBounds().getCenterY());
			}
		}

		if (location != null) {
			// The selection is read when the runnable runs, which is after the revision popup when
			// the model is locked.
			Runnable runnable = () -> {
				Collection<MTCompleteEdge> edges = selection().getEdges();
				UndoableEdit edit = model.toggleEdgeLabelRotation(edges);
				addEdit(edit);
			};

			MTCompleteModel completeModel = model.getModelData();
			if (completeModel.isRevisionLocked()) {
				resolveRevisionLock(completeModel, location, runnable);
			} else {
				runnable.run();
			}
		}
	}

	/**
	 * Continues a press. It draws the rubber band, moves or resizes by the total offset from the
	 * press point, and autoscrolls near the view border.
	 */
	private void dragged(Point viewPoint, boolean shiftDown)
	{
		Point modelPoint = view.getModelPoint(viewPoint);

		// On a read-only model, a drag of more than 10 model units that is not a rubber band shows
		// the notice and stops. Example: from (0,0), (8,6) is exactly 10 and still passes, while
		// (9,6) shows the notice.
		if (!model.getEditState().isEditable() && modelPoint.distance(mousePressedAt) > 10 && !useSelectionRectangle) {
			showNotEditableNotification();
			return;
		}

		// Parsed as (no move and no resize) or valid routers. So a move or resize in progress is
		// cancelled as soon as an affected edge has no valid router.
		if(!moveStarted && !resizeStarted || selectionHasValidRouters())
		{
			if(useSelectionRectangle)
			{
				int x1 = mousePressedAt.x;
				int y1 = mousePressedAt.y;
				int x2 = modelPoint.x;
				int y2 = modelPoint.y;

				// Normalises the rectangle for any drag direction. Example: press (100,80) and
				// drag to (40,120) give (40,80,60,40).
				int x = Math.min(x1, x2);
				int y = Math.min(y1, y2);
				int width = Math.abs(x1 - x2);
				int height = Math.abs(y1 - y2);
				selectionModel.setSelectionRect(new Rectangle(x, y, width, height));
			}
			else if(moveStarted)
			{
				Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
				// The move and resize offsets are totals since the press, not deltas from the
				// previous event, and the model may refuse them through canMove or canResize.
				if(model.canMove(selection(), offset))
				{
					model.move(offset, shiftDown, true);
				}
			}
			else if(resizeStarted)
			{
				Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
				if(model.canResize(selection(), resizeDirection, offset))
				{
					model.resize(offset, shiftDown);
				}
			}

			// Within 75 view pixels of a border the view scrolls 10 units per tick in that
			// direction, and corners scroll on both axes. Example: a view rect from x 0 to 800
			// gives -10 at x 30 and +10 at x 760.
			Point dir = new Point(0, 0);
			Rectangle viewRect = view.getCurrentViewRect();
			if (Math.abs(viewPoint.x - viewRect.x) < 75) {
				dir.x = -10;
			} else if (Math.abs((viewPoint.x - (viewRect.x + viewRect.width))) < 75) {
				dir.x = 10;
			}
			if (Math.abs(viewPoint.y - viewRect.y) < 75) {
				dir.y = -10;
			} else if (Math.abs((viewPoint.y - (viewRect.y + viewRect.height))) < 75) {
				dir.y = 10;
			}
			boolean overEdge = Math.abs(dir.x) > 0 || Math.abs(dir.y) > 0;
			if (overEdge) {
				mouseMoveDirection = dir;
				if(mouseMoveTimer == null) {
					// The timer fires every 25 ms. On each tick it scrolls, then drags again at
					// the current pointer position, so the moved items keep following the mouse
					// while the view scrolls. It keeps the shift state of the drag that created
					// it.
					mouseMoveTimer = new Timer(25, ae -> {
							if (Math.abs(mouseMoveDirection.x) > 0) {
								view.scrollView(true, mouseMoveDirection.x);
							}
							if (Math.abs(mouseMoveDirection.y) > 0) {
								view.scrollView(false, mouseMoveDirection.y);
							}
							// keep dragging at the current mouse position while it is inside the view
							getScreenMousePosition()
							.ifPresent(p -> {
								SwingUtilities.convertPointFromScreen(p, view.getViewComponent());
								if (p.getX() > 0.0 && p.getY() > 0.0) {
									dragged(p, shiftDown);
								}
							});
					});
					mouseMoveTimer.start();
				}
			}
			// Leaving the border zone stops autoscroll.
			if (mouseMoveTimer != null && !overEdge) {
				mouseMoveTimer.stop();
				mouseMoveTimer = null;
			}
		}
		else
		{
			// if router is not set, then terminate the drag operation
			if(moveStarted)
			{
				moveStarted = false;
				model.cancelMove();
			}
			if(resizeStarted)
			{
				resizeStarted = false;
				model.cancelResize();
			}
		}
	}

	/**
	 * Moves the non-frozen selection by arrow keys and merges presses within 500 ms into one edit.
	 * With a single edge and a selected segment, keys along the segment's axis step to the next or
	 * previous segment instead.
	 */
	private void moveSelectionWithKey(Point movement, KeyEvent evt) {
		if(!isEditable())
			return;

		// if router is not set, the selection is not moved
		if(!selectionHasValidRouters())
		{
			return;
		}

		// special treatment to enable moving an edge
		Selection current = selectionNonFrozen();
		if(selectionNonFrozen().isSingleEdgeSelection())
		{
			Collection<MTCompleteEdge> edges = current.getEdges();
			Point[] edgeSegment = current.getEdgeSegment();
			if (edgeSegment != null && edgeSegment.length == 2)
			{
				// A segment is vertical only when both points share x and differ in y. Everything
				// else, including a zero-length segment, counts as horizontal.
				boolean verticalSegment = edgeSegment[0].x == edgeSegment[1].x && edgeSegment[0].y != edgeSegment[1].y;
				boolean horizontalSegment = !verticalSegment;

				//
				// determining the direction of the segment
				//

				// assuming single edge!!!
				MTCompleteEdge e = edges.iterator().next();
				DefaultSelection sel = (DefaultSelection) selectionNonFrozen();
				List<Point> controlPoints = e.getPath().getControlPoints();
				int size = controlPoints.size();

				boolean forward = true;

				// forward records how the path runs through the selected segment. For a vertical
				// segment it is true when the path goes upward (p1.y > p2.y); for a horizontal one
				// it is true when the path goes rightward or stays level.
				for (int i = 0; i < size-1; i++)
				{
					Point p1 = controlPoints.get(i);
					Point p2 = controlPoints.get(i+1);
					if ((edgeSegment[0].equals(p1) && edgeSegment[1].equals(p2)) ||
						(edgeSegment[1].equals(p1) && edgeSegment[0].equals(p2)))
					{
						// forward logic depends on the type of the segment
						if (verticalSegment)
							forward = p1.y > p2.y;
						else
							forward = p1.x <= p2.x;
					}
				}

				//
				// mapping the key to the next or previous segment
				//

				KeyStroke ks = KeyStroke.getKeyStrokeForEvent(evt);
				KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);

				// Up and down step through the segments of a vertical segment, and left and right
				// through those of a horizontal one, without wrapping. Keys across the axis fall
				// through and move the edge.
				switch (sc) {
					case MOVE_UP:
					case MOVE_UP_SMALL:
						if (verticalSegment)
						{
							tabEdges(forward, false);
							return;
						}
						break;
					case MOVE_DOWN:
					case MOVE_DOWN_SMALL:
						if (verticalSegment)
						{
							tabEdges(!forward, false);
							return;
						}
						break;
					case MOVE_LEFT:
					case MOVE_LEFT_SMALL:
						if (horizontalSegment)
						{
							tabEdges(!forward, false);
							return;
						}
						break;
					case MOVE_RIGHT:
					case MOVE_RIGHT_SMALL:
						if (horizontalSegment)
						{
							tabEdges(forward, false);
							return;
						}
						break;
					default:
						break;
				}
			}
		}

		// The first press of a run starts the move. Later presses reuse it while keyMoveTimer is
		// still pending.
		if (keyMoveTimer == null)
			model.startMove(current, !isShiftDown(evt), false);

		movementOffset.x += movement.x;
		movementOffset.y += movement.y;

		model.move(movementOffset, false, false);

		// keep element in view
		Rectangle selectionBounds = selectionModel.getSelectionBounds();
		// Checks the middle of the leading edge of the selection bounds in view coordinates. When
		// it has left the visible rect, the view scrolls by the same step converted to view units.
		Point check = null;
		boolean horizontal = false;
		if (movement.x < 0) {
			check = new Point(selectionBounds.x, selectionBounds.y + selectionBounds.height / 2);
			horizontal = true;
		} else if (movement.x > 0) {
			check = new Point(selectionBounds.x + selectionBounds.width, selectionBounds.y + selectionBounds.height / 2);
			horizontal = true;
		} else if (movement.y < 0) {
			check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y);
		} else if (movement.y > 0) {
			check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y + selectionBounds.height);
		}
		if (check != null) {
			check = view.getViewPoint(check);
			if (!view.getCurrentViewRect().contains(check)) {
				int units = view.getViewUnits(horizontal ? movement.x : movement.y);
				view.scrollView(horizontal, units);
			}
		}

		// Each press within 500 ms restarts the timer. When it fires, it finishes the move,
		// records one edit and resets the offset.
		if (keyMoveTimer != null && keyMoveTimer.isRunning()) {
			keyMoveTimer.restart();
		} else {
			keyMoveTimer = new Timer(500,  e1 -> {
				UndoableEdit edit = model.finishMove();
				if(edit != null)
					addEdit(edit);
				movementOffset.y = 0;
				movementOffset.x = 0;
				keyMoveTimer.stop();
				keyMoveTimer = null;
			});
			keyMoveTimer.start();
		}
	}

    public boolean canCopy()
    {
    	// True when anything is selected, frozen items included.
    	Selection selection = this.selection();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());
        return !(edges.isEmpty() && vertices.isEmpty());
    }

	public boolean canRemove()
	{
		if (!isEditable())
			return false;

        // Frozen vertices are left out. The model must also agree that the rest can be removed.
        Selection selection = selectionNonFrozen();
        return !selection.isEmpty() && this.model.canRemove(selection.getVertices(), selection.getEdges()).isOk();
    }

    public boolean canCut()
    {
		if (!isEditable())
			return false;
		
        // Requires an editable model, every applicable rule to accept copies, and the model to
        // allow removal. At least one non-frozen vertex must be selected, so edge-only selections
        // cannot be cut.
        Selection selection = selectionNonFrozen();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

		for (ModelingRules rules : model.getModelingRules())
		{
			if (rules.applyTo(model.getModelType()))
			{
				ModelingRules.Result r = rules.acceptMakingCopiesOf(model.getModelData(), vertices, edges);
				if (!r.isOk())
					return false;
			}
		}

        return this.model.canRemove(vertices, edges).isOk() && !vertices.isEmpty();
    }
    
    public boolean canPaste()
    {
		// while the model is a draft or new, disallow pasting vertices from another model
		boolean draftOrNew = model.getModelData().getWorkflowState() == WorkflowState.DRAFT || model.getModelData().getWorkflowState() == WorkflowState.NEW;
		// While this model is in DRAFT or NEW state, every copied vertex must belong to this same
		// model. An edge-only clipboard passes, because allMatch over no vertices is true.
		boolean canPaste = !draftOrNew || clipboardHandler.getClipboardContents().getFirst().stream().allMatch(v -> v.getModel().getID() == model.getModelData().getID());
		return isEditable() && clipboardHandler.canPaste() && canPaste;
    }

	public void paste()
	{
		paste(false);
	}
	
	public void pasteAsCopy()
	{
		paste(true);
	}
	
	public void adjustEdges(boolean tryAvoid) {
		if (!isEditable())
			return;
		// Collects the selected edges plus every edge attached to a selected vertex. The set keeps
		// each edge once.
		Set<MTCompleteEdge> edges = new HashSet<>();
		edges.addAll(selection().getEdges());
		selection().getVertices().stream().map(v -> {
			edges.addAll(v.getOutEdges());
			return v;
		}).forEach(v -> edges.addAll(v.getInEdges()));
		UndoableEdit edit = model.adjustEdges(edges, tryAvoid);
		addEdit(edit);
	}
	
	public void tabEdges(boolean forward, boolean circle)
	{
		if (!isEditable())
			return;

		Collection<MTCompleteEdge> edges = selection().getEdges();
		// Needs exactly one selected edge in segment mode with a two-point segment; otherwise the
		// call does nothing.
		if(!selectionNonFrozen().isSingleEdgeSelection() || edges.size() != 1)
        {
			// if not in a segment selection mode, just ignore the tabEdges call
            return;
        }

		// assuming single edge!!!
		MTCompleteEdge e = edges.iterator().next();
		DefaultSelection sel = (DefaultSelection) selectionNonFrozen();
        Point[] edgeSegment = sel.getEdgeSegment();
        if (edgeSegment == null || edgeSegment.length != 2)
        {
        	// if there's no segment, just ignore the tabEdges call
            return;
        }

		List<Point> controlPoints = e.getPath().getControlPoints();
		int size = controlPoints.size();
		boolean selectionChanged = false;
		// Finds the control point equal to the segment's first point, then selects the
		// neighbouring segment. Example: with points A, B, C, D and segment (B,C), forward gives
		// (C,D) and backward gives (A,B). From (C,D) going forward, circle wraps to (A,B); without
		// circle nothing changes.
		for (int i = 0; i < size; i++)
		{
			Point p = controlPoints.get(i);
			if (!edgeSegment[0].equals(p))
				continue;

			Point[] seg = new Point[2];
			if (forward)
			{
				// getting the next segment
				if (i+2 < size)
				{
					seg[0] = controlPoints.get(i+1);
					seg[1] = controlPoints.get(i+2);
				}
				else if (circle)
				{
					// if there's no room, wrap around to the first segment
					seg[0] = controlPoints.get(0);
					seg[1] = controlPoints.get(1);
				}
				else
				{
					break;
				}
			}
			else
			{
				// getting the previous segment
				if (i-1 > -1)
				{
					seg[0] = controlPoints.get(i-1);
					seg[1] = controlPoints.get(i);
				}
				else if (circle)
				{
					// if there's no room, wrap around to the last segment
					seg[0] = controlPoints.get(size-2);
					seg[1] = controlPoints.get(size-1);
				}
				else
				{
					break;
				}
			}
			
			selectionChanged = true;
			selectionModel.startMutation();
			selectionModel.setSegmentSelection(e, seg);
			break;
		}

		// startMutation is called only when a new segment was found, so endMutation is paired with
		// it only then.
		if (selectionChanged)
			selectionModel.endMutation();
	}

	private void setImage(URL imageURL) {
		Selection selection = selectionNonFrozen();
		UndoableEdit setImageEdit = model.setImage(selection.getVertices(), imageURL);
		UndoableEdit setDefaultSizeEdit = null;
		// Setting an image also resets the size when the model allows it, and both changes become
		// one undo step. Clearing the image (null) leaves the size alone.
		if (imageURL != null
				&& model.canSetDefaultSize(selection)) {
			setDefaultSizeEdit = model.setDefaultSize(selection);
			saveSizeOfSelectedVerticesForPrototypes();
		}
		if (setDefaultSizeEdit != null) {
			addAsCompoundNow(setImageEdit, setDefaultSizeEdit);
		} else {
			addEdit(setImageEdit);
		}
	}

	public void showImageEditor() {
		// The chooser opens at the centre of the lead vertex. Confirming passes the chosen URL, or
		// null to clear the image.
		MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
		Point center = new Point((int) lead.getBounds().getCenterX(), (int) lead.getBounds().getCenterY());
		UIImageChooser chooser = new UIImageChooser(
				ExtensionFramework.getStore().getCurrentRepository(),
				lead.getImageURL(),
				new UIImageChooser.ImageTag[]{UIImageChooser.ImageTag.SYMBOLS}) {

			@Override
			protected void onHide() {}

			@Override
			protected void onCancel() {}

			@Override
			protected void onConfirm() {
				DefaultModelingController.this.setImage(getImageURL().orElse(null));
			}
		};

		view.showPopup(chooser, center);
	}


    /**
     * Creates a breakdown model for the lead vertex, or for the first selected edge when there is
     * no lead. It first looks for existing breakdowns and lets the user open one of them or create
     * a new one anyway. Under a demo model limit it stops after the message.
     */
    public void createBreakdown(ModelType type) {
        if (isModelRestriction()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex v = null;
        MTCompleteEdge e = null;
        if (selection.getLeadSelection() != null) {
            v = selection.getLeadSelection();
        } else {
            if (selection.getEdges().isEmpty()) {
                return;
            }
            e = selection.getEdges().iterator().next();
        }
        //introduce local references to predictably deal with
        //selection changes later on
        final MTCompleteVertex vertex = v;
        final MTCompleteEdge edge = e;

        //background worker for creating breakdowns
        final SwingWorker< MTModelHeader, Void> createBreakdownWorker = new SwingWorker<MTModelHeader, Void>() {
            @Override
            protected MTModelHeader doInBackground() throws Exception {
                MTModelHeader newModel;
                if (vertex != null) {
                    // Runs off the event thread. The new model is given the current model's
                    // approvers, reviewers, maintainers and subscribers through the model store.
                    newModel = breakdowns.createBreakdown(type, vertex);
                } else {
                    newModel = breakdowns.createBreakdown(type, edge);
                }

                //need to make sure revision stuff is set on the new model
                Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<? extends MTUserHeader>> approvers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<MTSubscriber>> subscribers = new HashMap<MTModelHeader, Set<MTSubscriber>>();

                approvers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getApprovers()));
                reviewers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getReviewers()));
                maintainers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getMaintainers()));
                subscribers.put(newModel, new HashSet<MTSubscriber>(model.getModelData().getSubscribers()));


                ExtensionFramework.getStore().getModelStore().setMaintainers(maintainers);
                ExtensionFramework.getStore().getModelStore().setApprovers(approvers);
                ExtensionFramework.getStore().getModelStore().setReviewers(reviewers);
                ExtensionFramework.getStore().getModelStore().setSubscribers(subscribers);

                return newModel;
            }

            @Override
            protected void done() {
                try {
                    shell.setBusy(false);
                    MTModelHeader newModel = get();
                    // The new model opens first. When the symbol has a prefix and the new model
                    // has none, a prefix popup is shown at the vertex centre.
                    shell.open(newModel);
                    //Check for ID
                    if (vertex != null) {
                        if (vertex.getSymbol().getPrefix() != null && newModel.getPrefix() == null) {
                            PrefixPopup idPopup = new PrefixPopup(shell.getShellFrame(), newModel, vertex.getSymbol().getPrefix());
                            Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
                            view.showPopup(idPopup, p);
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    // Breakdown marks are recomputed whether creation succeeded or not.
                    refreshBreakdowns();
                }
            }
        };

        //background worker for checking potential existing breakdowns
        SwingWorker< Set<MTModelHeader>, Void> checkIfBreakdownsExistWorker = new SwingWorker<Set<MTModelHeader>, Void>() {
            @Override
            protected Set<MTModelHeader> doInBackground() throws Exception {
                Set<MTModelHeader> existingBreakdowns = vertex != null ? breakdowns.findBreakdowns(vertex.getSymbol()) : breakdowns.findBreakdowns(edge);
                return existingBreakdowns;
            }

            @Override
            protected void done() {
                try {
                    final Runnable create = () -> {
                        shell.setBusy(true);
                        createBreakdownWorker.execute();
                    };
                    Set<MTModelHeader> existingBreakdowns = get();
                    // With existing breakdowns the dialog lets the user open one or call create.
                    // With none, creation starts at once. The busy state begins only when creation
                    // starts.
                    if (existingBreakdowns.size() > 0) {
                        ExistingBreakdownsDialog.showBreakdowns(shell.getShellFrame(), existingBreakdowns, vertex == null, shell::open, create);
                    } else {
                        create.run();
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failed to find breakdowns", ex.getCause());
                }
            }
        };

        //start the worker checking potential breakdowns
        //then start creating breakdown worker if needed
        checkIfBreakdownsExistWorker.execute();
    }

    /**
     * Attaches an existing model as the breakdown of the lead symbol, or of the first selected
     * edge when there is no lead. With neither, it does nothing.
     */
    public void createBreakdown(final MTModelHeader model) {
        Selection selection = selectionNonFrozen();
        MTCompleteSymbol s = null;
        MTEdgeHeader e = null;
        if (selection.getLeadSelection() != null) {
            s = selection.getLeadSelection().getSymbol();
        } else {
            if (selection.getEdges().isEmpty()) {
                return;
            }
            e = selection.getEdges().iterator().next();
        }
        //introduce local references to predictably deal with
        //selection changes later on
        final MTCompleteSymbol symbol = s;
        final MTEdgeHeader edge = e;

        shell.setBusy(true);
        SwingWorker w = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                if (symbol != null) {
                    breakdowns.createBreakdown(model, symbol);
                } else {
                    breakdowns.createBreakdown(model, edge);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    refreshBreakdowns();
                    shell.setBusy(false);
                }
            }
        };
        w.execute();
    }

    public void removeBreakdown(final MTCompleteSymbol symbol, final MTModelHeader model) {
        // Removes the link in the background. Breakdown marks are refreshed and the busy state is
        // cleared even when the removal fails.
        shell.setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, symbol);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    refreshBreakdowns();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    /** Repaints the canvas with the breakdown marks looked up again. */
    private void refreshBreakdowns() {
        // Only BreakdownDecorator instances are cleared, so other decorators keep their state
        // across the refresh.
        decorators.stream().filter(BreakdownDecorator.class::isInstance).forEach(d -> ((BreakdownDecorator) d).clear());
        view.refresh();
    }

    public void removeBreakdown(final MTCompleteEdge edge, final MTModelHeader model) {
        // Same flow as the symbol variant, for an edge.
        shell.setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, edge);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    refreshBreakdowns();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    public void properties() {
        ExtensionFramework.getStore().getCurrentUser();

        // Opens properties for the lead symbol, or for the whole model when there is no lead.
        // Nothing opens when the user cannot read the target.
        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            MTCompleteSymbol symbol = lead.getSymbol();

            if (!symbol.canUserRead()) {
                return;
            }

            shell.edit(lead, 0, 0, "");
        } else {
            if (!model.getModelData().canUserRead()) {
                return;
            }

            shell.edit(model.getModelData(), 0, 0, "");
        }
    }

    public void showAlignEditor(boolean atMousePosition) {
        // Needs an editable model, valid routers, and at least two non-frozen vertices.
        if(!isEditable() || !selectionHasValidRouters()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        if (selection.getVertices().size() < 2) {
            return;
        }
        AlignEditor editor = new AlignEditor(this, selection) {
            @Override
            protected void onConfirm() {
                save();
            }

            protected void onCancel() {
            }

            protected void onHide() {
                save();
            }

            // Runs on confirm and on hide; cancel discards. Only alignment types the model allows
            // are applied. Label, bounds and appearance settings are copied from the lead when
            // there is one. The collected edits become one undo step.
            private void save() {
                List<UndoableEdit> edits = new ArrayList<UndoableEdit>();

                //add alignment types
                getAlignTypes()
                        .stream()
                        .filter(type -> DefaultModelingController.this.model.canAlignVertices(selection, type))
                        .forEach(type -> edits.add(DefaultModelingController.this.model.alignVertices(selection, type)));

                //vertex appearance if lead vertex is set
                MTCompleteVertex lead = selection.getLeadSelection();

                if (isAlignLabelFont()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setVertexLabelColor(selection.getVertices(),lead.isManualLabelColor() ? lead.getLabelColor() : null));
                        edits.add(DefaultModelingController.this.model.setVertexLabelFont(selection.getVertices(),lead.getLabelFont()));
                    }
                }

                if (isAlignLabelBounds()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setLabelBounds(selection.getVertices(),lead));
                    }
                }

                if (isAlignAppearance()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setColorTransformer(selection.getVertices(),lead.getColorTransformer()));
                        edits.add(DefaultModelingController.this.model.setVertexBorder(selection.getVertices(),lead.getBorderStroke(),lead.getBorderColor()));
                    }
                }

                if (isAlignBorder()) {
                    if (lead != null) {
                        DefaultModelingController.this.addEdit(DefaultModelingController.this.model.setVertexBorder(selection.getVertices(),lead.getBorderStroke(),lead.getBorderColor()));
                    }
                }

                if(!edits.isEmpty()) {
                    DefaultModelingController.this.addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                }
            }

        };

        Point p = null;
        if (atMousePosition) {
            p = UIUtil.getMousePosition(view.getViewComponent());
        }
        // Falls back to the centre of the lead vertex when no mouse position was asked for or none
        // is known.
        if(p == null) {
            MTCompleteVertex lead = selection().getLeadSelection();
            p = new Point((int)lead.getBounds().getCenterX(),(int)lead.getBounds().getCenterY());
        }
        view.showPopup(editor, p);
    }

    //Align methods
    public void horizontal() {
        // Each of these helpers goes through align, so the editable check and the canAlignVertices
        // check apply to all of them.
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL);
    }

    public void vertical() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL);
    }

    public void leftEdge() {
        align(ModelingModel.AlignType.ALIGN_LEFT_EDGE);
    }

    public void rightEdge() {
        align(ModelingModel.AlignType.ALIGN_RIGHT_EDGE);
    }

    public void topEdge() {
        align(ModelingModel.AlignType.ALIGN_TOP);
    }

    public void bottomEdge() {
        align(ModelingModel.AlignType.ALIGN_BOTTOM);
    }

    public void circleAlign() {
        align(ModelingModel.AlignType.ALIGN_CIRCLE);
    }

    public void verticalHorizontal() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_HORIZONTAL);
    }

    public void size() {
        align(ModelingModel.AlignType.ALIGN_SIZE);
    }

    public void height() {
        align(ModelingModel.AlignType.ALIGN_HEIGHT);
    }

    public void width() {
        align(ModelingModel.AlignType.ALIGN_WIDTH);
    }

    public void verticalSpacing() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_SPACING);
    }

    public void horizontalSpacing() {
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL_SPACING);
    }

    public void labelFontColor() {
        // Copies the lead's label font to the non-frozen selection, and its label colour only when
        // that colour was set by hand; otherwise the colour is set to null. Both changes become
        // one undo step.
        if(!isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null) {
            return;
        }

        Color c = lead.isManualLabelColor() ? lead.getLabelColor() : null;
        Font f = lead.getLabelFont();

        UndoableEdit colorEdit = model.setVertexLabelColor(selection.getVertices(), c);
        UndoableEdit fontEdit = model.setVertexLabelFont(selection.getVertices(), f);

        addAsCompoundNow(colorEdit, fontEdit);
    }

    public void labelBounds() {
        if(!isEditable()) {
            return;
        }

        // Copies the lead's label bounds to the non-frozen selection.
        Selection selection = selectionNonFrozen();
        MTCompleteVertex lead = selection.getLeadSelection();
        UndoableEdit edit = model.setLabelBounds(selection.getVertices(), lead);
        addEdit(edit);
    }

    public void editVertexAppearance() {
        MTCompleteVertex v = selection().getLeadSelection();
        if (v != null) {
            //Use the view's own frame as owner when it has one, otherwise the shell frame
            JFrame containingFrame = view.getTopLevelAncestor() instanceof JFrame viewFrame ? viewFrame : shell.getShellFrame();
            VertexAppearanceEditor editor = new VertexAppearanceEditor(containingFrame, true,v, model.getDefaultSize(v.getVariant()),drawableFactories == null ? Collections.emptyList() : drawableFactories);
            editor.setLocationRelativeTo(null);
            editor.setVisible(true);
            // A result of 1 applies the colour transformer to every selected vertex and the border
            // to the lead vertex only, as one undo step.
            if (editor.getResult() == 1) {
                MTColorTransformer transf = editor.getTransformer();
                UndoableEdit edit = model.setColorTransformer(selection().getVertices(), transf);
                UndoableEdit edit2 = model.setVertexBorder(Arrays.asList(v), editor.getBorderStroke(), editor.getBorderColor());
                addAsCompoundNow(edit, edit2);
            }
        }
    }


    public void editEdgeAppearance(final Point p) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        if (!selection().getEdges().isEmpty()) {
            // Edits the stroke of the first selected edge only. On a revision-locked model the
            // editor opens after the revision popup.
            Runnable runnable = () -> {
                MTCompleteEdge e = selection().getEdges().iterator().next();
                EdgeAppearanceEditor editor = new EdgeAppearanceEditor(shell.getShellFrame(), true,e);
                editor.setLocationRelativeTo(null);
                editor.setVisible(true);
                if (editor.getResult() == 1) {
                    addEdit(model.setEdgeStroke(Arrays.asList(e), editor.getStroke(), editor.getStrokeColor()));
                }
            };

            MTCompleteModel completeModel = model.getModelData();

            if(completeModel.isRevisionLocked()) {
                resolveRevisionLock(completeModel,p,runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void copyAppearanceSettings() {
        if(!isEditable()) {
            return;
        }

        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            Collection<MTCompleteVertex> vertices = selectionNonFrozen().getVertices();
            UndoableEdit edit = model.setColorTransformer(vertices, lead.getColorTransformer());
            UndoableEdit edit2 = model.setVertexBorder(vertices, lead.getBorderStroke(), lead.getBorderColor());
            addAsCompoundNow(edit, edit2);
        }
    }

    public void clearSelectedEdge(final Point p) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        // Needs exactly one selected edge. Without a location, the popup point falls back to the
        // top-left corner of the edge's label.
        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            Runnable runnable = () -> {
                UndoableEdit edit = model.clearControlPoints(edge);
                addEdit(edit);
            };

            MTCompleteModel completeModel = model.getModelData();

            Point pp = p;
            if(pp == null) {
                pp = edge.getLabelBounds().getLocation();
            }

            if(completeModel.isRevisionLocked()) {
                resolveRevisionLock(completeModel,pp,runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void setEdgeRouterOnSelectedEdge(EdgeRouter router) {
        // Needs an editable model and exactly one selected edge. The edit is recorded as it comes
        // back from the model.
        if(!isEditable()) {
            return;
        }

        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            UndoableEdit edit = model.setEdgeRouter(edge, router);
            addEdit(edit);
        }
    }

    /**
     * Edits the label of a single selected edge or vertex. A revision-locked symbol the user may
     * write goes through the revision popup first. labelEdit itself checks read and write
     * permission.
     */
    public void editLabel(Point location) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        Selection selection = selectionModel.getCurrentSelection();
        if (selection.isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection.getEdges().iterator().next();
            if (location == null) {
                Rectangle labelBounds = edge.getLabelBounds();
                location = new Point((int) labelBounds.getCenterX(), (int) labelBounds.getCenterY());
            }
            editEdges(Arrays.asList(edge), location, true);
        } else if (selection.isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection.getVertices().iterator().next();
            if(vertex.getSymbol().isRevisionLocked() && vertex.getSymbol().canUserWrite()) {
                Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
                resolveRevisionLock(vertex.getSymbol(),p,() -> labelEdit(vertex));
            } else {
                labelEdit(vertex);
            }

        }
    }

  /**
   * Builds the locked-item description in the background for either a complete model or a complete
   * symbol, then shows the revision popup at p. Only EDIT_APPROVED runs onResolve, on a later turn
   * of the event thread; every other choice drops the change.
   */
  public void resolveRevisionLock(MTDataObject dataObject, Point p, Runnable onResolve)
  {

    // Result of the background lookup of the locked revision items
    record RevisionWorkerResult(UIRevisionTransitionPopup.LockedItems lockedItems, boolean canEditApproved) {
    }

    new SwingWorker<RevisionWorkerResult, Void>() {

      @Override
      protected RevisionWorkerResult doInBackground() throws Exception
      {
        if (dataObject instanceof MTCompleteModel) {
          MTCompleteModel completeModel = (MTCompleteModel) dataObject;
          return new RevisionWorkerResult(new UIRevisionTransitionPopup.Models(
                  Map.of(completeModel.createRevision(), completeModel),
                  getShell(), ExtensionFramework.getStore(), false), canEditApproved);
        } else if (dataObject instanceof MTCompleteSymbol) {
          MTCompleteSymbol symbol = (MTCompleteSymbol) dataObject;
          return new RevisionWorkerResult(new UIRevisionTransitionPopup.Symbols(Map.of(
                  symbol.createRevision(),
                  symbol),
                  Set.of(symbol),
                  getShell(), ExtensionFramework.getStore(), false), canEditApproved);
        }

        throw new RuntimeException("dataObject is neither Symbol or Model");
      }

      @Override
      protected void done()
      {
        try {
          final var result = get();
          final UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup((Window) view.getTopLevelAncestor(),
                  result.lockedItems(), result.canEditApproved(), false, false);
          ui.show(view.getViewComponent(), p.x, p.y);
          final UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();
          if (pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
            SwingUtilities.invokeLater(onResolve);
          }
        } catch (InterruptedException | ExecutionException ex) {
          throw new RuntimeException(ex.getCause());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }

    }.execute();

  }

  /**
   * Removes the non-frozen selection as one edit, and clears the selection only after the edit is
   * recorded.
   */
  public void remove()
  {

    if (!canRemove()) {
      return;
    }

    final var selection = selectionNonFrozen();
    final UndoableEdit edit = model.remove(selection.getVertices(), selection.getEdges());
    addEdit(edit);
    selectionModel.clearSelection();
  }

  public void moveForward()
  {
    // Depth changes apply to the lead vertex only. Without a lead nothing happens.
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_OUTWARD);
      addEdit(edit);
    }
  }

  public void moveToFront()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.OUTERMOST);
      addEdit(edit);
    }
  }

  public void moveBackward()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_INWARD);
      addEdit(edit);
    }
  }

  public void moveToBack()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.INNERMOST);
      addEdit(edit);
    }
  }

  public void moveToLayer(MTLayerType layerType)
  {

    if (!isEditableOrRevisionLocked()) {
      return;
    }

    // Frozen vertices stay where they are. The notification then reports how many moved, and names
    // the frozen ones that did not.
    final var nonFrozenSelection = selectionNonFrozen();
    if (nonFrozenSelection.isEmpty()) {
      return;
    }

    final Runnable moveLayerRunnable = () -> {
      final UndoableEdit edit = model.moveToLayer(nonFrozenSelection.getVertices(), layerType);
      addEdit(edit);
      // The frozen set is read from the full selection when the runnable runs, so it can differ
      // from the state before the revision popup.
      this.objectsMovedToLayerMessage(nonFrozenSelection.getVertices(), selection().getVertices().stream().filter(MTVertexHeader::isFrozen)
              .collect(Collectors.toSet()), layerType);
    };

    if (this.isModelRevisionLocked()) {
      this.resolveRevisionLock(model.getModelData(), getLeadPointOrMousePosition(nonFrozenSelection), moveLayerRunnable);
    } else {
      moveLayerRunnable.run();
    }

  }

  public void setEdgeHideArrows(List<MTCompleteEdge> edges, boolean hide, Point location)
  {

    if (!isEditableOrRevisionLocked()) {
      return;
    }

    final Runnable runnable = () -> {
      UndoableEdit edit = model.setHideArrow(edges, hide);
      addEdit(edit);
    };
    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      resolveRevisionLock(completeModel, location, runnable);
    } else {
      runnable.run();
    }
  }

  public void reverseEdgeDirection(Point location)
  {
    if (!isEditableOrRevisionLocked()) {
      return;
    }

    final Runnable runnable = () -> {
      // The non-frozen selection is read when the runnable runs, after any revision popup.
      final UndoableEdit edit = model.reverseDirection(selectionNonFrozen());
      addEdit(edit);
    };
    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      resolveRevisionLock(completeModel, location, runnable);
    } else {
      runnable.run();
    }
  }

  public void editEdges(Collection<MTCompleteEdge> edges, Point location, boolean focusTitle)
  {

    if (!isEditableOrRevisionLocked() || !selectionHasValidRouters()) {
      return;
    }

    if (edges.isEmpty()) {
      return;
    }

    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      // On a locked model the editor opens after the popup. Without a location it opens at the
      // first control point of the first edge.
      resolveRevisionLock(completeModel, location,
              () -> doEdgeEdit(edges, (location == null ? edges.iterator().next().getPath().getFirstControlPoint() : location), focusTitle));
    } else {
      doEdgeEdit(edges, location, focusTitle);
    }
  }

  private void doEdgeEdit(Collection<MTCompleteEdge> edges, Point location, boolean focusTitle)
  {
    EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(), edges, focusTitle,
            drawableIconFactory) {
      @Override
      protected void onConfirm()
      {
        save();
      }

      protected void onCancel()
      {
      }

      protected void onHide()
      {
        save();
      }

      // Runs on confirm and on hide; cancel discards. The type changes when several edges are
      // edited, or when it differs from the single edge's type. Title, font and colour changes
      // apply only to a single edge. Everything goes into one undo step.
      private void save()
      {
        final List<UndoableEdit> edits = new ArrayList();
        final MTCompleteEdge singleEdge = edges.iterator().next();
        final List<MTCompleteEdge> edgeList = Arrays.asList(singleEdge);
        final EdgeType type = getSelectedType();
        if (type != null
                && (edges.size() > 1 || type != singleEdge.getType())) {
          edits.add(model.setEdgeType(edges, type));
        }
        if (edges.size() == 1) {
          final String labelText = getLabelText();
          if (labelText != null) {
            final boolean emptyTitle = singleEdge.getTitle().isEmpty();
            final boolean newText = !labelText.equals(singleEdge.getTitle());
            if (newText) {
              edits.add(model.setEdgeTitle(singleEdge, labelText));
              // Editing in the default language copies a first title to every other language that
              // has none, and marks the edge as untranslated there. Editing in another language
              // marks the edge as translated in that language.
              if (model.getLanguage().isDefaultLanguage()) {
                for (final MTLanguage language : model.getLanguages()) {
                  if (!language.equals(model.getLanguage())) {
                    if (emptyTitle && singleEdge.getTitle(language).isEmpty()) {
                      edits.add(model.setEdgeTitle(singleEdge, language,
                              labelText));
                    }
                    edits.add(model.setEdgesTranslated(edgeList, language,
                            false));
                  }
                }
              } else if (!singleEdge.isTranslated()) {
                edits.add(model.setEdgesTranslated(edgeList, model.
                        getLanguage(), true));
              }

            }
          }
          if (getSelectedFont() != null) {
            edits.add(model.setEdgeLabelFont(edges, getSelectedFont()));
          }
          if (getSelectedColor() != null) {
            edits.add(model.setEdgeLabelColor(edges, getSelectedColor()));
          }
        }
        if (!edits.isEmpty()) {
          addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
          view.repaint();
        }
      }
    };
    view.showPopup(editor,
            location == null ? edges.iterator().next().getPath().getFirstControlPoint() : location);
  }

  /**
   * Creates a new symbol connected to source through a bubble editor. On a grid the bounds are
   * first centred on a grid point. The prototype is shown at the bounds while the editor is open,
   * and cleared when the worker finishes.
   */
  public void addOutput(MTCompleteVertex source, Rectangle b,
          SymbolVariant variant, boolean preferLabelOnTop,
          EdgeType edgeType, boolean reverseEdge, double fromAngle, double toAngle)
  {

    if (isSymbolRestriction()) {
      return;
    }

    final boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();

    if (Grid.instance().isOn()) {
      b = Grid.instance().lockCenterToGrid(b);
    }

    final Rectangle bounds = b;
    view.setSymbolPrototype(variant, bounds);

    new ShowBubbleAndCreateSymbolWorker(getModel().getModelData(), variant,
            b, checkForDuplicates, view) {

      @Override
      protected void done()
      {

        try {

          final MTSymbol symbol = get();
          // A null symbol means the bubble produced nothing, so nothing is added.
          if (symbol == null) {
            return;
          }
          final ModelingRules.Result r = model.canAddSymbol(symbol);
          if (!r.isOk()) {
            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.add.error.title"),
                    r.getFailMessage());
            return;
          }
          final UndoableEdit[] edits = model.addOutput(source, symbol,
                  isCreateNewSymbol(), getFont(), getFontColor(),
                  bounds, preferLabelOnTop, currentEdgeRouter, edgeType, reverseEdge, fromAngle, toAngle);
          // The model's edits become one undo step. When the first edit adds a symbol, its vertex
          // becomes the only selected item.
          addAsCompoundNow(edits);

          if (edits[0] instanceof AddSymbolEdit) {
            final MTCompleteVertex vertex = ((AddSymbolEdit) edits[0]).getVertex();
            selectionModel.startMutation();
            selectionModel.clearSelection();
            selectionModel.addToSelection(vertex);
            selectionModel.endMutation();
          }

          // When the new symbol's layer is hidden, it is shown and the user is told.
          warnHiddenLayers(symbol.getType());

        } catch (InterruptedException | ExecutionException ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
          lockPrototypeBounds = false;
          view.setSymbolPrototype(null, null);
        }
      }

      @Override
      public void cancel()
      {
        DefaultModelingController.this.cancel();
      }

    }.show();
  }

  public Dimension getSizeForVariant(SymbolVariant variant)
  {
    // The remembered size is used only when the variant allows editing its default size. Example:
    // default 100x50 and a remembered 140x70 give 140x70 only for such a variant.
    Dimension size = model.getDefaultSize(variant);
    if (variant.isDefaultSizeEditable() && prototypeSizes.containsKey(variant)) {
      size = prototypeSizes.get(variant);
    }
    return size;
  }

  private Point getLeadPointOrMousePosition(Selection selection)
  {
    // Returns the centre of the lead vertex's bounds when there is a lead; otherwise the pointer's
    // location on screen.
    if (selection.getLeadSelection() != null) {
      final Rectangle vertexBounds = selection.getLeadSelection().getBounds();
      return new Point((int) vertexBounds.getCenterX(), (int) vertexBounds.getCenterY());
    }

    return MouseInfo.getPointerInfo().getLocation();
  }

  void setCurrentEdgeRouter(EdgeRouter router)
  {
    // Package-private setter with no check. It is used without going through setEdgeRouters.
    this.currentEdgeRouter = router;
  }

  private void createDecorators()
  {
    // The overlay decorator wraps the action decorator, and the quickdraw decorator too when
    // quickdraw is configured, so they extend its overlay.
    ActionDecorator actionDecorator = new ActionDecorator(this, view);
    VertexOverlayDecorator overlayDecorator = new VertexOverlayDecorator(this, view);
    overlayDecorator.addExtendingDecorator(actionDecorator);

    if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
      quickDrawDecorator = new QuickDrawDecorator(this, view);
      quickDrawDecorator.setActionDecorator(actionDecorator);
      actionDecorator.setQuickDrawDecorator(quickDrawDecorator);
      overlayDecorator.addExtendingDecorator(quickDrawDecorator);
    }
    // The list order is the order in which presses, releases, moves and keys reach the decorators:
    // overlay, action, snap, quickdraw when present, translation, breakdown, info.
    decorators.clear();
    decorators.add(overlayDecorator);
    decorators.add(actionDecorator);
    decorators.add(new SnapDecorator(shell.getSnapManager()));
    if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
      decorators.add(quickDrawDecorator);
    }
    decorators.add(new TranslationDecorator(this));
    decorators.add(new BreakdownDecorator(this, view));
    decorators.add(new InfoDecorator(this));
    // Each decorator gets the icon factory, look-and-feels and rules the model holds right now.
    // The setters refresh them later.
    decorators.stream().map(decorator -> {
      decorator.setIconFactory(drawableIconFactory);
      return decorator;
    }).map(decorator -> {
      decorator.setLookAndFeels(model.getModelingLookAndFeels());
      return decorator;
    }).forEach(decorator -> decorator.setModelingRules(model.getModelingRules()));
    view.setViewDecorators(decorators);
  }

  private boolean isSymbolRestriction()
  {
    // Under a demo license, reaching the symbol limit blocks adding. Example: a limit of 100 with
    // 100 symbols stored is blocked. The message also cancels any prototype.
    if (features.isDemoLicense() && repository.findSymbolCount()
            >= features.getSymbolLimits()) {
      JOptionPane.showMessageDialog(shell.getShellFrame(),
              String.format(langBundle.getString("Demo_license_symbol.message"), features.
                      getSymbolLimits()),
              langBundle.getString("Demo_license_restriction.title"),
              JOptionPane.OK_OPTION
      );
      cancel();
      return true;
    }

    return false;
  }

  private boolean isModelRestriction()
  {
    // The same check against the model limit, without cancelling any prototype.
    if (features.isDemoLicense() && repository.findModelCount()
            >= features.getModelLimits()) {
      JOptionPane.showMessageDialog(shell.getShellFrame(),
              String.format(langBundle.getString("Demo_license_model.message"), features.
                      getModelLimits()),
              langBundle.getString("Demo_license_restriction.title"),
              JOptionPane.OK_OPTION
      );
      return true;
    }
    return false;
  }

  private void setSymbolPrototypeInView(Point p)
  {
    // Nothing changes while the bounds are locked by an open editor. Otherwise the prototype is
    // centred on p. Example: size 120x60 at (300,200) gives (240,170,120,60). A null p gives null
    // bounds, and the variant is still shown.
    if (!lockPrototypeBounds) {
      if (vertexPrototype != null) {
        final Dimension size = getSizeForVariant(vertexPrototype);
        vertexPrototypeBounds = p == null ? null : new Rectangle(
                (int) p.getX() - size.width / 2,
                (int) p.getY() - size.height / 2,
                size.width, size.height);
        view.setSymbolPrototype(vertexPrototype, vertexPrototypeBounds);
      }
    }
  }

  private void align(ModelingModel.AlignType type)
  {
    // Needs an editable model. When the model refuses the alignment for the non-frozen selection,
    // a fixed error message is shown.
    if (!isEditable()) {
      return;
    }
    if (model.canAlignVertices(selectionNonFrozen(), type)) {
      final UndoableEdit edit = model.alignVertices(selectionNonFrozen(), type);
      addEdit(edit);
    } else {
      view.showErrorMessage("Cannot align", "Resize not allowed for all symbols");
    }
  }


    /**
     * Returns the offset that moves the copied content so its bounding box centres on the mouse,
     * or on the centre of the visible rect. The offset is raised so no vertex lands left of or
     * above zero, then adjusted to the grid. Edges without control points are removed from the
     * given collection.
     */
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
        // Example: a vertex at (100,100,200,100) and a mouse at model (50,60) give an offset of
        // (-150,-90). The vertex would land at x -50, so x is raised by 50 to give (-100,-90).
        // That puts the vertex at (0,10).
        int offsetX = center.x - minX - (maxX - minX) / 2;
        int offsetY = center.y - minY - (maxY - minY) / 2;
        // Reset to zero so that only negative positions after the offset raise it.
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
        // Each paste mode has its own model check. A refusal shows the rule's message and changes
        // nothing.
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

    /**
     * Built from the selection model's future selection, with frozen vertices removed. Lead, label
     * mode, edges, control point and segment are kept. Each call returns a new object, not a live
     * view.
     */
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
        // The menu type is chosen from the current selection, and its actions are built for this
        // controller at the given point.
        final AbstractContextMenu menu = AbstractContextMenu.create(selection);
        view.showContextActions(menu.getTitle(), menu
                .createModelingActions(this, point), point);
    }

    private MTCompleteVertex selectVertexLabel(Point p) {
        MTCompleteVertex vertex = model.getVertex(p, true, selection().getVertices());
        // Selects the label only when the vertex is not frozen and its label is visible. The
        // selection then becomes that vertex alone, in label mode.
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
        // The edge is returned even when its router is invalid and nothing was selected.
        // mousePressed then still treats the press as an edge hit.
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
        // Always leaves label mode first, so a plain press turns label selection off.
        selectionModel.startMutation();
        selectionModel.setLabelSelection(false);
        MTCompleteEdge edge;
        edge = model.getEdge(p, true, selection().getEdges());
        Selection currentSelection = selectionModel.getCurrentSelection();
        boolean selectSingleEdge;
        if (currentSelection.isEmpty()) {
            selectSingleEdge = true;
        } else {
            // A press replaces the selection unless a multi-selection already holds this edge. A
            // secondary press on such a selection keeps it for the context menu.
            selectSingleEdge = !(currentSelection.isMultipleSelection())
                    || !currentSelection.getEdges().contains(edge);
        }
        if (edge != null) {
            boolean isPreviouslySelected = selection().getEdges().
                    contains(edge);
            // Shift with the first button toggles the edge in or out of the selection.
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
                // Without a usable segment the press is logged and null is returned, so the caller
                // treats it as a press with no edge.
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
                    selectionModel.endMutation();
                    return null;
                }
                selectionModel.setSegmentSelection(edge, segment);
                // Control points within 5 units of the press become the selected control point.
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
        // An unselected vertex replaces the selection, or is added to it when shift is held.
        // Shift-first-button on a selected vertex removes it, unless the press is on a resize
        // handle. The vertex under the point is returned in every case.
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
        // Selects only the visible vertices and edges, so items on hidden layers are left out.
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
        // A variant selected several times keeps the size of the last vertex visited.
        selection().getVertices().forEach((vertex)
                -> prototypeSizes.put(vertex
                        .getVariant(), vertex.getBounds().getSize()));
    }

    private void updateEdgePrototype(Point p, boolean autoSelect) {
        // The snapped target candidate comes first; otherwise the vertex under the point. A vertex
        // that cannot take an edge does not count.
        MTCompleteVertex clickedOnVertex = edgePrototype.getToVertexCandidate();
        if (clickedOnVertex == null) {
            clickedOnVertex = model.getVertex(p, false, Collections.EMPTY_LIST);
        }
        if (clickedOnVertex != null) {
            if (!model.canPlaceEdge(clickedOnVertex)) {
                clickedOnVertex = null;
            }
        }
        // A point is added only on a vertex or once a source exists, so the first click must hit a
        // vertex. When the prototype closes, the edge is created.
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
        // Adds one edge from the source to each target, with the type recommended for that pair.
        // The last choice is remembered per pair of types, and pairs with no recommendation are
        // skipped. All edges become one undo step.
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
        // Needs an editable model, a router, and at least two vertices.
        if (!isEditable() || currentEdgeRouter == null
                || betweenVertices.size() < 2) {
            return;
        }
        final Collection<UndoableEdit> batch = new ArrayList<>();
        List<MTCompleteVertex> sortedByDistanceFromSelection = new ArrayList<>(
                betweenVertices);
        final Collection<MTCompleteEdge> allEdges = model.getModelData().getEdges();
        // The vertices are chained in order of the distance of their top-left corner from the
        // rectangle origin, truncated to int. Example: B at (10,0), C at (0,20) and A at (30,40)
        // lie 10, 20 and 50 away, giving edges B→C and C→A.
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
            // A skipped pair still moves the chain forward, so the next edge starts from the later
            // vertex.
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
            // Only an existing edge in the same from-to direction blocks a new one.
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
            // Control points come from the router for the two outlines, not from any user input.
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

    /**
     * Finishes a closed prototype. With fewer than two points it does nothing. Otherwise it opens
     * the edge editor preset with the type last used between these symbol types. Confirm and hide
     * save; cancel drops the prototype.
     */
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
                    // After saving, keep-placing starts a new prototype for the next edge.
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
        // An editor with no candidate types ends placement. Automatic selection is used when asked
        // for or when exactly one type is recommended. When that is not possible, the popup opens
        // at the last point.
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
        // Adds the single prototype symbol through a bubble editor. The prototype bounds are
        // locked and the next release is ignored while the editor is open. A copy of the bounds is
        // used, so later mouse moves cannot change it.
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
                        // A symbol edit gets the automatic snap edges added in the same undo step,
                        // after the symbol.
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
                    // Unlocks the bounds when done. ignoreClick is left set, and the next press
                    // clears it. While still placing, the prototype jumps back to the mouse.
                    lockPrototypeBounds = false;
                    if (vertexPrototype != null) {
                        setSymbolPrototypeInView(UIUtil.getMousePosition(view
                                .getViewComponent()));
                    }
                }
            }

            @Override
            public void cancel() {
                // Cancelling the bubble clears both flags, then ends placement.
                lockPrototypeBounds = false;
                ignoreClick = false;
                DefaultModelingController.this.cancel();
            }
        }.show();
    }


	/**
	 * Creates the symbols in the background, then adds them on the event thread as one undo step.
	 * Titles are the base title plus a running number, trimmed. Example: "Task" gives "Task 1" and
	 * "Task 2", and an empty base gives "1" and "2".
	 */
	private void addSymbols(final SymbolVariant variant, final String baseTitle,
	        final List<Rectangle> toAdd) {
		shell.setBusy(true);
		@SuppressWarnings("serial")
		SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void> w =
		        new SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void>() {
			        @Override
			        protected Map<MTCompleteSymbol, Rectangle> doInBackground() throws
			                Exception {
				        Map<MTCompleteSymbol, Rectangle> symbols =
				                new HashMap<MTCompleteSymbol, Rectangle>();
				        int count = 1;
				        for (Rectangle bounds : toAdd) {
					        String title = (baseTitle + " " + (count++)).trim();
					        symbols.put(model.createSymbol(variant, title), bounds);
				        }
				        return symbols;
			        }

			        @Override
			        protected void done() {
				        try {
					        shell.setBusy(false);
					        // The map is a HashMap, so the symbols are added in hash order, not in
					        // rectangle order.
					        UndoableEdit[] batch = new UndoableEdit[get().size()];
					        int i = 0;
					        for (Map.Entry<MTCompleteSymbol, Rectangle> entry : get().entrySet()) {
						        batch[i++] =
						                model.addSymbol(entry.getKey(), true,
						                        entry.getValue(), null, null);
					        }

					        addAsCompoundNow(batch);

					        warnHiddenLayers(variant.getType());
				        } catch (InterruptedException | ExecutionException ex) {
					        throw new RuntimeException(ex);
				        }

			        }
		        };

		w.execute();

	}

	private void objectsMovedToLayerMessage(Collection<MTCompleteVertex> movedVertices,
	        Collection<MTCompleteVertex> frozenVertices, MTLayerType movedToLayer) {
		final StringBuilder movedMessage = new StringBuilder();
		// One moved vertex is named in the message; several are counted. Frozen vertices that
		// stayed behind are named or counted the same way.
		if (movedVertices.size() == 1) {
			movedMessage.append(String.format(
			        langBundle.getString("DefaultModelingController.singleObjectMovedLayerMessage"),
			        movedVertices.iterator().next().getTitle(), movedToLayer.getTitle()));
		} else {
			movedMessage.append(String.format(
			        langBundle.getString("DefaultModelingController.multipleObjectsMovedLayerMessage"),
			        movedVertices.size(), movedToLayer.getTitle()));
		}
		if (!frozenVertices.isEmpty()) {
			movedMessage.append(" ");
			if (frozenVertices.size() == 1) {
				movedMessage.append(String.format(
				        langBundle.getString("DefaultModelingController.singleFrozenObjectNotMovedWarning"),
				        frozenVertices.iterator().next().getTitle()));
			} else {
				movedMessage.append(String.format(
				        langBundle.getString("DefaultModelingController.multipleFrozenObjectsNotMovedWarning"),
				        frozenVertices.size()));
			}
		}
		ShellNotificationHTML snh =
		        ShellNotificationHTML.create().paragraph(movedMessage.toString());
		shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
		        langBundle.getString("DefaultModelingController.movedLayerTitle"), snh, false,
		        8000L));
	}

	private void warnHiddenLayers(SymbolType symbolType)
	        throws IllegalStateException, HeadlessException {
		// Takes any hidden layer type that contains the symbol type and makes it visible. The
		// notification's link hides that layer again.
		Optional<MTLayerType> hiddenLayer =
		        getModel().getHiddenLayerTypes()
		                .stream()
		                .filter(layerType -> layerType.getSymbolTypes().contains(symbolType))
		                .findAny();
		if (hiddenLayer.isPresent()) {
			Collection<MTLayerType> visible = model.getVisibleLayerTypes();
			// The collection returned by the model is changed in place, then set back on the
			// model.
			visible.add(hiddenLayer.get());
			model.setVisibleLayerTypes(visible);

			final String msg =
			        String.format(
			                langBundle.getString("DefaultModelingController.hiddenLayerMessage"),
			                hiddenLayer.get().getTitle());
			ShellNotificationHTML snh =
			        ShellNotificationHTML
			                .create()
			                .paragraph(msg)
			                .link(langBundle.getString("DefaultModelingController.hiddenLayerLink"),
			                        0, id -> {
				                        Collection<MTLayerType> visible2 =
				                                model.getVisibleLayerTypes();
				                        visible2.remove(hiddenLayer.get());
				                        model.setVisibleLayerTypes(visible2);
			                        });
			shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
			        langBundle.getString("DefaultModelingController.hiddenLayerTitle"), snh,
			        false, 8000L));
		}
	}

	private void registerListeners() {
		view.getViewComponent().addKeyListener(this);
		view.getViewComponent().addMouseListener(this);
		view.getViewComponent().addMouseMotionListener(this);
		view.getViewComponent().addMouseWheelListener(this);

		// A newly loaded model empties the undo history, rebuilds the toolbar and clears the
		// selection. Type changes only rebuild the toolbar.
		model.addModelingModelListener(new ModelingModelAdapter() {

			@Override
			public void modelLoaded(ModelingModelEvent evt) {
				discardEdits();
				rebuildToolBar();
				selectionModel.clearSelection();
			}

			@Override
			public void symbolTypesChanged(ModelingModelEvent evt) {
				rebuildToolBar();
			}

			@Override
			public void edgeTypesChanged(ModelingModelEvent evt) {
				rebuildToolBar();
			}

			@Override
			public void modelChanged(ModelingModelEvent evt) {
				// Events with ID 8 carry a selection that replaces the current one.
				if (evt.getID() == 8) {
					Selection sel = evt.getSelection();
					selectionModel.startMutation();
					selectionModel.clearSelection();
					selectionModel.addToSelection(sel.getVertices(), sel.getEdges());
					selectionModel.endMutation();
				}

				// After every model change, on a later turn of the event thread, items that are no
				// longer visible are removed from the selection.
				SwingUtilities.invokeLater(() -> {
					Selection sel = getSelectionModel().getCurrentSelection();
					sel.getVertices()
					        .stream()
					        .filter(
					                v -> !getModel().getVisibleVertices()
					                        .contains(v))
					        .forEach(v -> getSelectionModel().removeFromSelection(v));
					sel.getEdges()
					        .stream()
					        .filter(
					                e -> !getModel().getVisibleEdges()
					                        .contains(e))
					        .forEach(e -> getSelectionModel().removeFromSelection(e));
				});
			}
		});
	}

	private boolean isMacOS() {
		String os = System.getProperty("os.name");
		// Judged by the os.name prefix, case-insensitive.
		return os.toLowerCase()
		        .startsWith("mac os x")
		        || os.toLowerCase()
		                .startsWith("darwin");
	}

	private boolean isCtrlDown(MouseEvent evt) {
		if (isMacOS()) {
			// On the Mac, Meta counts as Ctrl except on a button 3 press.
			return evt.isMetaDown() && evt.getButton() != MouseEvent.BUTTON3;
		}
		return evt.isControlDown();
	}

	private static boolean isShiftDown(InputEvent evt) {
		return evt.isShiftDown();
	}

	private boolean isOverridden(KeyboardShortcut ks) {
		// True when any provider lists this shortcut's enum name among the overridden shortcuts
		// for the current model.
		return actionProviders.stream().anyMatch(ap -> {
			Collection<String> ids = ap.getOverriddenShortcuts(model.getModelData());
			return ids != null && ids.contains(ks.name());
		});
	}

	private void labelEdit(MTCompleteVertex vertex) {
		MTCompleteSymbol symbol = vertex.getSymbol();
		// Symbols of type TEXT open the description page of the property editor, and only when the
		// user can read them. Other symbols get the rename bubble only when the user can write
		// them.
		if (symbol.getTypeID()
		        .equals("TEXT")) {
			// normal description text labels
			ExtensionFramework.getStore()
			        .getCurrentUser();
			if (!symbol.canUserRead()) {
				return;
			}
			shell.edit(vertex.getSymbol(), 0, 0, "description");
		} else if (symbol.canUserWrite()) {
			selectionModel.startMutation();
			selectionModel.clearSelection();
			selectionModel.addToSelection(vertex);
			selectionModel.endMutation();
			boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();
			boolean checkForOccurrencesInOtherModels = ExistInOtherModelsWarningDialog
			        .isLookForOccurrencesInOtherModels();
			new SymbolBubbleEditorForRename(vertex, checkForDuplicates,
			        checkForOccurrencesInOtherModels, view) {
				// Mirrors the edge label edit: a first title is copied to empty languages, and
				// translation flags are set by language. Font and colour changes join the same
				// undo step.
				@Override
				protected void onChange(String text, Font font, Color fontColor, boolean colorEdited) {
					List<MTCompleteVertex> vertices = Arrays.asList(vertex);
					List<UndoableEdit> edits = new ArrayList<>();
					final boolean emptyTitle = vertex.getSymbol()
					        .getRawTitle()
					        .isEmpty();
					final boolean newText = !text.equals(vertex.getSymbol()
					        .getRawTitle());
					if (newText) {
						edits.add(model.setVertexTitle(vertex, text));
						if (model.getLanguage()
						        .isDefaultLanguage()) {
							for (MTLanguage language : model.getLanguages()) {
								if (!language.equals(model.getLanguage())) {

									// copy a first title to other languages that have none yet
									if (emptyTitle
									        && vertex.getSymbol()
									                .getRawTitle(language)
									                .isEmpty()) {
										edits.add(model.setVertexTitle(vertex, language, text));
									}
									edits.add(model.setVerticesTranslated(vertices, language,
									        false));
								}
							}
						} else {
							// mark as translated for the current non default language
							if (!vertex.getSymbol()
							        .isTranslated()) {
								edits.add(model.setVerticesTranslated(vertices, model
								        .getLanguage(), true));
							}
						}
					}
					if (font != null) {
						edits.add(model.setVertexLabelFont(vertices, font));
					}
					if (colorEdited) {
						edits.add(model.setVertexLabelColor(vertices, fontColor));
					}
					if (!edits.isEmpty()) {
						addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
					}
				}

				@Override
				protected void onReplace(long replaceWithId, Font font, Color fontColor,
				        boolean colorEdited) {
					// Loads the replacement symbol in the background. When the model accepts it,
					// the swap and any font or colour change become one undo step.
					shell.setBusy(true);
					@SuppressWarnings("serial")
					SwingWorker<MTCompleteSymbol, Void> w =
					        new SwingWorker<MTCompleteSymbol, Void>() {
						        @Override
						        protected MTCompleteSymbol doInBackground() throws Exception {
							        return model.loadSymbol(replaceWithId);
						        }

						        @Override
						        protected void done() {
							        try {
								        MTCompleteSymbol symbol = get();
								        if (symbol == null) {
									        return;
								        }
								        ModelingRules.Result r = model.canAddSymbol(symbol);
								        if (r.isOk()) {
									        List<MTCompleteVertex> vertices = Arrays.asList(vertex);
									        List<UndoableEdit> edits = new ArrayList<>();
									        edits.add(model.replaceSymbol(vertex, symbol));
									        if (font != null) {
										        edits.add(model.setVertexLabelFont(vertices, font));
									        }
									        if (colorEdited) {
										        edits.add(model.setVertexLabelColor(vertices,
										                fontColor));
									        }
									        addAsCompoundNow(edits
									                .toArray(new UndoableEdit[0]));
								        } else {
									        shell.setBusy(false);
									        view.showErrorMessage(
									                langBundle.getString("defaultmodelingcontroller.add.error.title"),
									                r.getFailMessage());
								        }
							        } catch (InterruptedException | ExecutionException ex) {
								        throw new RuntimeException(ex);
							        } finally {
								        shell.setBusy(false);
							        }
						        }
					        };
					w.execute();
				}

				@Override
				protected void onCancel() {
				}
			}.showPopup();
		}
	}

	/**
	 * Empty when MouseInfo has no pointer information or no location.
	 */
	private Optional<Point> getScreenMousePosition() {
		final PointerInfo info = MouseInfo.getPointerInfo();
		if (info == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(info.getLocation());
	}

	/**
	 * Collects edits across calls until recordCompounded ends it and records it as one undo step.
	 * It is null between uses.
	 */
	private CompoundEdit compoundLater = null;

	private void addAsCompoundLater(UndoableEdit... edits) {
		if (compoundLater == null) {
			compoundLater = new CompoundEdit();
		}
		for (UndoableEdit edit : edits) {
			compoundLater.addEdit(edit);
		}
	}

	private void recordCompounded() {
		if (compoundLater != null) {
			compoundLater.end();
			addEdit(compoundLater);
			compoundLater = null;
		}
	}

	private void addAsCompoundNow(UndoableEdit... edits) {
		// Ends the compound at once, so undoing it reverts the parts in reverse order.
		final CompoundEdit allEdit = new CompoundEdit();
		for (UndoableEdit edit : edits) {
			allEdit.addEdit(edit);
		}
		allEdit.end();
		addEdit(allEdit);
	}

	private void addEdit(UndoableEdit edit) {
		// UndoManager.addEdit also drops any edits that could still be redone.
		undoManager.addEdit(edit);
		fireUndoableStateChanged();
	}

	private void discardEdits() {
		undoManager.discardAllEdits();
		fireUndoableStateChanged();
	}

	private void fireUndoableStateChanged() {
		for (UndoableStateListener l : listeners.getListeners(UndoableStateListener.class)) {
			l.undoableStateChanged();
		}
	}

	/**
	 * Opens the breakdown model of the single selected symbol or edge, or lists the
	 * breakdown models in a popup when there are several.
	 */
	private void followBreakdown() {
		// Needs exactly one selected vertex or edge. The current model is left out of the list.
		// For an edge, the location is the midpoint of its first two control points.
		Selection selection = selectionModel.getCurrentSelection();
		if (selection.isSingleVertexSelection()) {
			MTCompleteVertex vertex = selection.getVertices()
			        .iterator()
			        .next();
			Point location =
			        new Point((int) vertex.getBounds()
			                .getCenterX(), (int) vertex.getBounds()
			                .getCenterY());
			new BreakdownWorker(
			        () -> vertex.getSymbol()
			                .findBreakdownHeaders()
			                .stream()
			                .filter(
			                        m -> !m.equals(getModel().getModelData()))
			                .collect(Collectors.toList()), view.getViewComponent(), location)
			        .execute();
		} else if (selection.isSingleEdgeSelection()) {
			MTCompleteEdge edge = selection.getEdges()
			        .iterator()
			        .next();

			Point p1 = edge.getPath()
			        .getControlPoints()
			        .get(0);
			Point p2 = edge.getPath()
			        .getControlPoints()
			        .get(1);
			Point location = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

			new BreakdownWorker(
			        () -> edge.findBreakdownHeaders()
			                .stream()
			                .filter(
			                        m -> !m.equals(getModel().getModelData()))
			                .collect(Collectors.toList()), view.getViewComponent(), location)
			        .execute();
		}

	}

	private void switchType() {
		// With vertices selected, their symbol type is switched. With only edges selected, the
		// edge editor opens without focusing the title.
		if (!isEditable()) {
			return;
		}
		if (selection().getVertices()
		        .isEmpty()) {
			if (!selection().getEdges()
			        .isEmpty()) {
				editEdges(selection().getEdges(), null, false);
			}
		} else {
			switchSymbolType();
		}
	}

	private boolean selectionHasValidRouters() {
		// True when every selected edge, and every edge touching a selected vertex, has a valid
		// router. An empty selection gives true.
		Set<MTCompleteEdge> affectedEdges = new HashSet<>();
		selection().getVertices()
		        .stream()
		        .map(v -> {
			        affectedEdges.addAll(v.getOutEdges());
			        return v;
		        })
		        .forEach(v -> affectedEdges.addAll(v.getInEdges()));

		affectedEdges.addAll(selection().getEdges());
		return affectedEdges.stream()
		        .noneMatch(edge -> !edge.getPath()
		                .hasValidRouter());
	}

	private void cancel() {
		// Ends both kinds of placement. cancelPrototype keeps the following release from opening a
		// context menu.
		cancelPrototype = true;
		vertexPrototype = null;
		edgePrototype = null;
		view.setSymbolPrototype(null, null);
		view.setEdgePrototype(null);
	}

	/**
	 * Starts at construction time, so notices are suppressed during the first second.
	 */
	private long lastEditableNotification = System.currentTimeMillis();

	private void showNotEditableNotification() {
		final long time = System.currentTimeMillis();
		// At most one notice per second, however often it is triggered.
		if (time - lastEditableNotification < 1000) {
			return;
		}
		lastEditableNotification = time;

		MTEditState state = model.getEditState();
		// With write permission the notice explains the lock and links to the workflow. Without
		// it, a plain message is shown.
		if (state.hasWritePermission()) {
			final String title;
			final String message;
			if (state.isRevisionLocked()) {
				title = langBundle.getString("DefaultModelingController.notifyLocked1");
				message = langBundle.getString("DefaultModelingController.notifyLocked2");
			} else {
				title = langBundle.getString("DefaultModelingController.notifyLocked3");
				message = langBundle.getString("DefaultModelingController.notifyLocked4");
			}
			shell.addNotification(ShellNotification
			        .newShellNotification(ShellNotification.Category.INFO, title,
			                ShellNotificationHTML.create()
			                        .link(message, 73547, id -> toolBarActions.showWorkflow()),
			                false, 16000L).withId("DefaultModelingController.lockedModel"));
		} else {
			final String title = langBundle.getString("DefaultModelingController.notifyLocked5");
			final String message = langBundle.getString("DefaultModelingController.notifyLocked6");
			shell.addNotification(ShellNotification.newShellNotification(
			        ShellNotification.Category.INFO, title, message, false, 16000L));
		}
	}

	/**
	 * Runs the supplier in the background. One model opens directly, several open a popup at the
	 * location, and none does nothing. Errors, including IllegalStateException, go to
	 * ExceptionHandler.
	 */
	private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
		private final Supplier<List<MTModelHeader>> supplier;
		private final Component invoker;
		private final Point location;

		public BreakdownWorker(Supplier<List<MTModelHeader>> supplier,
		        Component invoker, Point location) {
			this.supplier = supplier;
			this.invoker = invoker;
			this.location = location;
		}

		@Override
		protected List<MTModelHeader> doInBackground() throws Exception {
			return supplier.get();
		}

		@Override
		protected void done() {
			try {
				List<MTModelHeader> models = get();
				if (models.size() == 1) {
					shell.open(models.get(0));
				} else if (!models.isEmpty()) {
					final BreakdownsPopup popup = new BreakdownsPopup(shell, models);
					view.showPopup(popup, location);
				}
			} catch (InterruptedException | ExecutionException | IllegalStateException ex) {
				ExceptionHandler.show(ex);
			}
		}
	}
}
