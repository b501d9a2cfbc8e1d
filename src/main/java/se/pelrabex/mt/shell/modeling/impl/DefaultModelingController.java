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
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;

public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener,
        MouseWheelListener, KeyListener {
    private static final int RELATION_THRESHOLD = 35;
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ShellImpl shell;
    private final UndoManager undoManager;
    private final EventListenerList listeners = new EventListenerList();

    private final DefaultModelingModel model;
    private final BreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;

    private final ModelingClipboardHandler clipboardHandler;
    private final ToolbarActions toolBarActions;

    private final Point movementOffset = new Point(0, 0);
    private Point mousePressedAt;
    private boolean useSelectionRectangle;

    // symbol stuff
    private SymbolVariant vertexPrototype;
    private Rectangle vertexPrototypeBounds;
    private boolean lockPrototypeBounds;
    private boolean ignoreClick = false;

    private DefaultEdgePrototype edgePrototype;

    private boolean moveStarted = false;
    private boolean resizeStarted = false;
    private ModelingModel.Direction resizeDirection;

    private DrawableIconFactory drawableIconFactory;
    private WidgetFactory widgets;

    private final MTRepository repository;

    private Timer keyMoveTimer;
    private Timer mouseMoveTimer;
    private Point mouseMoveDirection;

    private EdgeRouter currentEdgeRouter;

    private final Set<EdgeRouter> routers;

    private boolean cancelPrototype;
    private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<>();

    private boolean panMode = false;
    private Point scrollValueAtMousePressed;
    private Point mouseScreenPositionAtMousePressed;
    private final Map<Map.Entry, EdgeType> previousEdgeTypes = new HashMap<>();

    private final List<ViewDecorator> decorators = new ArrayList<>();
    private QuickDrawDecorator quickDrawDecorator;
    private List<ModelingActionProvider> actionProviders = new ArrayList<>();
    private final List<ModelingActionGroup> externalActions;
    private final Features features = ExtensionFramework.getService(Features.class);
    private final ViewDecoratorFilter decoratorFilter;
    private final boolean canEditApproved;

    private List<DrawableFactory> drawableFactories = Collections.emptyList();

    private static final class ZoomSteps {

        private final List<Integer> steps = Arrays.asList(
                10, 25, 33, 50, 67, 75, 90, 100, 110, 125, 150, 175, 200, 250, 300, 400, 500, 800, 1600, 3200);
        // a position ending in .5 lies between two steps
        private float pos = -1;

        public void moveTo(int closest) {
            // find position
            int i = 0;
            while (i < steps.size() && steps.get(i) < closest)
                i++;
            pos = i;
            if (steps.get(i) != closest)
                pos -= 0.5;
        }

        public int next() {
            if (hasNext()) {
                pos = (float) Math.floor(pos + 1);
                return steps.get(Math.round(pos));
            } else
                throw new IllegalStateException();
        }

        public int previous() {
            if (hasPrevious()) {
                pos = (float) Math.ceil(pos - 1);
                return steps.get(Math.round(pos));
            } else
                throw new IllegalStateException();
        }

        public boolean hasNext() {
            return (pos + 1) < steps.size();
        }

        public boolean hasPrevious() {
            return pos > 0;
        }
    }

    private final ZoomSteps zoomState = new ZoomSteps();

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
        view.setViewDecoratorFilter(this.decoratorFilter);

        this.clipboardHandler = clipboardHandler;
        this.toolBarActions = new ToolbarActions(
                this, features, view, shell, drawableIconFactory);

        this.canEditApproved = ExtensionFramework.getService(RepositoryConfiguration.class)
                .isEditLockedRevisionsEnabled()
                && ExtensionFramework.getStore().getCurrentUser()
                        .hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);

        createDecorators();

        externalActions = Arrays.asList(actions);
        registerListeners();
        zoomState.moveTo(view.getScale());
        SwingUtilities.invokeLater(selectionModel::setEmptySelection);
    }

    public boolean isQuickDrawEnabled() {
        return isEditable() && quickDrawDecorator != null
                && decoratorFilter.isEnabled(quickDrawDecorator);
    }

    public void setQuickDrawEnabled(boolean enabled) {
        if (isEditable() && quickDrawDecorator != null)
            decoratorFilter.setEnabled(quickDrawDecorator, enabled);
    }

    public ViewDecoratorFilter getDecoratorFilter() {
        return decoratorFilter;
    }

    public boolean isHovering(MTCompleteVertex vertex) {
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
        decorators.stream().forEach(decorator -> {
            decorator.setIconFactory(factory);
        });
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        this.actionProviders = actionProviders;
    }

    public void rebuildToolBar() {
        toolBarActions.dispose();
        view.setToolbarActions(toolBarActions.createActions(
                model.getSymbolTypes(), model.getEdgeTypes(), routers, externalActions));
    }

    public void setEdgeRouters(List<EdgeRouter> routers) {
        if (edgePrototype != null) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }
        this.routers.clear();
        this.routers.addAll(routers);
        rebuildToolBar();

        if (currentEdgeRouter != null) {
            for (EdgeRouter router : routers) {
                if (router.getID().equals(currentEdgeRouter.getID())) {
                    currentEdgeRouter = router;
                    return;
                }
            }
        }
        currentEdgeRouter = routers
                .stream()
                .filter(r -> "se.pelrabex.mt.router.def.router".equals(r.getID()))
                .findAny()
                .orElse(null);
    }

    public Set<EdgeRouter> getEdgeRouters() {
        return routers;
    }

    public List<ViewDecorator> getDecorators() {
        return Collections.unmodifiableList(decorators);
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        List<DrawableFactory> safe = factories == null
                ? Collections.emptyList()
                : List.copyOf(factories);
        model.setDrawableFactories(safe);
        view.setDrawableFactories(safe);
        this.drawableFactories = safe;
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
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
        modelListeners.stream()
                .filter(listener -> listener.supportsModel(getModel().getModelType()))
                .forEach(listener -> {
                    list.add(listener);
                });
        model.setModelListeners(list);
    }

    public void setModelingRules(List<ModelingRules> rules) {
        List<ModelingRules> list = new ArrayList<>();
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

    @Override
    public void mouseEntered(MouseEvent e) {
        view.getViewComponent().repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }
        view.getViewComponent().repaint();
    }

    private void initAsPressed(Point mousePressedAt) {
        cancelPrototype = false;
        this.mousePressedAt = view.getModelPoint(mousePressedAt);
        mouseScreenPositionAtMousePressed = getScreenMousePosition().orElse(new Point(0, 0));
        scrollValueAtMousePressed = view.getScrollValue();
        useSelectionRectangle = false;
    }

}
