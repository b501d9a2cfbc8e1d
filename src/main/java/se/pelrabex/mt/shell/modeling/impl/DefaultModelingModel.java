/*
 * Wraps one open model for the editor. It answers queries about the model's content, such as
 * vertices, edges, layers and hit tests, and decides which symbol and edge types are allowed by
 * combining the plug-in modeling rules with the repository configuration. Each change is made on
 * the store objects, saved at once, and returned as an UndoableEdit whose undo and redo replay
 * stored old and new values. Most single changes go through change(), and bounds() adds edge
 * endpoint repair on top of it. Moves and resizes keep state: startMove or startResize records the
 * starting geometry, move or resize may then run many times, and finishMove, finishResize,
 * cancelMove or cancelResize must close the sequence.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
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
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ChangeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;

/**
 * The modeling model of one open model: it reads the model's content, checks changes against the modeling
 * rules and the repository configuration, makes them in the store and hands back undoable edits.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {

    /**
     * Used only by the default error handler to log refused or failed saves.
     */
    private static final Logger LOG = Logger.getLogger(DefaultModelingModel.class.getName());
    /**
     * Supplies the refusal messages returned in ModelingRules.Result, looked up by keys such as
     * "DefaultModelingModel.symbolNotAllowed".
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** The provider under which the look of vertices and edges is kept; the drawables read it. */
    public static final String LOOK_PROVIDER = "se.pelrabex.drawables";

    /**
     * A point within this distance of any segment of an edge's control-point path counts as a hit
     * on that edge in findSegment.
     */
    private static final int HIT_DISTANCE = 5;
    /**
     * Smallest width or height a resize may produce: canResize refuses below it, and resize clamps
     * grid-snapped sizes to it.
     */
    private static final int MIN_SIZE = 10;
    /** How far outside a selected vertex a click still hits it (on its resize handles), in model units. */
    private static final int HANDLE_TOLERANCE = 4;

    /**
     * May be null; getLanguage, getLanguages and dispose check for that before using it.
     */
    private final MTStore store;
    /**
     * Not final because reload replaces it with the freshly loaded model.
     */
    private MTCompleteModel data;
    /**
     * When null, getSnap always returns empty, so no snapping happens during moves.
     */
    private final ShellImpl shell;
    /**
     * Holds every ModelingModelListener; all fire methods iterate over a snapshot array taken from
     * it.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Built from the model in the constructor and released in both dispose and releaseLock.
     */
    private final LockState lockState;

    /**
     * Supplies the symbol and edge types only when the model type has no family.
     */
    private List<ModelExtension> extensions;
    /**
     * This and the next three lists never hold null: their setters replace null with an empty
     * list, so loops over them need no null check.
     */
    private List<DrawableFactory> drawableFactories = List.of();
    private List<ModelingLookAndFeel> lookAndFeels = List.of();
    private List<ModelingRules> modelingRules = List.of();
    private List<ModelListener> modelListeners = List.of();

    /**
     * Layer types whose layers are drawn. Background layers and layers without a type are drawn
     * regardless of this set.
     */
    private final Set<MTLayerType> visibleLayerTypes = new LinkedHashSet<>();
    /**
     * Kept in memory only; getLayerTypeOpacity falls back to 1 for types missing here.
     */
    private final Map<MTLayerType, Float> layerOpacity = new HashMap<>();

    /**
     * Receives every failed save from saveVertex, saveEdge and saveModel, so store failures are
     * reported rather than thrown; it can be swapped through setDefaultErrorHandler.
     */
    private MTRemoteChangeHandler errorHandler;

    // state of a move or resize in progress
    private final Map<MTCompleteVertex, Rectangle> startBounds = new LinkedHashMap<>();
    /**
     * Copies of the control points, taken at start, of every edge that touches a moving vertex or
     * is itself selected. Each move call recomputes from these copies, so repeated calls do not
     * add up offsets.
     */
    private final Map<MTCompleteEdge, List<Point>> startPoints = new LinkedHashMap<>();
    /**
     * Selected edges that are shifted as a whole even when neither of their ends moves.
     */
    private final Set<MTCompleteEdge> movedEdges = new HashSet<>();
    /**
     * Label bounds of the edges in startPoints at the start, so whole-moved labels are placed from
     * the start position each time.
     */
    private final Map<MTCompleteEdge, Rectangle> startLabels = new LinkedHashMap<>();
    /**
     * Set by startResize and read by every later resize call of the same sequence.
     */
    private Direction resizeDirection;
    private boolean resizeProportional;
    /**
     * These two flags are fixed for one move sequence by startMove; startResize always passes snap
     * as false.
     */
    private boolean useGrid;
    private boolean useSnap;
    /**
     * Rebuilt on every move or resize call so it always reflects the latest positions; finishMove
     * hands it out, and it is null between sequences.
     */
    private UndoableEdit pendingEdit;

    /**
     * @param store the store of the open repository
     * @param model the model with its content
     * @param extensions the model extensions whose types the model may use
     * @param shell the shell, or null when there is no window
     */
    public DefaultModelingModel(MTStore store, MTCompleteModel model, List<ModelExtension> extensions,
            ShellImpl shell) {
        // store may be null here, which leaves the model without languages.
        this.store = store;
        this.data = model;
        this.extensions = extensions == null ? List.of() : extensions;
        this.shell = shell;
        // The lock state belongs to this model object; dispose and releaseLock release it.
        this.lockState = new LockState(model);
        // Every layer type present in the model starts visible.
        this.visibleLayerTypes.addAll(getLayerTypes());
        // The default handler only logs; nothing is rolled back when a save fails.
        this.errorHandler = new MTRemoteChangeHandler() {
            @Override
            public void remoteChangeException(MTRemoteChangeException ex) {
                LOG.log(Level.WARNING, "Change refused by the store", ex);
            }

            @Override
            public void unknownError(Exception ex) {
                LOG.log(Level.SEVERE, "Change failed", ex);
            }
        };
        // the page attaches its listeners (sidebars, object info) once its view is built; then it is loaded
        SwingUtilities.invokeLater(() -> {
            // The queued task fires only to listeners registered by the time it runs on the event
            // thread; a listener added later never gets this first modelLoaded.
            ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.MODEL_DATA_CHANGED);
            for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
                l.modelLoaded(evt);
            }
        });
    }

    // ---------------------------------------------------------------- plug-ins and settings

    /** Sets the model extensions and tells the listeners that the types may have changed. */
    public void setModelExtensions(List<ModelExtension> extensions) {
        // A new extension list can change the symbol and edge types of family-less model types,
        // hence the types-changed event.
        this.extensions = extensions == null ? List.of() : extensions;
        fireTypesChanged();
    }

    /** Sets the factories of the drawables. */
    public void setDrawableFactories(List<DrawableFactory> factories) {
        // Unlike extensions and rules, new factories fire no event.
        this.drawableFactories = factories == null ? List.of() : factories;
    }

    /** Returns the factories of the drawables. */
    public List<DrawableFactory> getDrawableFactories() {
        return drawableFactories;
    }

    /** Sets the modeling look and feels. */
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        this.lookAndFeels = lafs == null ? List.of() : lafs;
    }

    /** Returns the modeling look and feels. */
    public List<ModelingLookAndFeel> getModelingLookAndFeels() {
        return lookAndFeels;
    }

    /** Sets the modeling rules and tells the listeners that the allowed types may have changed. */
    public void setModelingRules(List<ModelingRules> rules) {
        // Rules decide which types are allowed, so listeners are told to re-read the type lists.
        this.modelingRules = rules == null ? List.of() : rules;
        fireTypesChanged();
    }

    /** Returns the modeling rules that apply to the model's type. */
    public List<ModelingRules> getModelingRules() {
        ModelType type = getModelType();
        // Recomputed on every call against the current model type, so a rule list set earlier
        // still filters correctly after a reload.
        return modelingRules.stream().filter(r -> r.applyTo(type)).collect(Collectors.toList());
    }

    /** Sets the plug-ins that listen to the model. */
    public void setModelListeners(List<ModelListener> modelListeners) {
        this.modelListeners = modelListeners == null ? List.of() : modelListeners;
    }

    /** Returns the plug-ins that listen to the model. */
    public List<ModelListener> getModelListeners() {
        return modelListeners;
    }

    /**
     * Returns the configuration of the open repository, or null when none is published.
     */
    protected RepositoryConfiguration getRepositoryConfiguration() {
        // Callers must handle null, which they get whenever the extension framework has not
        // started.
        return ExtensionFramework.isStarted() ? ExtensionFramework.getService(RepositoryConfiguration.class) : null;
    }

    /** Returns the licence's features, or null when none is published. */
    protected Features getFeatures() {
        return ExtensionFramework.isStarted() ? ExtensionFramework.getService(Features.class) : null;
    }

    /** Returns the default label font of the repository. */
    public Font getDefaultFont() {
        // A font from the RepositoryConfigurationDudemeister instance comes first; then the
        // repository configuration's label font name and size; else Dialog, plain, 12.
        RepositoryConfigurationDudemeister conf = RepositoryConfigurationDudemeister.instance();
        if (conf != null) {
            return conf.getDefaultFont();
        }
        RepositoryConfiguration rc = getRepositoryConfiguration();
        return rc == null ? new Font(Font.DIALOG, Font.PLAIN, 12)
                : new Font(rc.getDefaultLabelFontName(), Font.PLAIN, rc.getDefaultLabelFontSize());
    }

    /** Returns the default label colour. */
    public Color getDefaultFontColor() {
        // Fixed colour; no configuration is consulted.
        return Color.BLACK;
    }

    @Override
    public MTRemoteChangeHandler getDefaultErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setDefaultErrorHandler(MTRemoteChangeHandler remoteChangeHandler) {
        this.errorHandler = remoteChangeHandler;
    }

    @Override
    public void dispose() {
        // The lock is released first, then language events from the store are detached, then every
        // listener is removed.
        lockState.releaseLock();
        if (store != null) {
            store.removeLanguageListener(this);
        }
        // getListeners returns a fresh array, so removing entries from the list while looping over
        // that array does not disturb the loop.
        for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
            listeners.remove(ModelingModelListener.class, l);
        }
    }

    // ---------------------------------------------------------------- languages

    @Override
    public MTLanguage getLanguage() {
        // Null when there is no store; callers such as createEdge check for a null language.
        return store == null ? null : store.getCurrentLanguage();
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        // An empty list without a store, so loops that set titles per language do nothing.
        return store == null ? List.of() : store.getCurrentLanguages();
    }

    @Override
    public void languageAdded(MTLanguage language) {
        // All four language callbacks send the same languageChanged notification, whatever
        // changed.
        fireLanguageChanged();
    }

    @Override
    public void languageEdited(MTLanguage language) {
        fireLanguageChanged();
    }

    @Override
    public void languageRemoved(MTLanguage language) {
        fireLanguageChanged();
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        fireLanguageChanged();
    }

    // ---------------------------------------------------------------- model and types

    @Override
    public ModelType getModelType() {
        // May be null; the type list methods return empty lists or skip configuration checks in
        // that case.
        return data.getType();
    }

    @Override
    public MTCompleteModel getModelData() {
        return data;
    }

    @Override
    public LockState getLockState() {
        return lockState;
    }

    @Override
    public MTEditState getEditState() {
        return data.getEditState();
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        // Candidates come from familySymbolTypes, and each is kept only when acceptSymbolType
        // finds no rule or configuration against it.
        ModelType type = getModelType();
        List<SymbolType> result = new ArrayList<>();
        for (SymbolType st : familySymbolTypes()) {
            if (acceptSymbolType(st).isOk()) {
                result.add(st);
            }
        }
        // Without a model type the answer is empty; familySymbolTypes already returns nothing
        // then.
        return type == null ? List.of() : result;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        // Each edge type of the family, or of the extensions, is kept only when acceptEdgeType
        // accepts it.
        List<EdgeType> result = new ArrayList<>();
        for (EdgeType et : familyEdgeTypes()) {
            if (acceptEdgeType(et).isOk()) {
                result.add(et);
            }
        }
        return result;
    }

    /**
     * The model type's family decides the candidates; without a family, the symbol types of all
     * extensions are concatenated, so a type listed by two extensions appears twice.
     */
    private List<SymbolType> familySymbolTypes() {
        ModelType type = getModelType();
        if (type == null) {
            return List.of();
        }
        if (type.getFamily() != null) {
            return type.getFamily().getSymbolTypes();
        }
        return extensions.stream().flatMap(e -> e.getSymbolTypes().stream()).collect(Collectors.toList());
    }

    /**
     * Unlike the symbol version, a missing model type still falls back to the extensions' edge
     * types.
     */
    private List<EdgeType> familyEdgeTypes() {
        ModelType type = getModelType();
        if (type != null && type.getFamily() != null) {
            return type.getFamily().getEdgeTypes();
        }
        return extensions.stream().flatMap(e -> e.getEdgeTypes().stream()).collect(Collectors.toList());
    }

    /**
     * The first rule that refuses wins and its result is returned unchanged; only when all rules
     * accept is the repository configuration asked.
     */
    private ModelingRules.Result acceptSymbolType(SymbolType symbolType) {
        for (ModelingRules r : getModelingRules()) {
            ModelingRules.Result result = r.acceptSymbol(getModelType(), symbolType);
            if (!result.isOk()) {
                return result;
            }
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        if (conf != null && getModelType() != null) {
            // Availability is configured per model type ID; a null or empty set means no
            // restriction. Example: available {A, B} and a symbol type C gives a failure naming C
            // and the model type.
            Set<String> available = conf.getAvailableSymbolTypes(getModelType().getID());
            if (available != null && !available.isEmpty() && !available.contains(symbolType.getID())) {
                return ModelingRules.Result.fail(MessageFormat.format(
                        langBundle.getString("DefaultModelingModel.symbolNotAllowed"),
                        symbolType.getName(), getModelType().getName()));
            }
        }
        return ModelingRules.Result.ok();
    }

    /**
     * Same order as for symbols: rules first, the first refusal wins, then the configuration.
     */
    private ModelingRules.Result acceptEdgeType(EdgeType edgeType) {
        for (ModelingRules r : getModelingRules()) {
            ModelingRules.Result result = r.acceptRelation(getModelType(), edgeType);
            if (!result.isOk()) {
                return result;
            }
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        if (conf != null) {
            // Edge availability is one repository-wide set, not per model type; null or empty
            // again means everything is allowed.
            Set<String> available = conf.getAvailableEdgeTypes();
            if (available != null && !available.isEmpty() && !available.contains(edgeType.getID())) {
                return relationRefused(edgeType);
            }
        }
        return ModelingRules.Result.ok();
    }

    /**
     * Shared refusal for edge types, also used when forced recommendations exclude a type.
     */
    private ModelingRules.Result relationRefused(EdgeType edgeType) {
        return ModelingRules.Result.fail(MessageFormat.format(
                langBundle.getString("DefaultModelingModel.relationNotAllowed"), edgeType.getName()));
    }

    /**
     * Linear search by ID among the candidate edge types; null for an unknown ID, and callers then
     * skip that edge.
     */
    private EdgeType findEdgeType(String id) {
        for (EdgeType et : familyEdgeTypes()) {
            if (et.getID().equals(id)) {
                return et;
            }
        }
        return null;
    }

    @Override
    public Dimension getDefaultSize(SymbolVariant symbolVariant) {
        // The configured size is looked up by variant ID and copied, so the caller may change the
        // returned Dimension.
        RepositoryConfiguration conf = getRepositoryConfiguration();
        if (conf != null && symbolVariant != null) {
            Dimension d = conf.getDefaultSize(symbolVariant.getID());
            if (d != null) {
                return new Dimension(d);
            }
        }
        // Fallback when there is no configuration, no variant or no configured size.
        return new Dimension(120, 60);
    }

    @Override
    public Dimension getMaximumModelSize() {
        // Fixed limit, independent of configuration.
        return new Dimension(20000, 20000);
    }

    // ---------------------------------------------------------------- listeners

    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(ModelingModelListener.class, listener);
    }

    @Override
    public void removeModelingModelListener(ModelingModelListener listener) {
        listeners.remove(ModelingModelListener.class, listener);
    }

    /** Tells the listeners that the content of the model changed. */
    public void fireModelChanged() {
        // Carries CONTENT_CHANGED, which AttributeTableModel and other listeners use to refresh.
        fire(new ModelingModelEvent(this, ModelingModelEvent.CONTENT_CHANGED));
    }

    /** Tells the listeners to select the given objects. */
    public void fireSelect(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        // The first vertex becomes the lead selection, or null when no vertex is selected.
        Selection sel = new se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection(null, data, false,
                vertices.isEmpty() ? null : vertices.iterator().next(), vertices, edges, null, null);
        fire(new ModelingModelEvent(this, ModelingModelEvent.SELECT, sel, false));
    }

    private void fire(ModelingModelEvent evt) {
        // Every event routed here reaches listeners only through modelChanged, whatever its ID.
        for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
            l.modelChanged(evt);
        }
    }

    private void fireTypesChanged() {
        // Each listener gets symbolTypesChanged, edgeTypesChanged and modelChanged, in that order,
        // before the next listener is called.
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.TYPES_CHANGED);
        for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
            l.symbolTypesChanged(evt);
            l.edgeTypesChanged(evt);
            l.modelChanged(evt);
        }
    }

    private void fireLanguageChanged() {
        // Carries the MODEL_DATA_CHANGED ID but is delivered through languageChanged only.
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.MODEL_DATA_CHANGED);
        for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
            l.languageChanged(evt);
        }
    }

    // ---------------------------------------------------------------- layers

    @Override
    public List<MTLayerType> getLayerTypes() {
        // Distinct non-null layer types of the model's layers, sorted by z-order ascending, so
        // later entries lie higher.
        List<MTLayerType> result = new ArrayList<>();
        for (MTCompleteLayer layer : data.getLayers()) {
            if (layer.getLayerType() != null && !result.contains(layer.getLayerType())) {
                result.add(layer.getLayerType());
            }
        }
        result.sort(Comparator.comparingInt(MTLayerType::getZOrder));
        return result;
    }

    @Override
    public Collection<MTCompleteLayer> getVisibleLayers() {
        // A layer is drawn when it is a background layer, has no type, or its type is visible.
        return data.getLayers().stream()
                .filter(l -> l.isBackgroundLayer() || l.getLayerType() == null
                        || visibleLayerTypes.contains(l.getLayerType()))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<MTLayerType> getVisibleLayerTypes() {
        // Both filters keep the z-order of getLayerTypes and drop visible-set entries whose type
        // no longer occurs in the model.
        return getLayerTypes().stream().filter(visibleLayerTypes::contains).collect(Collectors.toList());
    }

    @Override
    public Collection<MTLayerType> getHiddenLayerTypes() {
        return getLayerTypes().stream().filter(t -> !visibleLayerTypes.contains(t)).collect(Collectors.toList());
    }

    @Override
    public void setVisibleLayerTypes(Collection<MTLayerType> visible) {
        // The whole set is replaced, not merged: any type missing from the argument becomes
        // hidden.
        visibleLayerTypes.clear();
        visibleLayerTypes.addAll(visible);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_VISIBILITY_CHANGED));
    }

    @Override
    public void setLayerTypeOpacity(MTLayerType layerType, float layerOpacity) {
        // Opacity lives only in memory and is reported under the layer-order event ID.
        this.layerOpacity.put(layerType, layerOpacity);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_ORDER_CHANGED));
    }

    /** Returns the opacity the layer type is drawn with, 1 by default. */
    public float getLayerTypeOpacity(MTLayerType layerType) {
        return layerOpacity.getOrDefault(layerType, 1f);
    }

    @Override
    public void setLayerZOrder(List<MTLayerType> layerTypeChanged, List<Integer> layerTypeNewIndex) {
        // The two lists are paired by index, so the index list must be at least as long as the
        // type list; each type is saved on its own.
        for (int i = 0; i < layerTypeChanged.size(); i++) {
            MTLayerType type = layerTypeChanged.get(i);
            type.setZOrder(layerTypeNewIndex.get(i));
            type.save();
        }
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_ORDER_CHANGED));
    }

    @Override
    public void addLayerType(MTLayerType layerType) {
        // A newly added layer type is visible at once.
        data.addLayerType(layerType);
        visibleLayerTypes.add(layerType);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_TYPE_ADDED));
    }

    @Override
    public void removeLayerType(MTLayerType layerType) {
        // Forgets visibility and opacity of the type; the event tells listeners to redraw.
        visibleLayerTypes.remove(layerType);
        layerOpacity.remove(layerType);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_TYPE_REMOVED));
    }

    /** Moves the vertices to the layer that holds symbols of the type, when there is one. */
    public void updateVertexLayer(Collection<MTCompleteVertex> vertices, SymbolType symbolType) {
        // No matching layer type means no change and no event.
        MTLayerType target = layerTypeFor(symbolType);
        if (target == null) {
            return;
        }
        for (MTCompleteVertex v : vertices) {
            data.moveVertexToLayerType(v, target);
            saveVertex(v);
        }
        fire(new ModelingModelEvent(this, ModelingModelEvent.VERTEX_LAYER_CHANGED));
    }

    /**
     * Searches in z-order, so when several layer types list the symbol type, the lowest one wins.
     */
    private MTLayerType layerTypeFor(SymbolType symbolType) {
        for (MTLayerType type : getLayerTypes()) {
            if (type.getSymbolTypes() != null && type.getSymbolTypes().contains(symbolType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Vertices without a layer count as visible, as do those on background or untyped layers.
     */
    private boolean isVisible(MTCompleteVertex v) {
        MTCompleteLayer layer = v.getLayer();
        return layer == null || layer.isBackgroundLayer() || layer.getLayerType() == null
                || visibleLayerTypes.contains(layer.getLayerType());
    }

    // ---------------------------------------------------------------- content and hit tests

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        // A new list, so callers can keep it while the model changes.
        return new ArrayList<>(data.getVertices());
    }

    @Override
    public Collection<MTCompleteVertex> getVisibleVertices() {
        List<MTCompleteVertex> result = data.getVertices().stream().filter(this::isVisible)
                .collect(Collectors.toCollection(ArrayList::new));
        // Sorted by the layer type's z-order, with untyped layers counting as 0, then by the
        // vertex's own z-order; later entries are drawn on top and hit-tested first.
        result.sort(Comparator.comparingInt((MTCompleteVertex v) -> v.getLayer() == null
                || v.getLayer().getLayerType() == null ? 0 : v.getLayer().getLayerType().getZOrder())
                .thenComparingInt(MTCompleteVertex::getZOrder));
        return result;
    }

    @Override
    public Collection<MTCompleteEdge> getVisibleEdges() {
        return data.getEdges().stream().filter(e -> isVisible(e.getFrom()) && isVisible(e.getTo()))
                .collect(Collectors.toList());
    }

    @Override
    public MTCompleteVertex getVertex(Point point, boolean labels, Collection<? extends MTVertexHeader> preferred) {
        // Hits are collected in drawing order, bottom to top, so scanning from the end finds the
        // topmost.
        List<MTCompleteVertex> hits = new ArrayList<>();
        for (MTCompleteVertex v : getVisibleVertices()) {
            Rectangle bounds = v.getBounds();
            // Only vertices in the preferred collection get the enlarged hit area.
            if (preferred.contains(v)) {
                // the resize handles of a selected vertex stand half outside it
                bounds.grow(HANDLE_TOLERANCE, HANDLE_TOLERANCE);
            }
            // A label is hit only when labels are requested, the label is shown and it has bounds.
            if (bounds.contains(point)
                    || labels && isLabelVisible(v) && v.getLabelBounds() != null && v.getLabelBounds().contains(point)) {
                hits.add(v);
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        // A hit vertex from the preferred collection wins first, even when another vertex lies
        // above it.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (preferred.contains(hits.get(i))) {
                return hits.get(i);
            }
        }
        // the topmost non-holder wins over the holders (swimlanes) below it
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (!hits.get(i).isHolder()) {
                return hits.get(i);
            }
        }
        // Reached only when every hit is a holder; the topmost holder is returned. Example: a task
        // on a swimlane, neither preferred, returns the task; with the swimlane preferred, the
        // swimlane.
        return hits.get(hits.size() - 1);
    }

    @Override
    public Collection<MTCompleteVertex> getVertices(Rectangle rectangle, boolean intersecting) {
        return getVisibleVertices().stream()
                .filter(v -> intersecting ? rectangle.intersects(v.getBounds()) : rectangle.contains(v.getBounds()))
                .collect(Collectors.toList());
    }

    @Override
    public MTCompleteEdge getEdge(Point point, boolean labels, Collection<? extends MTEdgeHeader> preferred) {
        // Without a preferred hit, the last hit edge in visible order is returned; a preferred hit
        // returns at once.
        MTCompleteEdge found = null;
        for (MTCompleteEdge e : getVisibleEdges()) {
            boolean hit = findSegment(e, point) != null
                    || labels && e.getLabelBounds() != null && e.getLabelBounds().contains(point);
            if (hit) {
                if (preferred.contains(e)) {
                    return e;
                }
                found = e;
            }
        }
        return found;
    }

    @Override
    public Point[] getSegment(Point point) {
        // Returns the first matching segment of the first visible edge that has one, in edge
        // order.
        for (MTCompleteEdge e : getVisibleEdges()) {
            Point[] segment = findSegment(e, point);
            if (segment != null) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Checks each pair of consecutive control points as a segment; an edge with fewer than two
     * points is never hit. Example: points (0,0) and (100,0) and a click at (50,4) give distance
     * 4, which is a hit.
     */
    private static Point[] findSegment(MTCompleteEdge e, Point point) {
        List<Point> points = e.getPath().getControlPoints();
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, point.x, point.y) <= HIT_DISTANCE) {
                // Copies are returned, so callers may change them without moving the edge.
                return new Point[] {new Point(a), new Point(b)};
            }
        }
        return null;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges(Rectangle rectangle, boolean intersecting) {
        List<MTCompleteEdge> result = new ArrayList<>();
        for (MTCompleteEdge e : getVisibleEdges()) {
            List<Point> points = e.getPath().getControlPoints();
            // Only control points are tested, not the lines between them. Intersecting means any
            // point inside; containing means all points inside, and an edge without points is
            // never contained.
            boolean inside = intersecting ? points.stream().anyMatch(rectangle::contains)
                    : !points.isEmpty() && points.stream().allMatch(rectangle::contains);
            if (inside) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public boolean isLabelVisible(MTCompleteVertex vertex) {
        return vertex.isShowLabel();
    }

    @Override
    public boolean isLabelHideable(MTCompleteVertex vertex) {
        // Holders may never hide their labels.
        return !vertex.isHolder();
    }

    @Override
    public boolean isResizable(MTCompleteVertex vertex) {
        // A frozen vertex is never resizable; otherwise the configuration decides by variant ID,
        // and without configuration or variant the vertex is resizable.
        if (vertex.isFrozen()) {
            return false;
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        SymbolVariant variant = vertex.getSymbol().getVariant();
        return conf == null || variant == null || conf.isSizeEditable(variant.getID());
    }

    @Override
    public boolean isMovable(MTCompleteVertex vertex) {
        return !vertex.isFrozen();
    }

    @Override
    public boolean isMovable(MTCompleteEdge edge) {
        // An edge can move as long as at least one of its ends is not frozen.
        return !edge.getFrom().isFrozen() || !edge.getTo().isFrozen();
    }

    @Override
    public boolean canPlaceEdge(MTCompleteVertex vertex) {
        // Edges may only start or end on visible non-holder vertices.
        return vertex != null && !vertex.isHolder() && isVisible(vertex);
    }

    // ---------------------------------------------------------------- rules

    @Override
    public ModelingRules.Result canCreateEdge(EdgeType edgeType, MTCompleteVertex sourceVertex,
            MTCompleteVertex targetVertex, List<Point> points) {
        // The edge type must be allowed for the model first; forced recommendations then narrow it
        // by the symbol type IDs of the two ends.
        ModelingRules.Result r = acceptEdgeType(edgeType);
        if (!r.isOk()) {
            return r;
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        if (conf != null && conf.isEdgeRecommendationsForced()) {
            List<String> recommended = conf.getRecommendedEdgeTypes(sourceVertex.getSymbol().getTypeID(),
                    targetVertex.getSymbol().getTypeID());
            // With forcing on, a missing recommendation list refuses every edge type for that
            // pair.
            if (recommended == null || !recommended.contains(edgeType.getID())) {
                return relationRefused(edgeType);
            }
        }
        return ModelingRules.Result.ok();
    }

    @Override
    public ModelingRules.Result canAddSymbol(MTSymbol symbol) {
        return acceptSymbolType(symbol.getType());
    }

    @Override
    public ModelingRules.Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point point) {
        // Rules that may forbid copying come first, before the licence check and the per-type
        // checks.
        for (ModelingRules r : getModelingRules()) {
            ModelingRules.Result result = r.acceptMakingCopiesOf(data, vertices, edges);
            if (!result.isOk()) {
                return result;
            }
        }
        // the copies are new symbols: the demo licence's symbol limit holds for them too
        Features features = getFeatures();
        // Without a features service the demo limit and demo mode are assumed. Example: a
        // repository with c symbols refuses copying n vertices when c + n exceeds the limit.
        int limit = features == null ? FeaturesService.DEMO_SYMBOL_LIMIT : features.getSymbolLimits();
        if ((features == null || features.isDemoLicense()) && store != null && store.getCurrentRepository() != null
                && store.getCurrentRepository().findSymbolCount() + vertices.size() > limit) {
            return ModelingRules.Result.fail(String.format(langBundle.getString("Demo_license_symbol.message"), limit));
        }
        return canCopySubmodel(vertices, edges, point);
    }

    @Override
    public ModelingRules.Result canCopySubmodel(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point point) {
        // Every vertex's symbol type must be allowed; the first refusal is returned.
        for (MTCompleteVertex v : vertices) {
            ModelingRules.Result r = canAddSymbol(v.getSymbol());
            if (!r.isOk()) {
                return r;
            }
        }
        for (MTCompleteEdge e : edges) {
            EdgeType type = findEdgeType(e.getTypeID());
            // Edges whose type ID cannot be resolved are not checked here; copy then skips them.
            if (type != null) {
                ModelingRules.Result r = acceptEdgeType(type);
                if (!r.isOk()) {
                    return r;
                }
            }
        }
        return ModelingRules.Result.ok();
    }

    @Override
    public ModelingRules.Result canRemove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        // Only the model's edit state is checked; the given vertices and edges do not matter.
        if (!getEditState().isEditable()) {
            return ModelingRules.Result.fail(langBundle.getString("ValidationException.model.message"));
        }
        return ModelingRules.Result.ok();
    }

    @Override
    public boolean canAlignVertices(Selection selection, AlignType alignType) {
        long movable = selection.getVertices().stream().filter(this::isMovable).count();
        // Circle layout needs at least three movable vertices, every other alignment two.
        return alignType == AlignType.ALIGN_CIRCLE ? movable >= 3 : movable >= 2;
    }

    @Override
    public boolean canSetDefaultSize(Selection selection) {
        return selection.getVertices().stream().anyMatch(this::isResizable);
    }

    @Override
    public ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices, SymbolVariant variant) {
        // Only the new variant's symbol type is checked; the vertices are not consulted.
        return acceptSymbolType(variant.getType());
    }

    // ---------------------------------------------------------------- store helpers

    private void saveVertex(MTCompleteVertex v) {
        // A failed save is reported to errorHandler and not rethrown, so the caller carries on
        // with the in-memory change already made.
        try {
            v.save();
        } catch (MTRemoteChangeException ex) {
            errorHandler.remoteChangeException(ex);
        } catch (RuntimeException ex) {
            errorHandler.unknownError(ex);
        }
    }

    /**
     * Any runtime failure of an edge save is reported as an unknown error.
     */
    private void saveEdge(MTCompleteEdge e) {
        try {
            e.save();
        } catch (RuntimeException ex) {
            errorHandler.unknownError(ex);
        }
    }

    /**
     * Used after inserting or removing content, since that changes the model rather than the
     * object itself.
     */
    private void saveModel() {
        try {
            data.save();
        } catch (MTRemoteChangeException ex) {
            errorHandler.remoteChangeException(ex);
        } catch (RuntimeException ex) {
            errorHandler.unknownError(ex);
        }
    }

    /**
     * Endpoints of edges are fitted against this outline: the drawable's shape within the bounds,
     * or the plain bounds when there is no drawable.
     */
    private static Shape outline(MTCompleteVertex v) {
        Rectangle b = v.getBounds();
        return v.getDrawable() == null ? b : v.getDrawable().getOutline(b);
    }

    private static Point center(Rectangle r) {
        return new Point((int) r.getCenterX(), (int) r.getCenterY());
    }

    /** Makes a change of each object undoable: old and new values are read before and after the change. */
    private <T, V> UndoableEdit change(String name, Collection<T> objects, java.util.function.Function<T, V> get,
            java.util.function.BiConsumer<T, V> set, java.util.function.Function<T, V> newValue,
            Consumer<T> save, int eventID) {
        // Both the before and after maps are filled before anything is set, so newValue always
        // sees the original state. Some newValue functions already change the path while
        // computing.
        Map<T, V> before = new LinkedHashMap<>();
        Map<T, V> after = new LinkedHashMap<>();
        for (T o : objects) {
            before.put(o, get.apply(o));
            after.put(o, newValue.apply(o));
        }
        // Each object is set and saved in turn, then one event with the given ID is fired for the
        // whole batch.
        Consumer<Map<T, V>> apply = values -> {
            values.forEach((o, v) -> {
                set.accept(o, v);
                save.accept(o);
            });
            fire(new ModelingModelEvent(this, eventID));
        };
        // The change is applied here, so the returned edit is already done. Example: freezing v1
        // (false) and v2 (true) stores before {false, true} and after {true, true}; undo restores
        // false and true.
        apply.accept(after);
        return new ChangeEdit(name, () -> apply.accept(before), () -> apply.accept(after));
    }

    private UndoableEdit vertexProperty(String name, Collection<MTCompleteVertex> vertices, String key,
            java.util.function.Function<MTCompleteVertex, String> value) {
        // Look settings live as string properties under LOOK_PROVIDER; a null value is passed to
        // setProperty as is.
        return change(name, vertices, v -> v.getProperty(LOOK_PROVIDER, key),
                (v, s) -> v.setProperty(LOOK_PROVIDER, key, s), value, this::saveVertex,
                ModelingModelEvent.CONTENT_CHANGED);
    }

    private UndoableEdit edgeProperty(String name, Collection<MTCompleteEdge> edges, String key,
            java.util.function.Function<MTCompleteEdge, String> value) {
        return change(name, edges, e -> e.getProperty(LOOK_PROVIDER, key),
                (e, s) -> e.setProperty(LOOK_PROVIDER, key, s), value, this::saveEdge,
                ModelingModelEvent.CONTENT_CHANGED);
    }

    private UndoableEdit bounds(String name, Collection<MTCompleteVertex> vertices,
            java.util.function.Function<MTCompleteVertex, Rectangle> newBounds) {
        // Edges are gathered from all the vertices into one set, so an edge between two changed
        // vertices is handled once.
        Set<MTCompleteEdge> edges = new LinkedHashSet<>();
        vertices.forEach(v -> {
            edges.addAll(v.getInEdges());
            edges.addAll(v.getOutEdges());
        });
        Map<MTCompleteEdge, List<Point>> edgesBefore = new LinkedHashMap<>();
        // Edge points are copied before the bounds change, since refreshEndpoints will change
        // them.
        edges.forEach(e -> edgesBefore.put(e, copy(e.getPath().getControlPoints())));
        UndoableEdit boundsEdit = change(name, vertices, v -> new Rectangle(v.getBounds()),
                DefaultModelingModel::setBoundsWithLabels, newBounds, this::saveVertex,
                ModelingModelEvent.BOUNDS_CHANGED);
        // Runs after the new bounds are set, so edge ends are fitted to the new outlines.
        edges.forEach(this::refreshEndpoints);
        Map<MTCompleteEdge, List<Point>> edgesAfter = new LinkedHashMap<>();
        edges.forEach(e -> edgesAfter.put(e, copy(e.getPath().getControlPoints())));
        // CompoundEdit undoes its parts in reverse order, so edge points are restored before the
        // vertex bounds.
        return compound(boundsEdit, new ChangeEdit(name, () -> restorePoints(edgesBefore),
                () -> restorePoints(edgesAfter)));
    }

    private void restorePoints(Map<MTCompleteEdge, List<Point>> points) {
        points.forEach((e, p) -> {
            // Each restore works on a copy, so the stored snapshot is never changed by the path
            // and can be reused on the next undo or redo.
            e.getPath().setControlPoints(copy(p));
            saveEdge(e);
        });
        fire(new ModelingModelEvent(this, ModelingModelEvent.CONTENT_CHANGED));
    }

    /**
     * Deep copy, since Point is mutable and snapshots must not share points with live paths.
     */
    private static List<Point> copy(List<Point> points) {
        List<Point> result = new ArrayList<>();
        points.forEach(p -> result.add(new Point(p)));
        return result;
    }

    /**
     * Null parts are skipped; with no parts the result does nothing on undo or redo, which
     * alignVertices relies on.
     */
    private static UndoableEdit compound(UndoableEdit... edits) {
        CompoundEdit c = new CompoundEdit();
        for (UndoableEdit e : edits) {
            if (e != null) {
                c.addEdit(e);
            }
        }
        // end() must be called before the compound can be undone.
        c.end();
        return c;
    }

    /** Puts the first and last control points of the edge back onto the outlines of its ends. */
    private void refreshEndpoints(MTCompleteEdge e) {
        List<Point> points = copy(e.getPath().getControlPoints());
        // A path with fewer than two points is rebuilt from the centres of both ends.
        if (points.size() < 2) {
            points = new ArrayList<>(List.of(center(e.getFrom().getBounds()), center(e.getTo().getBounds())));
        }
        // The router is only used when the path has just its two ends, so user-placed bends are
        // kept.
        e.getPath().updateEndpoints(points, outline(e.getFrom()), outline(e.getTo()),
                points.size() <= 2 ? e.getEdgeRouter() : null);
        saveEdge(e);
    }

    private void insertVertex(MTCompleteVertex v) {
        // The model is changed first and the vertex then saved; removal, by contrast, saves the
        // model.
        data.insertVertex(v);
        saveVertex(v);
    }

    private void removeVertex(MTCompleteVertex v) {
        data.removeVertex(v);
        saveModel();
    }

    private void insertEdge(MTCompleteEdge e) {
        data.insertEdge(e);
        saveEdge(e);
    }

    private void removeEdge(MTCompleteEdge e) {
        data.removeEdge(e);
        saveModel();
    }

    // ---------------------------------------------------------------- symbols

    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String name) throws MTRemoteChangeException {
        // Each symbol gets a random UUID string; the same name becomes its title in every current
        // language, and a failed save propagates to the caller.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(variant, UUID.randomUUID().toString());
        for (MTLanguage lang : getLanguages()) {
            symbol.setTitle(lang, name);
        }
        symbol.save();
        return symbol;
    }

    @Override
    public MTCompleteSymbol loadSymbol(long id) {
        // Vertices already in the model are searched first; otherwise the symbol store is asked,
        // and anything that is not a complete symbol yields null.
        for (MTCompleteVertex v : data.getVertices()) {
            if (v.getSymbol().getID() == id) {
                return v.getSymbol();
            }
        }
        MTSymbol symbol = store.getSymbolStore().findSymbol(id);
        return symbol instanceof MTCompleteSymbol complete ? complete : null;
    }

    @Override
    public UndoableEdit addSymbol(MTSymbol symbol, boolean newSymbol, Rectangle bounds, Font font, Color color)
            throws ValidationException {
        // Validation happens before anything is created, so a refused symbol leaves the model
        // untouched.
        ModelingRules.Result r = canAddSymbol(symbol);
        if (!r.isOk()) {
            throw new ValidationException(r.getFailMessage());
        }
        MTCompleteVertex v = data.addSymbol(symbol, bounds.getLocation());
        // Label bounds equal the vertex bounds in every language, so the label fills the vertex;
        // setBoundsWithLabels keeps such labels filling it later.
        v.setBounds(new Rectangle(bounds));
        for (MTLanguage lang : getLanguages()) {
            v.setLabelBounds(lang, new Rectangle(bounds));
        }
        if (font != null) {
            v.setProperty(LOOK_PROVIDER, "label.font", encodeFont(font));
        }
        if (color != null) {
            v.setProperty(LOOK_PROVIDER, "label.color", Integer.toString(color.getRGB()));
        }
        // The new vertex goes one above the highest z-order. Example: existing z-orders 3 and 7
        // give 8.
        int top = data.getVertices().stream().mapToInt(MTCompleteVertex::getZOrder).max().orElse(0);
        v.setZOrder(top + 1);
        // Saved first on insertion, then saved again when a layer type claims the symbol type.
        insertVertex(v);
        MTLayerType layerType = layerTypeFor(symbol.getType());
        if (layerType != null) {
            data.moveVertexToLayerType(v, layerType);
            saveVertex(v);
        }
        fireModelChanged();
        // Undo removes the vertex and saves the model; redo inserts the same vertex object again.
        return new AddSymbolEdit(v, () -> {
            removeVertex(v);
            fireModelChanged();
        }, () -> {
            insertVertex(v);
            fireModelChanged();
        });
    }

    @Override
    public UndoableEdit[] addOutput(MTCompleteVertex vertex, MTSymbol symbol, boolean newSymbol, Font defaultFont,
            Color color, Rectangle bounds, boolean labelOnTop, EdgeRouter edgeRouter, EdgeType edgeType,
            boolean reverse, double fromRatio, double toRatio) {
        // Relies on addSymbol returning an AddSymbolEdit to reach the created vertex.
        AddSymbolEdit add = (AddSymbolEdit) addSymbol(symbol, newSymbol, bounds, defaultFont, color);
        MTCompleteVertex created = add.getVertex();
        if (labelOnTop) {
            for (MTLanguage lang : getLanguages()) {
                Rectangle lb = created.getLabelBounds(lang);
                if (lb != null) {
                    // Each existing label keeps its size and sits just above the vertex. Example:
                    // bounds at y 100 and a label 20 high puts the label at y 80.
                    created.setLabelBounds(lang, new Rectangle(bounds.x, bounds.y - lb.height, lb.width, lb.height));
                }
            }
            saveVertex(created);
        }
        UndoableEdit edge = addEdge(reverse, vertex, created, fromRatio, toRatio, edgeRouter, edgeType);
        // The symbol edit and the edge edit are returned separately rather than combined.
        return new UndoableEdit[] {add, edge};
    }

    @Override
    public UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol pattern) {
        List<UndoableEdit> edits = new ArrayList<>();
        // The replacement starts at the same bounds without font or colour; attributes and label
        // bounds are copied from the old vertex.
        AddSymbolEdit add = (AddSymbolEdit) addSymbol(pattern, false, vertex.getBounds(), null, null);
        MTCompleteVertex replacement = add.getVertex();
        replacement.copyAttributes(vertex);
        replacement.setBounds(new Rectangle(vertex.getBounds()));
        for (MTLanguage lang : vertex.getLanguages()) {
            replacement.setLabelBounds(lang, vertex.getLabelBounds(lang));
        }
        saveVertex(replacement);
        edits.add(add);
        // Lists are copied before creating edges, and each incoming edge is recreated to end at
        // the replacement.
        for (MTCompleteEdge e : new ArrayList<>(vertex.getInEdges())) {
            EdgeType type = findEdgeType(e.getTypeID());
            // An edge whose type cannot be resolved is not recreated and disappears with the old
            // vertex in remove.
            if (type != null) {
                edits.add(createEdge(type, e.getEdgeRouter(), e.getFrom(), replacement,
                        e.getPath().getControlPoints(), e.getTitle(getLanguage()), null, null));
            }
        }
        for (MTCompleteEdge e : new ArrayList<>(vertex.getOutEdges())) {
            EdgeType type = findEdgeType(e.getTypeID());
            if (type != null) {
                edits.add(createEdge(type, e.getEdgeRouter(), replacement, e.getTo(),
                        e.getPath().getControlPoints(), e.getTitle(getLanguage()), null, null));
            }
        }
        // Removing the old vertex also removes its original edges, since remove adds every edge
        // attached to it.
        edits.add(remove(List.of(vertex), List.of()));
        return compound(edits.toArray(new UndoableEdit[0]));
    }

    @Override
    public SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices, SymbolVariant variant) {
        // When refused, no change is made and the result carries a null edit.
        ModelingRules.Result r = isTypeChangeOkLocally(vertices, variant);
        UndoableEdit edit = null;
        if (r.isOk()) {
            // Several vertices can show one symbol, so symbols are gathered in a set and each is
            // changed once.
            Set<MTCompleteSymbol> symbols = vertices.stream().map(MTCompleteVertex::getSymbol)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            edit = change("Symbol type", symbols, MTCompleteSymbol::getVariant, MTCompleteSymbol::setVariant,
                    s -> variant, MTCompleteSymbol::save, ModelingModelEvent.CONTENT_CHANGED);
        }
        UndoableEdit result = edit;
        return new SymbolTypeChangeResult() {
            @Override
            public ModelingRules.Result result() {
                return r;
            }

            @Override
            public UndoableEdit getUndoableEdit() {
                return result;
            }

            @Override
            public boolean isTimeout() {
                return false;
            }

            @Override
            public MTCompleteSymbol getRuleBreakingSymbol() {
                // A refusal is blamed on the first vertex's symbol and on this model.
                return r.isOk() ? null : vertices.iterator().next().getSymbol();
            }

            @Override
            public se.pelrabex.extensions.store.MTModelHeader getRuleBreakingModel() {
                return r.isOk() ? null : data;
            }
        };
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title) {
        return setVertexTitle(vertex, getLanguage(), title);
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title) {
        MTCompleteSymbol symbol = vertex.getSymbol();
        // Only the title in the given language changes; undo restores that language's old title.
        return change("Title", List.of(symbol), s -> s.getTitle(language), (s, t) -> s.setTitle(language, t),
                s -> title, MTCompleteSymbol::save, ModelingModelEvent.CONTENT_CHANGED);
    }

    // ---------------------------------------------------------------- edges

    @Override
    public UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter, MTCompleteVertex sourceVertex,
            MTCompleteVertex targetVertex, List<Point> points, String name, Font font, Color color)
            throws ValidationException {
        // Refused edges throw before anything is added.
        ModelingRules.Result r = canCreateEdge(edgeType, sourceVertex, targetVertex, points);
        if (!r.isOk()) {
            throw new ValidationException(r.getFailMessage());
        }
        // A missing or too short point list is replaced by the centres of both vertices; otherwise
        // the points are copied.
        List<Point> path = points == null || points.size() < 2
                ? new ArrayList<>(List.of(center(sourceVertex.getBounds()), center(targetVertex.getBounds())))
                : copy(points);
        MTCompleteEdge edge = data.addEdge(edgeType, sourceVertex, targetVertex, path);
        edge.setEdgeRouter(edgeRouter);
        // Endpoints are fitted to the outlines; the router lays out only paths with no bends.
        edge.getPath().updateEndpoints(path, outline(sourceVertex), outline(targetVertex),
                path.size() <= 2 ? edgeRouter : null);
        // A title is set only when a name is given and a current language exists.
        if (name != null && getLanguage() != null) {
            edge.setTitle(getLanguage(), name);
        }
        if (font != null) {
            edge.setProperty(LOOK_PROVIDER, "label.font", encodeFont(font));
        }
        if (color != null) {
            edge.setProperty(LOOK_PROVIDER, "label.color", Integer.toString(color.getRGB()));
        }
        List<Point> laid = edge.getPath().getControlPoints();
        // For an even number of points, mid and next are the two middle points; for an odd number
        // both are the middle point. Example: (0,0),(100,0) centres the label at (50,0), giving
        // the box (10,-10,80,20).
        Point mid = laid.get(laid.size() / 2 - (laid.size() % 2 == 0 ? 1 : 0));
        Point next = laid.get(Math.min(laid.size() - 1, laid.size() / 2));
        edge.setLabelBounds(new Rectangle((mid.x + next.x) / 2 - 40, (mid.y + next.y) / 2 - 10, 80, 20));
        insertEdge(edge);
        fireModelChanged();
        // Undo removes the edge and saves the model; redo inserts the same edge object again.
        return new ChangeEdit("Add relation", () -> {
            removeEdge(edge);
            fireModelChanged();
        }, () -> {
            insertEdge(edge);
            fireModelChanged();
        });
    }

    @Override
    public UndoableEdit addEdge(boolean reverse, MTCompleteVertex sourceVertex, MTCompleteVertex targetVertex,
            double fromRatio, double toRatio, EdgeRouter edgeRouter, EdgeType edgeType) throws ValidationException {
        // Reversing swaps both the ends and their ratios.
        MTCompleteVertex from = reverse ? targetVertex : sourceVertex;
        MTCompleteVertex to = reverse ? sourceVertex : targetVertex;
        double fromAngle = reverse ? toRatio : fromRatio;
        double toAngle = reverse ? fromRatio : toRatio;
        List<Point> points = new ArrayList<>();
        // The ratios are used as angles in radians for onBounds.
        points.add(onBounds(from.getBounds(), fromAngle));
        points.add(onBounds(to.getBounds(), toAngle));
        // The new edge has an empty title and the default font and colour.
        return createEdge(edgeType, edgeRouter, from, to, points, "", getDefaultFont(), getDefaultFontColor());
    }

    /**
     * Gives a point on the ellipse within the bounds; the minus signs put angle 0 at the left
     * middle. Example: bounds (0,0,100,50) at angle 0 give (0,25), at pi/2 give (50,0).
     */
    private static Point onBounds(Rectangle r, double angle) {
        return new Point((int) (r.getCenterX() - Math.cos(angle) * r.width / 2),
                (int) (r.getCenterY() - Math.sin(angle) * r.height / 2));
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, String title) {
        return setEdgeTitle(edge, getLanguage(), title);
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, String title) {
        // The old title in the given language is read back for undo.
        return change("Title", List.of(edge), e -> e.getTitle(language), (e, t) -> e.setTitle(language, t),
                e -> title, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType edgeType) {
        // The old value is resolved from the edge's type ID at the time of the call.
        return change("Relation type", edges, e -> findEdgeType(e.getTypeID()), MTCompleteEdge::setType,
                e -> edgeType, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit clearControlPoints(MTCompleteEdge edge) {
        return change("Clear points", List.of(edge), e -> copy(e.getPath().getControlPoints()),
                (e, p) -> e.getPath().setControlPoints(copy(p)), e -> {
                    // Computing the new value already cuts the path down to its two ends and lets
                    // the router lay it out; apply then sets the same copy again and saves.
                    List<Point> cp = e.getPath().getControlPoints();
                    List<Point> ends = new ArrayList<>(List.of(new Point(cp.get(0)), new Point(cp.get(cp.size() - 1))));
                    e.getPath().updateEndpoints(ends, outline(e.getFrom()), outline(e.getTo()), e.getEdgeRouter());
                    return copy(e.getPath().getControlPoints());
                }, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter) {
        // The router is changed first, so clearControlPoints lays the path out with the new
        // router; the compound undoes both together.
        UndoableEdit routerEdit = change("Router", List.of(edge), MTCompleteEdge::getEdgeRouter,
                MTCompleteEdge::setEdgeRouter, e -> edgeRouter, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
        return compound(routerEdit, clearControlPoints(edge));
    }

    @Override
    public UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean hide) {
        return change("Arrows", edges, MTCompleteEdge::isHideArrows, MTCompleteEdge::setHideArrows, e -> hide,
                this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    /** Turns the labels of the edges along their lines, or back. */
    public UndoableEdit toggleEdgeLabelRotation(Collection<MTCompleteEdge> edges) {
        // Each edge flips on its own, so in a mixed selection aligned labels turn back and others
        // turn along.
        return change("Label rotation", edges, MTCompleteEdge::isLabelAlongLine, MTCompleteEdge::setLabelAlongLine,
                e -> !e.isLabelAlongLine(), this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit reverseDirection(Selection selection) {
        Collection<MTCompleteEdge> edges = selection.getEdges();
        // Reversing twice restores an edge, so one runnable serves as both undo and redo.
        Runnable reverse = () -> {
            edges.forEach(e -> {
                e.reverse();
                saveEdge(e);
            });
            fireModelChanged();
        };
        reverse.run();
        return new ChangeEdit("Reverse", reverse, reverse);
    }

    @Override
    public UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges) {
        // refreshEndpoints saves the edge while the new value is computed; apply saves it once
        // more.
        return change("Refresh relations", edges, e -> copy(e.getPath().getControlPoints()),
                (e, p) -> e.getPath().setControlPoints(copy(p)), e -> {
                    refreshEndpoints(e);
                    return copy(e.getPath().getControlPoints());
                }, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean tryAvoid) {
        // Bends are dropped: the path restarts from the two centres and the edge's router lays it
        // out again.
        return change("Adjust relations", edges, e -> copy(e.getPath().getControlPoints()),
                (e, p) -> e.getPath().setControlPoints(copy(p)), e -> {
                    EdgeRouter router = e.getEdgeRouter();
                    List<Point> ends = new ArrayList<>(List.of(center(e.getFrom().getBounds()),
                            center(e.getTo().getBounds())));
                    e.getPath().updateEndpoints(ends, outline(e.getFrom()), outline(e.getTo()), router);
                    return copy(e.getPath().getControlPoints());
                }, this::saveEdge, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke stroke, Color color) {
        // Three property edits are combined; only the first dash length is stored, and a null
        // stroke clears both width and dash.
        return compound(
                edgeProperty("Line", edges, "stroke.width", e -> stroke == null ? null : Float.toString(stroke.getLineWidth())),
                edgeProperty("Line", edges, "stroke.dash", e -> stroke == null || stroke.getDashArray() == null ? null
                        : Float.toString(stroke.getDashArray()[0])),
                edgeProperty("Line", edges, "stroke.color", e -> color == null ? null : Integer.toString(color.getRGB())));
    }

    @Override
    public UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, Color color) {
        return edgeProperty("Label colour", edges, "label.color",
                e -> color == null ? null : Integer.toString(color.getRGB()));
    }

    @Override
    public UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, Font font) {
        return edgeProperty("Label font", edges, "label.font", e -> font == null ? null : encodeFont(font));
    }

    @Override
    public UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges, MTLanguage language, boolean b) {
        // The translated flag is kept per language, in a property key that contains the language
        // ID.
        return edgeProperty("Translated", edges, "translated." + language.getID(), e -> Boolean.toString(b));
    }

    // ---------------------------------------------------------------- remove and copy

    @Override
    public UndoableEdit remove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges)
            throws IllegalArgumentException, ValidationException {
        // A non-editable model refuses the removal before anything changes.
        ModelingRules.Result r = canRemove(vertices, edges);
        if (!r.isOk()) {
            throw new ValidationException(r.getFailMessage());
        }
        List<MTCompleteVertex> removedVertices = new ArrayList<>(vertices);
        // A set, so an edge that is both selected and attached to a removed vertex, or that links
        // two removed vertices, is removed once.
        Set<MTCompleteEdge> removedEdges = new LinkedHashSet<>(edges);
        for (MTCompleteVertex v : vertices) {
            removedEdges.addAll(v.getInEdges());
            removedEdges.addAll(v.getOutEdges());
        }
        // Edges go before their vertices; undo reinserts vertices first so the edges find their
        // ends.
        Runnable redo = () -> {
            removedEdges.forEach(this::removeEdge);
            removedVertices.forEach(this::removeVertex);
            fireModelChanged();
        };
        Runnable undo = () -> {
            removedVertices.forEach(this::insertVertex);
            removedEdges.forEach(this::insertEdge);
            fireModelChanged();
        };
        redo.run();
        return new ChangeEdit("Remove", undo, redo);
    }

    @Override
    public UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Point point) throws ValidationException {
        return copy(vertices, edges, point, false);
    }

    @Override
    public UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point point) throws ValidationException {
        return copy(vertices, edges, point, true);
    }

    /**
     * Plain copies reuse the original symbols; with newSymbols every copied vertex gets a new
     * symbol.
     */
    private UndoableEdit copy(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point point,
            boolean newSymbols) {
        ModelingRules.Result r = newSymbols ? canCopySubmodelUsingSymbol(vertices, edges, point)
                : canCopySubmodel(vertices, edges, point);
        if (!r.isOk()) {
            throw new ValidationException(r.getFailMessage());
        }
        // the point is the offset of the copies from the originals (see the controller's paste location)
        int dx = point == null ? 20 : point.x;
        int dy = point == null ? 20 : point.y;
        List<UndoableEdit> edits = new ArrayList<>();
        Map<MTCompleteVertex, MTCompleteVertex> copies = new HashMap<>();
        List<MTCompleteVertex> newVertices = new ArrayList<>();
        List<MTCompleteEdge> newEdges = new ArrayList<>();
        for (MTCompleteVertex v : vertices) {
            MTSymbol symbol = v.getSymbol();
            if (newSymbols) {
                try {
                    // The new symbol takes the vertex title and then the original symbol's title
                    // in each language.
                    MTCompleteSymbol s = createSymbol(v.getSymbol().getVariant(), v.getTitle());
                    for (MTLanguage lang : getLanguages()) {
                        s.setTitle(lang, v.getSymbol().getTitle(lang));
                    }
                    s.save();
                    symbol = s;
                } catch (MTRemoteChangeException ex) {
                    errorHandler.remoteChangeException(ex);
                    // A vertex whose symbol could not be saved is skipped, so every edge touching
                    // it is skipped later as well.
                    continue;
                }
            }
            Rectangle b = new Rectangle(v.getBounds());
            b.translate(dx, dy);
            AddSymbolEdit add = (AddSymbolEdit) addSymbol(symbol, newSymbols, b, null, null);
            MTCompleteVertex c = add.getVertex();
            // The copied vertex takes the original's attributes; its bounds and labels are then
            // set to the shifted ones.
            c.copyAttributes(v);
            c.setBounds(b);
            for (MTLanguage lang : v.getLanguages()) {
                Rectangle lb = v.getLabelBounds(lang);
                if (lb != null) {
                    Rectangle moved = new Rectangle(lb);
                    moved.translate(dx, dy);
                    c.setLabelBounds(lang, moved);
                }
            }
            saveVertex(c);
            copies.put(v, c);
            newVertices.add(c);
            edits.add(add);
        }
        for (MTCompleteEdge e : edges) {
            MTCompleteVertex from = copies.get(e.getFrom());
            MTCompleteVertex to = copies.get(e.getTo());
            // The edge's own type is used when present, else it is resolved by type ID.
            EdgeType type = e.getType() != null ? e.getType() : findEdgeType(e.getTypeID());
            // Only edges whose two ends were both copied are recreated; edges to vertices outside
            // the copy are dropped.
            if (from == null || to == null || type == null) {
                continue;
            }
            List<Point> points = copy(e.getPath().getControlPoints());
            // Bends move by the same offset as the vertices, so the copied edge keeps its shape.
            points.forEach(p -> p.translate(dx, dy));
            edits.add(createEdge(type, e.getEdgeRouter(), from, to, points, e.getTitle(getLanguage()), null, null));
            // The new edges are found as the source copy's outgoing edges that reach the target
            // copy.
            newEdges.addAll(from.getOutEdges().stream().filter(x -> x.getTo() == to).toList());
        }
        // The selection moves to the copies before the compound edit is returned.
        fireSelect(newVertices, newEdges);
        return compound(edits.toArray(new UndoableEdit[0]));
    }

    // ---------------------------------------------------------------- move and resize

    @Override
    public void startMove(Selection selection, boolean grid, boolean snap) {
        // All state from an earlier sequence is dropped, so a sequence that was never finished
        // leaves nothing behind.
        startBounds.clear();
        startPoints.clear();
        movedEdges.clear();
        startLabels.clear();
        useGrid = grid;
        useSnap = snap;
        pendingEdit = null;
        for (MTCompleteVertex v : selection.getVertices()) {
            // Frozen vertices stay put even when selected.
            if (isMovable(v)) {
                startBounds.put(v, new Rectangle(v.getBounds()));
                for (MTCompleteVertex inner : heldBy(v)) {
                    // Vertices inside a moved holder move with it; putIfAbsent keeps the first
                    // start bounds recorded when two holders contain one vertex.
                    startBounds.putIfAbsent(inner, new Rectangle(inner.getBounds()));
                }
            }
        }
        for (MTCompleteVertex v : startBounds.keySet()) {
            // Every edge touching a moving vertex is recorded so its ends can follow.
            for (MTCompleteEdge e : v.getInEdges()) {
                startPoints.putIfAbsent(e, copy(e.getPath().getControlPoints()));
            }
            for (MTCompleteEdge e : v.getOutEdges()) {
                startPoints.putIfAbsent(e, copy(e.getPath().getControlPoints()));
            }
        }
        for (MTCompleteEdge e : selection.getEdges()) {
            // Selected edges move whole only when at least one end is not frozen.
            if (isMovable(e)) {
                startPoints.putIfAbsent(e, copy(e.getPath().getControlPoints()));
                movedEdges.add(e);
            }
        }
        startPoints.keySet().forEach(e -> startLabels.put(e, e.getLabelBounds()));
    }

    /**
     * Returns the non-holder vertices lying wholly inside the holder; nested holders are not
     * carried along.
     */
    private List<MTCompleteVertex> heldBy(MTCompleteVertex holder) {
        if (!holder.isHolder()) {
            return List.of();
        }
        return data.getVertices().stream()
                .filter(v -> v != holder && !v.isHolder() && holder.getBounds().contains(v.getBounds()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean canMove(Selection selection, Point offset) {
        for (MTCompleteVertex v : selection.getVertices()) {
            // Each vertex is checked from its start bounds. Example: start x 10 and offset -15
            // give -5, so the move is refused.
            Rectangle start = startBounds.getOrDefault(v, v.getBounds());
            if (start.x + offset.x < 0 || start.y + offset.y < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void move(Point point, boolean constrain, boolean valueAdjusting) throws ValidationException {
        // Does nothing unless startMove recorded something.
        if (startBounds.isEmpty() && startPoints.isEmpty()) {
            return;
        }
        // The point is the offset from the start of the drag, not an absolute position.
        Point offset = new Point(point);
        // Constraint keeps only the larger axis. Example: (30,-10) becomes (30,0); a tie such as
        // (10,10) keeps y.
        if (constrain) {
            if (Math.abs(offset.x) > Math.abs(offset.y)) {
                offset.y = 0;
            } else {
                offset.x = 0;
            }
        }
        Optional<SnapSupport> snap = getSnap();
        if (!startBounds.isEmpty()) {
            // Snapping and the grid are worked out for the first recorded vertex only, and the
            // resulting offset is applied to all, so their relative positions stay.
            MTCompleteVertex lead = startBounds.keySet().iterator().next();
            Rectangle moved = new Rectangle(startBounds.get(lead));
            moved.translate(offset.x, offset.y);
            if (useSnap && snap.isPresent()) {
                // Snap targets are the visible vertices that are not moving.
                List<MTCompleteVertex> others = getVisibleVertices().stream()
                        .filter(v -> !startBounds.containsKey(v)).collect(Collectors.toList());
                Point snapped = snap.get().snap(moved, others);
                offset.translate(snapped.x - moved.x, snapped.y - moved.y);
                moved.setLocation(snapped);
            }
            Grid grid = Grid.instance();
            if (useGrid && grid.isOn()) {
                // The grid shifts the lead's top-left corner onto the grid; the difference is
                // added to the shared offset.
                offset.x += grid.getX(moved.x) - moved.x;
                offset.y += grid.getY(moved.y) - moved.y;
            }
        }
        for (Map.Entry<MTCompleteVertex, Rectangle> entry : startBounds.entrySet()) {
            Rectangle b = new Rectangle(entry.getValue());
            // Each axis is clamped so no vertex goes below 0. Example: start x 5 and offset -20
            // translate by -5, to x 0.
            b.translate(Math.max(offset.x, -entry.getValue().x), Math.max(offset.y, -entry.getValue().y));
            setBoundsWithLabels(entry.getKey(), b);
        }
        for (Map.Entry<MTCompleteEdge, List<Point>> entry : startPoints.entrySet()) {
            MTCompleteEdge e = entry.getKey();
            List<Point> points = copy(entry.getValue());
            // An edge moves whole when it is selected or both its ends move; then its bends and
            // label shift by the offset.
            boolean whole = movedEdges.contains(e)
                    || startBounds.containsKey(e.getFrom()) && startBounds.containsKey(e.getTo());
            if (whole) {
                points.forEach(p -> p.translate(offset.x, offset.y));
                e.getPath().setControlPoints(points);
                Rectangle label = startLabels.get(e);
                if (label != null) {
                    e.setLabelBounds(new Rectangle(label.x + offset.x, label.y + offset.y, label.width, label.height));
                }
            } else {
                // Otherwise only its ends are refitted from the start points, with the router used
                // only for straight paths.
                e.getPath().updateEndpoints(points, outline(e.getFrom()), outline(e.getTo()),
                        points.size() <= 2 ? e.getEdgeRouter() : null);
            }
        }
        // Nothing is saved here; the edit snapshots the current positions as the after state.
        pendingEdit = moveEdit(snap);
        fire(new ModelingModelEvent(this, ModelingModelEvent.BOUNDS_CHANGED, null, valueAdjusting));
    }

    /**
     * Before values come from the start snapshots; after values are read from the live objects
     * now.
     */
    private UndoableEdit moveEdit(Optional<SnapSupport> snap) {
        Map<MTCompleteVertex, Rectangle> before = new LinkedHashMap<>(startBounds);
        Map<MTCompleteVertex, Rectangle> after = new LinkedHashMap<>();
        before.keySet().forEach(v -> after.put(v, new Rectangle(v.getBounds())));
        Map<MTCompleteEdge, List<Point>> pointsBefore = new LinkedHashMap<>(startPoints);
        Map<MTCompleteEdge, List<Point>> pointsAfter = new LinkedHashMap<>();
        pointsBefore.keySet().forEach(e -> pointsAfter.put(e, copy(e.getPath().getControlPoints())));
        Map<MTCompleteEdge, Rectangle> labelsBefore = new LinkedHashMap<>(startLabels);
        Map<MTCompleteEdge, Rectangle> labelsAfter = new LinkedHashMap<>();
        labelsBefore.keySet().forEach(e -> labelsAfter.put(e, e.getLabelBounds()));
        return new MoveEdit(snap, () -> place(before, pointsBefore, labelsBefore),
                () -> place(after, pointsAfter, labelsAfter));
    }

    /**
     * Sets and saves every vertex and edge; labels is keyed like points, since startLabels is
     * built from the keys of startPoints.
     */
    private void place(Map<MTCompleteVertex, Rectangle> bounds, Map<MTCompleteEdge, List<Point>> points,
            Map<MTCompleteEdge, Rectangle> labels) {
        bounds.forEach((v, b) -> {
            setBoundsWithLabels(v, b);
            saveVertex(v);
        });
        points.forEach((e, p) -> {
            e.getPath().setControlPoints(copy(p));
            e.setLabelBounds(labels.get(e));
            saveEdge(e);
        });
        fire(new ModelingModelEvent(this, ModelingModelEvent.BOUNDS_CHANGED));
    }

    /**
     * Sets the bounds of the vertex; its labels keep their place beside it, and a label that fills the
     * vertex keeps filling it.
     */
    private static void setBoundsWithLabels(MTCompleteVertex v, Rectangle bounds) {
        // A label equal to the old bounds becomes the new bounds, so it keeps filling the vertex;
        // any other label keeps its size and moves with the top-left corner. Example: old
        // (0,0,100,50), label (0,-20,100,20), new (10,10,200,60) give label (10,-10,100,20).
        Rectangle old = v.getBounds();
        for (MTLanguage lang : v.getLanguages()) {
            Rectangle lb = v.getLabelBounds(lang);
            if (lb != null) {
                Rectangle moved = new Rectangle(lb.equals(old) ? bounds : lb);
                if (!lb.equals(old)) {
                    moved.translate(bounds.x - old.x, bounds.y - old.y);
                }
                v.setLabelBounds(lang, moved);
            }
        }
        // Set last because the old bounds must be read first.
        v.setBounds(new Rectangle(bounds));
    }

    private Optional<SnapSupport> getSnap() {
        // Snapping needs a shell with an enabled snap manager.
        if (shell == null || shell.getSnapManager() == null || !shell.getSnapManager().isEnabled()) {
            return Optional.empty();
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        // The configured gap may be null, and is passed to SnapSupport as is.
        Insets gap = conf == null ? null : conf.getMethodSupportGap();
        return Optional.of(shell.getSnapManager().getSnap(data, () -> new SnapSupport(gap)));
    }

    /** Returns the edit of the move or resize in progress, or null. */
    public UndoableEdit getEdit() {
        return pendingEdit;
    }

    @Override
    public UndoableEdit finishMove() {
        // move never saves, so the vertices and edges are saved here; the returned edit is null
        // when move was never called.
        UndoableEdit edit = pendingEdit;
        startBounds.keySet().forEach(this::saveVertex);
        startPoints.keySet().forEach(this::saveEdge);
        // Snap state is cleared at the end of every sequence, whether finished or cancelled.
        getSnap().ifPresent(SnapSupport::clear);
        startBounds.clear();
        startPoints.clear();
        movedEdges.clear();
        startLabels.clear();
        pendingEdit = null;
        // The final event has valueAdjusting false, after resize events that always sent true.
        fire(new ModelingModelEvent(this, ModelingModelEvent.BOUNDS_CHANGED, null, false));
        return edit;
    }

    @Override
    public void cancelMove() {
        // Restores and saves the start state; no edit is produced.
        place(startBounds, startPoints, startLabels);
        getSnap().ifPresent(SnapSupport::clear);
        startBounds.clear();
        startPoints.clear();
        movedEdges.clear();
        startLabels.clear();
        pendingEdit = null;
    }

    @Override
    public void startResize(Selection selection, Direction direction, boolean grid, boolean proportional) {
        // Only resizable vertices take part; edges are recorded only because they touch these
        // vertices.
        List<MTCompleteVertex> resizable = selection.getVertices().stream().filter(this::isResizable)
                .collect(Collectors.toList());
        // Snap is turned off for resizing.
        startMove(new se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection(null, data, false, null,
                resizable, List.of(), null, null), grid, false);
        // only the resized vertices themselves change; vertices inside a holder keep their bounds
        startBounds.keySet().retainAll(resizable);
        // Kept for every resize call until the next startMove or startResize.
        resizeDirection = direction;
        resizeProportional = proportional;
    }

    @Override
    public boolean canResize(Selection selection, Direction direction, Point point) {
        for (MTCompleteVertex v : selection.getVertices()) {
            if (isResizable(v)) {
                // Checked without the proportional option, from the start bounds.
                Rectangle r = resized(startBounds.getOrDefault(v, v.getBounds()), direction, point, false, v);
                if (r.width < MIN_SIZE || r.height < MIN_SIZE) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void resize(Point point, boolean proportional) throws ValidationException {
        for (Map.Entry<MTCompleteVertex, Rectangle> entry : startBounds.entrySet()) {
            // Each vertex starts from its own start bounds with the same offset; it keeps
            // proportions when asked now, when asked at start, or when the vertex locks them.
            Rectangle r = resized(entry.getValue(), resizeDirection, point, proportional || resizeProportional,
                    entry.getKey());
            // The right and bottom edges and the top-left corner are snapped separately, then the
            // size is recomputed and kept at least MIN_SIZE.
            if (useGrid && Grid.instance().isOn()) {
                int right = Grid.instance().getX(r.x + r.width);
                int bottom = Grid.instance().getY(r.y + r.height);
                r.x = Grid.instance().getX(r.x);
                r.y = Grid.instance().getY(r.y);
                r.width = Math.max(MIN_SIZE, right - r.x);
                r.height = Math.max(MIN_SIZE, bottom - r.y);
            }
            setBoundsWithLabels(entry.getKey(), r);
        }
        for (Map.Entry<MTCompleteEdge, List<Point>> entry : startPoints.entrySet()) {
            MTCompleteEdge e = entry.getKey();
            List<Point> points = copy(entry.getValue());
            // Edges are never moved whole during a resize; only their ends are refitted from the
            // start points.
            e.getPath().updateEndpoints(points, outline(e.getFrom()), outline(e.getTo()),
                    points.size() <= 2 ? e.getEdgeRouter() : null);
        }
        // The resize edit carries no snap support; valueAdjusting is always true here.
        pendingEdit = moveEdit(Optional.empty());
        fire(new ModelingModelEvent(this, ModelingModelEvent.BOUNDS_CHANGED, null, true));
    }

    /**
     * The offset moves the sides named by the direction. Example: NORTH_WEST from (100,100,50,40)
     * by (10,5) gives (110,105,40,35).
     */
    private static Rectangle resized(Rectangle start, Direction dir, Point offset, boolean proportional,
            MTCompleteVertex v) {
        int x = start.x;
        int y = start.y;
        int w = start.width;
        int h = start.height;
        switch (dir) {
            case NORTH_WEST -> { x += offset.x; w -= offset.x; y += offset.y; h -= offset.y; }
            case NORTH -> { y += offset.y; h -= offset.y; }
            case NORTH_EAST -> { w += offset.x; y += offset.y; h -= offset.y; }
            case EAST -> w += offset.x;
            case SOUTH_EAST -> { w += offset.x; h += offset.y; }
            case SOUTH -> h += offset.y;
            case SOUTH_WEST -> { x += offset.x; w -= offset.x; h += offset.y; }
            case WEST -> { x += offset.x; w -= offset.x; }
        }
        // Height follows the new width at the start ratio, and north handles keep the bottom edge
        // fixed. Example: a 100x50 start widened to 120 becomes 60 high.
        if ((proportional || v.isLockedProportions()) && start.width > 0 && start.height > 0) {
            double ratio = (double) start.height / start.width;
            h = (int) Math.round(w * ratio);
            if (dir == Direction.NORTH || dir == Direction.NORTH_WEST || dir == Direction.NORTH_EAST) {
                y = start.y + start.height - h;
            }
        }
        return new Rectangle(x, y, w, h);
    }

    @Override
    public UndoableEdit finishResize() {
        // A resize is finished exactly like a move.
        return finishMove();
    }

    @Override
    public void cancelResize() {
        cancelMove();
    }

    // ---------------------------------------------------------------- sizes, labels and look

    @Override
    public UndoableEdit setDefaultSize(Selection selection) throws ValidationException {
        // Non-resizable vertices are left out; the top-left corner stays and the size becomes the
        // variant's default.
        List<MTCompleteVertex> vertices = selection.getVertices().stream().filter(this::isResizable)
                .collect(Collectors.toList());
        return bounds("Default size", vertices, v -> new Rectangle(v.getBounds().getLocation(),
                getDefaultSize(v.getSymbol().getVariant())));
    }

    @Override
    public UndoableEdit setDefaultLabelSize(Selection selection) throws ValidationException {
        MTLanguage lang = getLanguage();
        // The current-language label is set to the vertex bounds, so it fills the vertex.
        return change("Default label size", selection.getVertices(), v -> v.getLabelBounds(lang),
                (v, r) -> v.setLabelBounds(lang, r == null ? null : new Rectangle(r)),
                v -> new Rectangle(v.getBounds()), this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, MTCompleteVertex source) {
        MTLanguage lang = getLanguage();
        Rectangle sb = source.getBounds();
        Rectangle sl = source.getLabelBounds(lang);
        // Copies the source label's offset and size relative to its vertex. Example: source at
        // (0,0) with label (10,60,80,20) and a target at (200,100) give (210,160,80,20).
        return change("Label bounds", vertices, v -> v.getLabelBounds(lang),
                (v, r) -> v.setLabelBounds(lang, r == null ? null : new Rectangle(r)),
                v -> sl == null ? v.getLabelBounds(lang) : new Rectangle(v.getBounds().x + sl.x - sb.x,
                        v.getBounds().y + sl.y - sb.y, sl.width, sl.height),
                this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean b) {
        MTLanguage lang = getLanguage();
        return change("Centre labels", vertices, v -> v.getLabelBounds(lang),
                (v, r) -> v.setLabelBounds(lang, r == null ? null : new Rectangle(r)), v -> {
                    // With b false, or no label, the label stays, yet an edit is still produced.
                    Rectangle lb = v.getLabelBounds(lang);
                    if (!b || lb == null) {
                        return lb;
                    }
                    Point c = center(v.getBounds());
                    // The label keeps its size and is centred on the vertex's centre.
                    return new Rectangle(c.x - lb.width / 2, c.y - lb.height / 2, lb.width, lb.height);
                }, this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices, MTLanguage language, boolean b) {
        return vertexProperty("Translated", vertices, "translated." + language.getID(), v -> Boolean.toString(b));
    }

    @Override
    public UndoableEdit setFreeze(Selection selection, boolean b) {
        // Frozen vertices are no longer movable or resizable.
        return change("Freeze", selection.getVertices(), MTCompleteVertex::isFrozen, MTCompleteVertex::setFrozen,
                v -> b, this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean b) {
        return change("Lock proportions", vertices, MTCompleteVertex::isLockedProportions,
                MTCompleteVertex::setLockedProportions, v -> b, this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean b) {
        return change("Show labels", vertices, MTCompleteVertex::isShowLabel, MTCompleteVertex::setShowLabel,
                v -> b, this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean b) {
        return change("Holder", vertices, MTCompleteVertex::isHolder, MTCompleteVertex::setHolder, v -> b,
                this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices, boolean b) {
        return change("Home model", vertices, MTCompleteVertex::isOwningSymbol, MTCompleteVertex::setOwningSymbol,
                v -> b, this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    @Override
    public UndoableEdit setAlignToGrid(Selection selection) {
        Grid grid = Grid.instance();
        // Only movable vertices are aligned, and bounds() makes their edges follow.
        return bounds("Align to grid", selection.getVertices().stream().filter(this::isMovable)
                .collect(Collectors.toList()), v -> grid.lockCenterToGrid(v.getBounds()));
    }

    @Override
    public UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL url) {
        // The image is stored as the URL's external form; null clears it.
        return vertexProperty("Image", vertices, "image", v -> url == null ? null : url.toExternalForm());
    }

    @Override
    public UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke stroke, Color color) {
        // Width and colour are two property edits combined into one.
        return compound(
                vertexProperty("Border", vertices, "border.width",
                        v -> stroke == null ? null : Float.toString(stroke.getLineWidth())),
                vertexProperty("Border", vertices, "border.color",
                        v -> color == null ? null : Integer.toString(color.getRGB())));
    }

    @Override
    public UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color color) {
        return vertexProperty("Label colour", vertices, "label.color",
                v -> color == null ? null : Integer.toString(color.getRGB()));
    }

    @Override
    public UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font font) {
        return vertexProperty("Label font", vertices, "label.font", v -> font == null ? null : encodeFont(font));
    }

    @Override
    public UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices, MTColorTransformer transformer) {
        // Only RGB transformers are stored as a fill colour; any other transformer clears it.
        return vertexProperty("Fill", vertices, "fill.color", v -> transformer instanceof MTRgbColorTransformer rgb
                ? Integer.toString(rgb.getColor().getRGB()) : null);
    }

    /** Writes a font the way {@link Font#decode(String)} reads it. */
    public static String encodeFont(Font font) {
        // Example: Dialog bold, size 12, gives "Dialog-BOLD-12".
        String style = font.isBold() && font.isItalic() ? "BOLDITALIC"
                : font.isBold() ? "BOLD" : font.isItalic() ? "ITALIC" : "PLAIN";
        return font.getName() + "-" + style + "-" + font.getSize();
    }

    @Override
    public UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType layerType) {
        Map<MTCompleteVertex, MTLayerType> before = new LinkedHashMap<>();
        // Each vertex's old layer type, or null when it has no layer, is kept for undo.
        vertices.forEach(v -> before.put(v, v.getLayer() == null ? null : v.getLayer().getLayerType()));
        Runnable redo = () -> {
            vertices.forEach(v -> {
                data.moveVertexToLayerType(v, layerType);
                saveVertex(v);
            });
            fire(new ModelingModelEvent(this, ModelingModelEvent.VERTEX_LAYER_CHANGED));
        };
        Runnable undo = () -> {
            before.forEach((v, t) -> {
                data.moveVertexToLayerType(v, t);
                saveVertex(v);
            });
            fire(new ModelingModelEvent(this, ModelingModelEvent.VERTEX_LAYER_CHANGED));
        };
        redo.run();
        return new ChangeEdit("Move to layer", undo, redo);
    }

    @Override
    public UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition depthPosition) {
        // Sorts all vertices by z-order, moves the one vertex, then renumbers all of them 0 to
        // n-1. Example: A, B, C with A moved NEXT_OUTWARD becomes B, A, C with z-orders 0, 1, 2.
        List<MTCompleteVertex> order = data.getVertices().stream()
                .sorted(Comparator.comparingInt(MTCompleteVertex::getZOrder)).collect(Collectors.toList());
        int index = order.indexOf(vertex);
        order.remove(vertex);
        switch (depthPosition) {
            case NEXT_OUTWARD -> order.add(Math.min(order.size(), index + 1), vertex);
            case NEXT_INWARD -> order.add(Math.max(0, index - 1), vertex);
            case OUTERMOST -> order.add(vertex);
            case INNERMOST -> order.add(0, vertex);
        }
        Map<MTCompleteVertex, Integer> newOrder = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            newOrder.put(order.get(i), i);
        }
        // Every vertex is part of the change, so undo restores all the original numbers.
        return change("Order", order, MTCompleteVertex::getZOrder, MTCompleteVertex::setZOrder, newOrder::get,
                this::saveVertex, ModelingModelEvent.CONTENT_CHANGED);
    }

    // ---------------------------------------------------------------- alignment

    @Override
    public UndoableEdit alignVertices(Selection selection, AlignType alignType) {
        List<MTCompleteVertex> vertices = selection.getVertices().stream().filter(this::isMovable)
                .collect(Collectors.toList());
        if (vertices.isEmpty()) {
            return compound();
        }
        // The lead selection is the reference when it is movable; otherwise the first movable
        // vertex is.
        MTCompleteVertex lead = selection.getLeadSelection() != null && vertices.contains(selection.getLeadSelection())
                ? selection.getLeadSelection() : vertices.get(0);
        // A copy of the lead's bounds, so the targets are computed from where the lead was before
        // anything moved.
        Rectangle l = new Rectangle(lead.getBounds());
        Map<MTCompleteVertex, Rectangle> target = new HashMap<>();
        switch (alignType) {
            case ALIGN_LEFT_EDGE -> vertices.forEach(v -> target.put(v, at(v, l.x, v.getBounds().y)));
            case ALIGN_RIGHT_EDGE -> vertices.forEach(v -> target.put(v,
                    at(v, l.x + l.width - v.getBounds().width, v.getBounds().y)));
            case ALIGN_TOP -> vertices.forEach(v -> target.put(v, at(v, v.getBounds().x, l.y)));
            case ALIGN_BOTTOM -> vertices.forEach(v -> target.put(v,
                    at(v, v.getBounds().x, l.y + l.height - v.getBounds().height)));
            case ALIGN_HORIZONTAL -> vertices.forEach(v -> target.put(v,
                    at(v, v.getBounds().x, (int) l.getCenterY() - v.getBounds().height / 2)));
            case ALIGN_VERTICAL -> vertices.forEach(v -> target.put(v,
                    at(v, (int) l.getCenterX() - v.getBounds().width / 2, v.getBounds().y)));
            case ALIGN_VERTICAL_HORIZONTAL -> vertices.forEach(v -> target.put(v,
                    at(v, (int) l.getCenterX() - v.getBounds().width / 2,
                            (int) l.getCenterY() - v.getBounds().height / 2)));
            // sized leaves vertices that are not resizable at their bounds.
            case ALIGN_WIDTH -> vertices.forEach(v -> target.put(v, sized(v, l.width, v.getBounds().height)));
            case ALIGN_HEIGHT -> vertices.forEach(v -> target.put(v, sized(v, v.getBounds().width, l.height)));
            case ALIGN_SIZE -> vertices.forEach(v -> target.put(v, sized(v, l.width, l.height)));
            case ALIGN_HORIZONTAL_SPACING -> spread(vertices, true, target);
            case ALIGN_VERTICAL_SPACING -> spread(vertices, false, target);
            case ALIGN_CIRCLE -> {
                Rectangle all = new Rectangle(l);
                vertices.forEach(v -> all.add(v.getBounds()));
                // The circle spans the box around all the vertices, with a radius of half its
                // larger side.
                int radius = Math.max(all.width, all.height) / 2;
                for (int i = 0; i < vertices.size(); i++) {
                    // Vertices are spread evenly in list order, starting right of the centre.
                    // Example: four vertices sit at 0, 90, 180 and 270 degrees.
                    double a = 2 * Math.PI * i / vertices.size();
                    MTCompleteVertex v = vertices.get(i);
                    target.put(v, at(v, (int) (all.getCenterX() + radius * Math.cos(a)) - v.getBounds().width / 2,
                            (int) (all.getCenterY() + radius * Math.sin(a)) - v.getBounds().height / 2));
                }
            }
        }
        // Vertices without a target keep their bounds; bounds() makes their edges follow.
        return bounds("Align", vertices, v -> target.getOrDefault(v, v.getBounds()));
    }

    private static Rectangle at(MTCompleteVertex v, int x, int y) {
        return new Rectangle(x, y, v.getBounds().width, v.getBounds().height);
    }

    private Rectangle sized(MTCompleteVertex v, int w, int h) {
        return isResizable(v) ? new Rectangle(v.getBounds().x, v.getBounds().y, w, h) : v.getBounds();
    }

    private static void spread(List<MTCompleteVertex> vertices, boolean horizontal,
            Map<MTCompleteVertex, Rectangle> target) {
        List<MTCompleteVertex> sorted = new ArrayList<>(vertices);
        // Sorted by centre; the first and last centres stay and the others are spaced evenly
        // between them. Example: centres 0, 10 and 100 give 0, 50 and 100.
        sorted.sort(Comparator.comparingDouble(v -> horizontal ? v.getBounds().getCenterX() : v.getBounds().getCenterY()));
        double first = horizontal ? sorted.get(0).getBounds().getCenterX() : sorted.get(0).getBounds().getCenterY();
        MTCompleteVertex lastVertex = sorted.get(sorted.size() - 1);
        double last = horizontal ? lastVertex.getBounds().getCenterX() : lastVertex.getBounds().getCenterY();
        double step = sorted.size() > 1 ? (last - first) / (sorted.size() - 1) : 0;
        for (int i = 0; i < sorted.size(); i++) {
            MTCompleteVertex v = sorted.get(i);
            int c = (int) (first + step * i);
            target.put(v, horizontal ? at(v, c - v.getBounds().width / 2, v.getBounds().y)
                    : at(v, v.getBounds().x, c - v.getBounds().height / 2));
        }
    }

    // ---------------------------------------------------------------- patterns

    private Optional<MethodSupport> methodSupport() {
        // The look and feel with the highest priority for this model type decides the method
        // support.
        return ModelingLookAndFeel.findPrio(lookAndFeels, getModelType(), laf -> laf.getMethodSupport(data));
    }

    private Optional<List<PreferredOutput>> patternBetween(MTCompleteVertex p, MTCompleteVertex q) {
        Rectangle a = p.getBounds();
        Rectangle b = q.getBounds();
        // The dominant axis decides the direction; equal distances count as vertical.
        boolean horizontal = Math.abs(a.getCenterY() - b.getCenterY()) < Math.abs(a.getCenterX() - b.getCenterX());
        MethodSupport.Direction dir = horizontal
                ? a.getCenterX() < b.getCenterX() ? MethodSupport.Direction.RIGHT : MethodSupport.Direction.LEFT
                : a.getCenterY() < b.getCenterY() ? MethodSupport.Direction.BOTTOM : MethodSupport.Direction.TOP;
        Optional<MethodSupport> support = methodSupport();
        if (support.isEmpty()) {
            return Optional.empty();
        }
        List<PreferredOutput> chain = new ArrayList<>();
        SymbolType type = p.getType();
        // Follows the first preferred output of each type for at most four steps, and stops early
        // when the chain returns to p's type.
        for (int i = 0; i < 4; i++) {
            List<PreferredOutput> outputs = support.get().getPreferredOutputs(type, dir);
            if (outputs == null || outputs.isEmpty()) {
                break;
            }
            PreferredOutput out = outputs.get(0);
            chain.add(out);
            type = out.getTargetSymbolType();
            if (type.equals(p.getType())) {
                break;
            }
        }
        // No method support or no preferred output means no pattern.
        return chain.isEmpty() ? Optional.empty() : Optional.of(chain);
    }

    @Override
    public boolean hasPattern(MTCompleteVertex pVertex, MTCompleteVertex qVertex) {
        return pVertex != null && qVertex != null && patternBetween(pVertex, qVertex).isPresent();
    }

    @Override
    public List<UndoableEdit> addPattern(MTCompleteVertex pVertex, MTCompleteVertex qVertex, EdgeRouter edgeRouter) {
        List<UndoableEdit> edits = new ArrayList<>();
        Optional<List<PreferredOutput>> chain = patternBetween(pVertex, qVertex);
        if (chain.isEmpty()) {
            return edits;
        }
        Rectangle a = pVertex.getBounds();
        Rectangle b = qVertex.getBounds();
        boolean horizontal = Math.abs(a.getCenterY() - b.getCenterY()) < Math.abs(a.getCenterX() - b.getCenterX());
        // Orders the ends by position, so the pattern runs left to right or top to bottom.
        boolean swap = horizontal ? a.x > b.x : a.y > b.y;
        MTCompleteVertex first = swap ? qVertex : pVertex;
        MTCompleteVertex last = swap ? pVertex : qVertex;
        Rectangle fb = first.getBounds();
        Rectangle lb = last.getBounds();
        List<DefaultModelingPattern.VariantDimension> pattern = new ArrayList<>();
        for (PreferredOutput out : chain.get()) {
            // Each step of the chain uses the first variant of its target symbol type at its
            // default size.
            SymbolVariant variant = out.getTargetSymbolType().getVariants().get(0);
            pattern.add(new DefaultModelingPattern.VariantDimension(variant, getDefaultSize(variant)));
        }
        RepositoryConfiguration conf = getRepositoryConfiguration();
        // Without a configured pattern gap, 30 is used on every side.
        Insets gap = conf == null || conf.getPatternGap() == null ? new Insets(30, 30, 30, 30) : conf.getPatternGap();
        // The pattern starts at the middle of the first vertex's right side, or bottom side.
        Point start = horizontal ? new Point(fb.x + fb.width, (int) fb.getCenterY())
                : new Point((int) fb.getCenterX(), fb.y + fb.height);
        // Space is measured to the near side of the last vertex.
        double space = horizontal ? lb.x - start.x : lb.y - start.y;
        Iterator<DefaultModelingPattern.SemiVertex> it = DefaultModelingPattern.lazyPattern(pattern,
                last.getSymbol().getVariant(), start, space, gap, horizontal);
        MTCompleteVertex previous = first;
        int index = 0;
        while (it.hasNext()) {
            DefaultModelingPattern.SemiVertex semi = it.next();
            // Chain entries are reused in a cycle when the pattern yields more vertices than the
            // chain has steps.
            PreferredOutput out = chain.get().get(index % chain.get().size());
            try {
                MTCompleteSymbol symbol = createSymbol(semi.getVertexVariant(), "");
                AddSymbolEdit add = (AddSymbolEdit) addSymbol(symbol, true, semi.getVertexBounds(), getDefaultFont(),
                        getDefaultFontColor());
                edits.add(add);
                edits.add(connect(previous, add.getVertex(), out.getEdgeType(), out.isReverse(), edgeRouter));
                previous = add.getVertex();
            } catch (MTRemoteChangeException ex) {
                errorHandler.remoteChangeException(ex);
                // A failed symbol creation stops the pattern; the vertices already placed are
                // still linked to the last vertex.
                break;
            }
            index++;
        }
        // The closing edge takes the type of the chain entry after the last placed vertex and is
        // never reversed.
        EdgeType closing = chain.get().get(index % chain.get().size()).getEdgeType();
        edits.add(connect(previous, last, closing, false, edgeRouter));
        return edits;
    }

    private UndoableEdit connect(MTCompleteVertex from, MTCompleteVertex to, EdgeType type, boolean reverse,
            EdgeRouter router) {
        // Reversing swaps the ends before the points are laid out.
        MTCompleteVertex s = reverse ? to : from;
        MTCompleteVertex t = reverse ? from : to;
        // Without a router the edge is a straight line between the centres; otherwise the router
        // gives its default points for the two outlines.
        List<Point> points = router == null
                ? List.of(center(s.getBounds()), center(t.getBounds()))
                : router.getDefaultControlPoints(outline(s), outline(t));
        return createEdge(type, router, s, t, points, "", getDefaultFont(), getDefaultFontColor());
    }

    // ---------------------------------------------------------------- lock and reload

    @Override
    public void releaseLock() {
        lockState.releaseLock();
    }

    @Override
    public void reload() {
        // A null load means the model is gone: listeners get MODEL_CLOSED and the old data is
        // kept.
        MTCompleteModel reloaded = data.load();
        if (reloaded == null) {
            fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_CLOSED));
            return;
        }
        data = reloaded;
        // Visibility is carried over by UUID, since the reloaded layer types are new objects; when
        // none was visible before, every layer type becomes visible.
        Set<String> visibleIDs = visibleLayerTypes.stream().map(MTLayerType::getUUID).collect(Collectors.toSet());
        visibleLayerTypes.clear();
        getLayerTypes().stream().filter(t -> visibleIDs.contains(t.getUUID()) || visibleIDs.isEmpty())
                .forEach(visibleLayerTypes::add);
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.MODEL_DATA_CHANGED);
        for (ModelingModelListener l : listeners.getListeners(ModelingModelListener.class)) {
            // Each listener gets modelLoaded and then modelChanged with the same event.
            l.modelLoaded(evt);
            l.modelChanged(evt);
        }
    }

    @Override
    public String toString() {
        return "DefaultModelingModel[" + Objects.toString(data.getTitle()) + "]";
    }
}
