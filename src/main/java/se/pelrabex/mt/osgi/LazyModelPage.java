/*
 * Shows one model as a page in the binder, and puts off both loading the model and building its
 * Swing UI until they are needed. load() fetches the complete model on a SwingWorker thread into a
 * LoadResult. loadUI then builds the modeling model, view, controller and selection model, but
 * only once the model is loaded, the page is selected and the shell is in modeling state;
 * whichever of load completion and page selection comes last triggers it. Until then, setters and
 * add/remove methods record extensions in a TypeMap and lists, which setUILoaded replays onto the
 * new components. Store and binder listeners registered in the constructor keep the tab title, the
 * cached model and the page itself in sync, and dispose unregisters them.
 */
package se.pelrabex.mt.osgi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.shell.modeling.impl.AttributeView;
import se.pelrabex.mt.shell.modeling.impl.DefaultBreakdownsModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.usagemonitor.UsageMonitor;

/**
 * Also a language listener, so the tab title follows the store's language even before the UI
 * exists.
 */
public class LazyModelPage implements Page<MTModelHeader>, MTLanguageListener {

    private static final Logger LOG = Logger.getLogger(LazyModelPage.class.getName());

    /**
     * Static, so it is shared by every page: toggling the attribute table on one page makes pages
     * built later open in the same layout, because loadUI reads it. True means only the model view
     * is shown, with no table below it.
     */
    static boolean maximizeViewPane = true;

    /**
     * The header passed in at construction. It stays the identity of the page (UUID, type, title)
     * whether or not the complete model has been loaded.
     */
    private final MTModelHeader mtModel;
    private final Binder binder;
    private final ShellImpl shell;
    private final MTStore store;
    private final Map<ModelType, AttributeFilter> attributeFilters;
    private final AttributeEventHandler attributeEventHandler;
    private final ResourceBundle langBundle;
    /**
     * Holds icons keyed by pixel size. Only 16, 24 and 32 are filled, so getIcon returns null for
     * any other size.
     */
    private final Map<Integer, Icon> iconMap;
    /**
     * The 24 px icon. It is switched to its loaded look in load's done(), whether the load
     * succeeded or not.
     */
    private final LazyModelPageIcon lazyIcon;
    /**
     * Created empty in the constructor and handed out by getComponent at once. loadUI later fills
     * it with either the modeling view alone or the split pane holding the view and the attribute
     * table.
     */
    private final JComponent viewContainer;
    /**
     * Keeps the latest list for each extension kind, so lists set before the UI exists can be
     * applied in setUILoaded.
     */
    private final TypeMap dependencies;
    /**
     * Pending and live selection listeners. They are kept even after the UI is loaded so that
     * removeSelectionListener and dispose can clear them.
     */
    private final List<SelectionListener> selectionListeners;
    /**
     * Callbacks waiting for the modeling model. They run once in setUILoaded and are then dropped.
     */
    private final List<Consumer<? super ModelingModel>> activationListeners;
    private final MissingRendererModelRenderer noModelRenderer;
    private final MissingRendererDrawableRenderer noDrawableRenderer;
    /**
     * The four attribute lists below are replayed into bottomView when toggleMaximizeViewPane
     * first creates it, since the table view may be built long after these were added.
     */
    private final List<AttributePresenter<?>> attributePresenters;
    private final List<AttributeEditor> attributeEditors;
    private final List<AttributeDataType> attributeDataTypes;
    private final List<AttributeAggregator> attributeAggregators;
    private final EventListenerList changeListenerList;
    /**
     * Handles store events only while the UI is not loaded. Once loaded, titleChangeListener on
     * the modeling model takes over title and close handling.
     */
    private final MTModelStoreListener unloadedTitleChangeListener;
    private final ModelingModelListener titleChangeListener;
    private final BinderListener pageActivatedListener;

    private String title;
    private WidgetFactory widgetFactory;
    private DrawableIconFactory drawableIconFactory;
    private RendererService rendererService;

    // TODO: It might be if useful to have a lifecycle. Maybe this kind of loading could
    // be solved better with a stateMachine?!

    // Page is the selected page in the binder
    private boolean active;

    // UI is initialized
    private boolean uiLoaded;

    // The result from loading the model in background.
    private LoadResult loadResult;

    private DefaultSelectionModel selectionModel;
    private JSplitPane splitPane;
    private DefaultModelingModel modelingModel;
    private DefaultModelingView modelingView;
    private DefaultModelingController modelingController;
    private ActionListener toggleMaximizeViewArea;
    /**
     * Stays null until the attribute table is first shown. Every add/remove of presenters,
     * editors, data types and aggregators checks for null before touching it.
     */
    private AttributeView bottomView;
    private AttributeFilter attributeFilter;
    /**
     * Present only when the table feature is enabled. It is the shell menu action whose selected
     * state mirrors whether the attribute table is shown.
     */
    private Optional<Action> sharedToggleMaximizeViewAreaAction = Optional.empty();
    private ImageRendererUtil imageRenderer;
    /**
     * Remembered so that setUILoaded can pass it to a view built after the handler was set.
     */
    private MTRemoteChangeHandler remoteChangeHandler;

    /**
     * Every argument is required non-null. The constructor registers with the binder and the model
     * store, so dispose must be called to undo that.
     */
    public LazyModelPage(MTModelHeader modelHeader,
                         Binder binder,
                         ShellImpl shell,
                         MTStore store,
                         Map<ModelType, AttributeFilter> attributeFilters,
                         AttributeEventHandler attributeEventHandler,
                         WidgetFactory widgetFactory,
                         DrawableIconFactory drawableIconFactory,
                         RendererService rendererService,
                         ResourceBundle langBundle) {
        Objects.requireNonNull(modelHeader);
        Objects.requireNonNull(binder);
        Objects.requireNonNull(shell);
        Objects.requireNonNull(store);
        Objects.requireNonNull(attributeFilters);
        Objects.requireNonNull(attributeEventHandler);
        Objects.requireNonNull(widgetFactory);
        Objects.requireNonNull(drawableIconFactory);
        Objects.requireNonNull(rendererService);
        Objects.requireNonNull(langBundle);

        this.mtModel = modelHeader;
        // The initial tab title uses the store's language at construction time. setLanguage and
        // languageChanged update it later.
        this.title = mtModel.getTitle(store.getCurrentLanguage());
        this.binder = binder;
        this.shell = shell;
        this.store = store;
        this.attributeFilters = attributeFilters;
        this.attributeEventHandler = attributeEventHandler;
        this.widgetFactory = widgetFactory;
        this.drawableIconFactory = drawableIconFactory;
        this.rendererService = rendererService;
        this.langBundle = langBundle;

        this.iconMap = new HashMap<>();
        this.lazyIcon = new LazyModelPageIcon(mtModel.getTypeID(), 24);

        this.viewContainer = new JPanel();
        this.dependencies = new TypeMap();
        this.selectionListeners = new ArrayList<>();
        this.activationListeners = new ArrayList<>();
        this.noModelRenderer = new MissingRendererModelRenderer(langBundle);
        this.noDrawableRenderer = new MissingRendererDrawableRenderer();
        this.attributePresenters = new ArrayList<>();
        this.attributeEditors = new ArrayList<>();
        this.attributeDataTypes = new ArrayList<>();
        this.attributeAggregators = new ArrayList<>();
        this.changeListenerList = new EventListenerList();
        // The callbacks hop onto the EDT with invokeLater before reading uiLoaded, title or
        // loadResult, so the page state is only touched on the same thread as the rest of the
        // page.
        this.unloadedTitleChangeListener = new MTModelStoreAdapter() {

            @Override
            public void modelRemoved(final String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                // A removed model closes its tab here only while unloaded. Once loaded, the
                // modeling model's listener handles closing.
                SwingUtilities.invokeLater(() -> {
                    // Remove this model page if it's unloaded and removed
                    if (!uiLoaded && modelUUID.equals(mtModel.getUUID())) {
                        shell.close(mtModel);
                    }
                });
            }

            @Override
            public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
                // Compares against the header's default title, not a language-specific one, and
                // fires a change only when the text actually differs.
                SwingUtilities.invokeLater(() -> {
                    // Update the title of the tab if it's unloaded
                    if (!uiLoaded && model.equals(mtModel) && !title.equals(model.getTitle())) {
                        setTitle(model.getTitle());
                    }
                });
            }

            @Override
            public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
                // The new revision's complete model is loaded on the calling thread, before the
                // EDT hop. Only the assignment of id and model happens on the EDT.
                final MTCompleteModel completeModel = model.load();
                SwingUtilities.invokeLater(() -> {
                    // Keep the load result in sync with the new revision
                    if (workspace.equals(store.getCurrentWorkspace())
                            && model.getUUID().equals(mtModel.getUUID())
                            && loadResult != null) {
                        loadResult.id = model.getID();
                        loadResult.model = completeModel;
                    }
                });
            }

        };
        // Attached to the modeling model in loadUI and detached in dispose. It reacts to event ids
        // 12 and 3 and ignores any other id.
        this.titleChangeListener = new ModelingModelAdapter() {

            @Override
            public void modelChanged(ModelingModelEvent evt) {
                // For event id 12, closes the shell tab for the model data, but only if the
                // modeling model and its data exist.
                if (evt.getID() == 12
                        && modelingModel != null
                        && modelingModel.getModelData() != null) {
                    // Close the tab of this model
                    shell.close(modelingModel.getModelData());
                }

                // For event id 3, takes the title from the event source's model data and fires a
                // title change only if it differs from the current one.
                if (evt.getID() == 3) {
                    String newTitle = evt.getSource().getModelData().getTitle();
                    if (!title.equals(newTitle)) {
                        setTitle(newTitle);
                    }
                }
            }

            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                // Keeps the cached complete model equal to what the modeling model holds, so
                // getContent returns the model actually being edited.
                loadResult.model = evt.getSource().getModelData();
            }

        };
        // Selecting this page is one of the triggers for building the UI. Selecting any other page
        // only clears active and never tears down a built UI.
        pageActivatedListener = new BinderAdapter() {
            @Override
            public void pageSelected(BinderEvent evt) {
                if (evt.getPage() == LazyModelPage.this) {
                    active = true;
                    loadUI();
                } else {
                    active = false;
                }
            }
        };

        // Initial state
        active = false;
        uiLoaded = false;

        // Initialize the icon map
        iconMap.put(16, new HiDpiIcon("icon:model/16/" + mtModel.getTypeID()));
        // The 24 px slot uses the lazy icon, so the tab icon can reflect load progress; the 16 and
        // 32 px icons are static.
        iconMap.put(24, lazyIcon);
        iconMap.put(32, new HiDpiIcon("icon:model/32/" + mtModel.getTypeID()));

        // Start listening
        binder.addBinderListener(pageActivatedListener);
        store.getModelStore().addMTModelStoreListener(unloadedTitleChangeListener);
    }


    /**
     * Must run on the EDT, because done() and loadUI touch Swing and page state there. The future
     * completes normally both when the UI is built and when the model came back null (with
     * loadResult reset). It completes exceptionally if get() or loadUI throws, for example when
     * validateModel rejects the model. If the page is already loaded, it returns an already
     * completed future without starting a worker.
     */
    public CompletableFuture<Void> load() {
        edt();

        CompletableFuture<Void> result = new CompletableFuture<>();
        if (isLoaded()) {
            result.complete(null);
        } else {
            // Load the model
            SwingWorker<LazyModelPage.LoadResult, Void> worker = new SwingWorker<>() {
                @Override
                protected LoadResult doInBackground() {
                    return loadModel(mtModel);
                }

                @Override
                protected void done() {
                    // Called before get(), so the icon leaves its loading look even when the load
                    // failed.
                    lazyIcon.setLoaded();
                    try {
                        loadResult = this.get();
                        // loadModel turns load errors into a null model instead of throwing. This
                        // branch therefore covers failed loads too, and resetting loadResult keeps
                        // isLoaded() false.
                        if (loadResult.model == null) {
                            String errorString = String.format("Trying to load model with id=%d returned null.", loadResult.id);
                            Logger.getLogger(LazyModelPage.class.getName()).log(Level.WARNING, errorString);
                            loadResult = null;
                        } else {
                            // Builds the UI only if the page is also active and the shell is in
                            // modeling state; otherwise page selection will build it later.
                            loadUI();
                        }
                        result.complete(null);
                    } catch (Exception ex) {
                        result.completeExceptionally(ex);
                    }
                }

            };
            worker.execute();
        }
        return result;
    }

    /**
     * Runs the callback at once if the UI exists. Otherwise it queues the callback for
     * setUILoaded, which calls it exactly once with the new modeling model.
     */
    public void onActivate(Consumer<? super ModelingModel> activationListener) {
        edt();

        if (uiLoaded) {
            activationListener.accept(modelingModel);
        } else {
            activationListeners.add(activationListener);
        }
    }

    public ModelType getModelType() {
        return mtModel.getType();
    }

    @Override
    public MTModelHeader getContent() {
        // Hands out the complete model once it is loaded and the header before that. Both carry
        // the UUID the shell uses to find the page.
        if (isLoaded() && loadResult.model != null) {
            return loadResult.model;
        } else {
            // Must return the header, which has the UUID
            return mtModel;
        }
    }

    @Override
    public JComponent getComponent() {
        return viewContainer;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        return () -> true;
    }

    /**
     * UI parts are torn down only if loadUI completed. The recorded lists and the constructor's
     * binder and store listeners are released in every case, so the page should not be used
     * afterwards.
     */
    @Override
    public void dispose() {
        if (uiLoaded) {
            // The snap entry is removed using the cached model, which modelLoaded and
            // revisionCreated keep current.
            shell.getSnapManager().removeSnap(loadResult.model);
            modelingView.dispose();
            if (bottomView != null) {
                bottomView.dispose();
            }

            modelingController.dispose();
            modelingModel.dispose();
            // Undoes the language listener and title listener that loadUI registered on the
            // modeling model.
            store.removeLanguageListener(modelingModel);
            modelingModel.removeModelingModelListener(titleChangeListener);

            // Removes the shared menu item under the same id and listener that loadUI used when
            // the table feature added it.
            shell.getShellActions().removeSharedMenuItem("view-model-matrix", toggleMaximizeViewArea);
        }

        // Clear references
        dependencies.clear();
        selectionListeners.clear();
        activationListeners.clear();
        attributePresenters.clear();
        attributeEditors.clear();
        attributeDataTypes.clear();
        attributeAggregators.clear();

        // Stop listening
        binder.removeBinderListener(pageActivatedListener);
        store.getModelStore().removeMTModelStoreListener(unloadedTitleChangeListener);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getIcon(int dimension) {
        return iconMap.get(dimension);
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        changeListenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        changeListenerList.remove(ChangeListener.class, cl);
    }

    /**
     * The image renderer exists only after loadUI, so it is updated only then. The title is
     * updated in either case.
     */
    @Override
    public void setLanguage(MTLanguage language) {
        if (uiLoaded) {
            imageRenderer.setLanguage(language);
        }

        // Update the tab title
        setTitle(mtModel.getTitle(language));
    }

    /**
     * Always returns true. The handler is stored for a view built later and also applied at once
     * to a live view.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        this.remoteChangeHandler = handler;
        if (uiLoaded) {
            modelingView.setRemoteChangeHandler(handler);
        }
        return true;
    }

    /**
     * Returns null until the UI is loaded, because the selection model is created in loadUI.
     */
    public Selection getCurrentSelection() {
        if (uiLoaded) {
            return selectionModel.getCurrentSelection();
        } else {
            return null;
        }
    }

    /**
     * Adds to the live selection model when it exists and always records the listener. setUILoaded
     * replays the list, so a listener added before loading is not lost.
     */
    public void addSelectionListener(SelectionListener l) {
        if (uiLoaded) {
            selectionModel.addSelectionListener(l);
        }
        selectionListeners.add(l);
    }

    /**
     * Removes from both places, mirroring addSelectionListener.
     */
    public void removeSelectionListener(SelectionListener l) {
        if (uiLoaded) {
            selectionModel.removeSelectionListener(l);
        }
        selectionListeners.remove(l);
    }

    /**
     * Each of these setters applies the list at once to the live controller, view or model when
     * the UI is loaded, and always stores it in dependencies. Storing replaces the earlier list
     * for that type, so the last call wins when setUILoaded replays.
     */
    public void setEdgeRouters(List<EdgeRouter> routers) {
        if (uiLoaded) {
            modelingController.setEdgeRouters(routers);
        }
        dependencies.put(EdgeRouter.class, routers);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
        if (uiLoaded) {
            modelingController.setModelingLookAndFeels(lookAndFeels);
        }
        dependencies.put(ModelingLookAndFeel.class, lookAndFeels);
    }

    public void setModelListeners(List<ModelListener> listeners) {
        if (uiLoaded) {
            modelingController.setModelListeners(listeners);
        }
        dependencies.put(ModelListener.class, listeners);
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        if (uiLoaded) {
            modelingController.setActionProviders(actionProviders);
        }
        dependencies.put(ModelingActionProvider.class, actionProviders);
    }

    public void setDrawableFactories(List<DrawableFactory> drawableFactories) {
        if (uiLoaded) {
            modelingController.setDrawableFactories(drawableFactories);
        }
        dependencies.put(DrawableFactory.class, drawableFactories);
    }

    public void setModelingRules(List<ModelingRules> modelingRules) {
        if (uiLoaded) {
            modelingController.setModelingRules(modelingRules);
        }
        dependencies.put(ModelingRules.class, modelingRules);
    }

    public void setModelDecorators(List<ModelDecorator> modelDecorators) {
        if (uiLoaded) {
            modelingView.setModelDecorators(modelDecorators);
        }
        dependencies.put(ModelDecorator.class, modelDecorators);
    }

    /**
     * Unlike the constructor, a null service is accepted here. The getters then fall back to the
     * missing-renderer placeholders.
     */
    public void setRendererService(RendererService rendererService) {
        this.rendererService = rendererService;

        if (uiLoaded) {
            // A fresh renderer is created from the service and shared by the view and the image
            // renderer, while the view gets its own drawable renderer.
            ModelRenderer renderer = getModelRenderer();
            modelingView.setRenderer(renderer);
            imageRenderer.setRenderer(renderer);
            modelingView.setDrawableRenderer(getDrawableRenderer());
        }
    }

    /**
     * Stored in a field rather than dependencies, since it is a single object and not a list;
     * setUILoaded reads the field.
     */
    public void setWidgetFactory(WidgetFactory widgetFactory) {
        if (uiLoaded) {
            modelingController.setWidgetFactory(widgetFactory);
        }
        this.widgetFactory = widgetFactory;
    }

    public void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        if (uiLoaded) {
            modelingController.setDrawableIconFactory(drawableIconFactory);
        }
        this.drawableIconFactory = drawableIconFactory;
    }

    public void setModelExtensions(List<ModelExtension> modelExtensions) {
        if (uiLoaded) {
            modelingModel.setModelExtensions(modelExtensions);
        }
        dependencies.put(ModelExtension.class, modelExtensions);
    }

    /**
     * The attribute methods push to the table view only once it exists, and always update the list
     * that toggleMaximizeViewPane replays when it creates the table.
     */
    public void addAttributePresenter(AttributePresenter<?> attributePresenter) {
        if (uiLoaded && bottomView != null) {
            bottomView.addPresenter(attributePresenter);
        }
        attributePresenters.add(attributePresenter);
    }

    public void removeAttributePresenter(AttributePresenter<?> attributePresenter) {
        if (uiLoaded && bottomView != null) {
            bottomView.removePresenter(attributePresenter);
        }
        attributePresenters.remove(attributePresenter);
    }

    public void addAttributeEditor(AttributeEditor attributeEditor) {
        if (uiLoaded && bottomView != null) {
            bottomView.addEditor(attributeEditor);
        }
        attributeEditors.add(attributeEditor);
    }

    public void removeAttributeEditor(AttributeEditor attributeEditor) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeEditor(attributeEditor);
        }
        attributeEditors.remove(attributeEditor);
    }

    public void addAttributeDataType(AttributeDataType attributeDataType) {
        if (uiLoaded && bottomView != null) {
            bottomView.addAttributeDataType(attributeDataType);
        }
        attributeDataTypes.add(attributeDataType);
    }

    public void removeAttributeDataType(AttributeDataType attributeDataType) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeAttributeDataType(attributeDataType);
        }
        attributeDataTypes.remove(attributeDataType);
    }

    public void addAttributeAggregator(AttributeAggregator attributeAggregator) {
        if (uiLoaded && bottomView != null) {
            bottomView.addAttributeAggregator(attributeAggregator);
        }
        attributeAggregators.add(attributeAggregator);
    }

    public void removeAttributeAggregator(AttributeAggregator attributeAggregator) {
        if (uiLoaded && bottomView != null) {
            bottomView.removeAttributeAggregator(attributeAggregator);
        }
        attributeAggregators.remove(attributeAggregator);
    }

    /**
     * Guards methods that change Swing components or page state, throwing IllegalStateException
     * off the event dispatch thread.
     */
    private void edt() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must be called from edt");
        }
    }

    private void setTitle(String title) {
        this.title = title;
        fireTitleChanged();
    }

    /**
     * EventListenerList stores pairs of class and listener in one flat array, so the loop steps by
     * two and reads the listener at i + 1. For example, with two listeners the array length is 4,
     * the loop visits i = 2 and then i = 0, and the listener added last is told first. A new
     * ChangeEvent is made for each matching listener.
     */
    private void fireTitleChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = changeListenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ChangeEvent event = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }

    /**
     * Means the background load finished with a non-null model. It says nothing about the UI,
     * which uiLoaded tracks.
     */
    private boolean isLoaded() {
        return loadResult != null;
    }

    /**
     * Runs at most once. It returns early until all four conditions hold: the UI is not yet built,
     * the model is loaded, the page is active and the shell is in modeling state. load's done()
     * and pageSelected both call it, so whichever comes last builds the UI.
     */
    private void loadUI() {
        if (uiLoaded || !isLoaded() || !active || shell.getState() != Shell.ShellState.MODELING) {
            // Skip if already done or not ready yet
            return;
        }

        // Throws IllegalStateException for an unreadable model or a model with no type. In that
        // case nothing below runs and uiLoaded stays false.
        MTCompleteModel model = validateModel(loadResult.model);

        // Must run before the modeling parts are built, because it sets attributeFilter, which the
        // table view uses later.
        manageAttributeFilters(model);

        List<ModelExtension> extensions = dependencies.get(ModelExtension.class);
        // The extensions list may be null if setModelExtensions was never called; setUILoaded
        // passes the same value again.
        modelingModel = new DefaultModelingModel(store, model, extensions, shell);
        store.addLanguageListener(modelingModel);
        selectionModel = new DefaultSelectionModel(modelingModel);
        modelingView = new DefaultModelingView(shell, shell.getGrid(),
                shell.getSnapManager(), shell.getMargin(),
                getModelRenderer(), getDrawableRenderer(),
                modelingModel, selectionModel, store.getCurrentRepository(),
                langBundle);
        // Starts without a table view; toggleMaximizeViewPane creates it on first use.
        bottomView = null;
        modelingModel.addModelingModelListener(titleChangeListener);

        DefaultBreakdownsModel breakdowns = new DefaultBreakdownsModel(store);
        imageRenderer = new ImageRendererUtil(rendererService,
                store.getCurrentRepository(),
                store.getCurrentLanguage());
        ModelingClipboardHandler clipboardHandler = new ModelingClipboardHandler(imageRenderer);
        // Menu handler for showing or hiding the table. After toggling, it works out the new
        // static flag. A check box menu item's selected state means the table is shown. For any
        // other source, the flag is derived from whether the split pane is now the container's
        // first child. The shared action's selected value becomes TRUE when the table is shown and
        // null otherwise.
        toggleMaximizeViewArea = event -> {
            toggleMaximizeViewPane();
            if (event.getSource() instanceof JCheckBoxMenuItem) {
                boolean showsAttributeTable = ((JCheckBoxMenuItem) event.getSource()).isSelected();
                LazyModelPage.maximizeViewPane = !showsAttributeTable;
            } else {
                LazyModelPage.maximizeViewPane = viewContainer.getComponent(0) != splitPane;
            }
            sharedToggleMaximizeViewAreaAction.ifPresent(action -> action.putValue(Action.SELECTED_KEY, !maximizeViewPane ? Boolean.TRUE : null));
        };

        final ModelingActionGroup toggleMaximizeViewAreaAction;
        // With the table feature on, the shared View menu item is registered and wrapped as a
        // modeling action group for the controller. Otherwise the controller is built without that
        // action.
        if (ExtensionFramework.getService(Features.class).isTableEnabled()) {
            // TODO verify how the shell action service is handle in a OSGi environment
            sharedToggleMaximizeViewAreaAction = Optional.of(shell.getShellActions().addSharedMenuItem("view-model-matrix", DefaultShellActions.MenuID.VIEW,
                    langBundle.getString("view.menu.toggle.model.matrix"), new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")), toggleMaximizeViewArea, true));
            sharedToggleMaximizeViewAreaAction.get().putValue("toolIcon", new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")));
            toggleMaximizeViewAreaAction = createToggleMaximizeViewAreaAction(sharedToggleMaximizeViewAreaAction.get());
        } else {
            toggleMaximizeViewAreaAction = null;
        }
        if (toggleMaximizeViewAreaAction == null) {
            modelingController = new DefaultModelingController(shell, modelingModel, modelingView,
                    selectionModel, drawableIconFactory,
                    store.getCurrentRepository(), clipboardHandler, breakdowns);
        } else {
            modelingController = new DefaultModelingController(shell, modelingModel, modelingView,
                    selectionModel, drawableIconFactory,
                    store.getCurrentRepository(), clipboardHandler, breakdowns, toggleMaximizeViewAreaAction);
        }

        // Lay out model view
        viewContainer.setBorder(null);
        viewContainer.setLayout(new BorderLayout());
        viewContainer.add(modelingView, BorderLayout.CENTER);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        // A resize weight of 1 gives all extra height to the top (model) side when the container
        // grows.
        splitPane.setResizeWeight(1);
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);

        // When the shared flag says the table should be visible, the toggle is deferred to a later
        // EDT turn. It then runs after setUILoaded has marked the UI loaded and replayed all
        // dependencies.
        if (!maximizeViewPane) {
            SwingUtilities.invokeLater(LazyModelPage.this::toggleMaximizeViewPane);
        }

        setUILoaded();
    }

    /**
     * Checks read permission first, then whether the model's type is known. A model with no type
     * shows an error dialog over the shell frame before throwing. Both failures throw
     * IllegalStateException, which ends loadUI.
     */
    private MTCompleteModel validateModel(MTCompleteModel model) {
        final MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
        if (!model.canUserRead()) {
            String errorString = String.format("User '%s' is not allowed to read the model '%s'", currentUser.getGlobalID(), model.getTitle());
            throw new IllegalStateException(errorString);
        }

        if (model.getType() == null) {
            String message = langBundle.getString("This_model_is_created_with_an_extension_that_is_no_longer_available");
            String title = langBundle.getString("Missing_Extension");
            JOptionPane.showMessageDialog(shell.getShellFrame(), message, title, JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Model with null model type opened");
        }
        return model;
    }

    /**
     * Filters live in the shared map passed in by the caller, one per model type. The first page
     * of a type creates that type's filter, and every page load then refreshes the attribute types
     * of all filters, not only this type's, with the list captured in this page's LoadResult.
     */
    private void manageAttributeFilters(MTCompleteModel model) {
        final List<MTAttributeType> attributeTypes = this.loadResult.attributeTypes;
        this.attributeFilter = attributeFilters.computeIfAbsent(model.getType(), type ->
                new AttributeFilter(type,
                        attributeEventHandler,
                        attributeTypes));
        for (AttributeFilter f : attributeFilters.values()) {
            f.setAttributeTypes(attributeTypes);
        }
    }

    /**
     * Falls back to a placeholder renderer only when the service was set to null later. Otherwise
     * it creates a new renderer for the service's default flavor on each call.
     */
    private DrawableRenderer<?> getDrawableRenderer() {
        if (rendererService == null) {
            return noDrawableRenderer;
        } else {
            return rendererService.createDrawableRenderer(rendererService.getDefaultFlavor());
        }
    }

    private ModelRenderer<?> getModelRenderer() {
        if (rendererService == null) {
            return noModelRenderer;
        } else {
            return rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        }
    }

    /**
     * Child 0 of the container is either the modeling view alone or the split pane, and this flips
     * between the two. The table view is created on first use and filled from the recorded
     * presenters, editors, data types and aggregators. It then stays in the split pane's bottom
     * slot across later toggles.
     */
    private void toggleMaximizeViewPane() {
        Component c = viewContainer.getComponent(0);
        if (bottomView == null) {
            bottomView = new AttributeView(modelingModel,
                    attributeEventHandler, selectionModel, modelingController.getDrawableIconFactory(), langBundle);
            for (AttributePresenter<?> p : attributePresenters) {
                bottomView.addPresenter(p);
            }
            for (AttributeEditor e : attributeEditors) {
                bottomView.addEditor(e);
            }
            for (AttributeDataType dataType : attributeDataTypes) {
                bottomView.addAttributeDataType(dataType);
            }
            for (AttributeAggregator aggregator : attributeAggregators) {
                bottomView.addAttributeAggregator(aggregator);
            }

            bottomView.setFilter(attributeFilter);
            splitPane.setBottomComponent(bottomView);
        }

        if (c == splitPane) {
            monitorAttributeTableUsage(false);
            // -> show only model view
            viewContainer.remove(splitPane);
            // A Swing component has only one parent, so swapping in a placeholder detaches the
            // modeling view from the split pane before it goes back into the container.
            splitPane.setTopComponent(new JLabel("tmp"));
            viewContainer.add(modelingView, BorderLayout.CENTER);
            sharedToggleMaximizeViewAreaAction.ifPresent(action -> action.putValue(Action.SELECTED_KEY, false));
        } else {
            monitorAttributeTableUsage(true);
            // Show both model view and table view
            viewContainer.remove(modelingView);
            splitPane.setTopComponent(modelingView);
            viewContainer.add(splitPane, BorderLayout.CENTER);
            // Lays out the split pane first so it has a size. The proportional divider location
            // 0.8 is computed from the current size, which gives the model about 80% of the
            // height.
            viewContainer.validate();
            splitPane.setDividerLocation(0.8);
            sharedToggleMaximizeViewAreaAction.ifPresent(action -> action.putValue(Action.SELECTED_KEY, true));

        }

        viewContainer.revalidate();
    }

    /**
     * Starts or stops usage tracking under the "attribute-table" key, matching whether the table
     * becomes visible.
     */
    private void monitorAttributeTableUsage(boolean starting) {
        if (starting) {
            UsageMonitor.getMonitor().startMonitoring("attribute-table", "");
        } else {
            UsageMonitor.getMonitor().stopMonitoring("attribute-table", "");
        }
    }

    /**
     * Wraps the shared menu action in a group with an empty name and the split icon, in the form
     * the modeling controller takes for its extra action.
     */
    private ModelingActionGroup createToggleMaximizeViewAreaAction(final Action maximizeAction) {
        final ModelingActionGroup result = new ModelingActionGroup("", new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")), true);
        result.addModelingAction(new ModelingAction(maximizeAction));
        return result;
    }

    /**
     * Called only at the end of loadUI. It replays everything recorded while the UI did not exist:
     * selection listeners, each dependency list, the remote change handler, renderers, widget and
     * icon factories, and model extensions. Pending activation callbacks run last, so they see a
     * fully configured model. uiLoaded is set only at the end, so setters called during these
     * steps still just record their values.
     */
    private void setUILoaded() {
        for (SelectionListener listener : selectionListeners) {
            selectionModel.addSelectionListener(listener);
        }
        modelingController.setEdgeRouters(dependencies.get(EdgeRouter.class));
        modelingController.setModelingLookAndFeels(dependencies.get(ModelingLookAndFeel.class));
        modelingController.setModelListeners(dependencies.get(ModelListener.class));
        modelingController.setActionProviders(dependencies.get(ModelingActionProvider.class));
        modelingController.setDrawableFactories(dependencies.get(DrawableFactory.class));
        modelingController.setModelingRules(dependencies.get(ModelingRules.class));
        modelingView.setModelDecorators(dependencies.get(ModelDecorator.class));
        if (remoteChangeHandler != null) {
            modelingView.setRemoteChangeHandler(remoteChangeHandler);
        }
        ModelRenderer renderer = getModelRenderer();
        modelingView.setRenderer(renderer);
        imageRenderer.setRenderer(renderer);
        modelingView.setDrawableRenderer(getDrawableRenderer());
        modelingController.setWidgetFactory(widgetFactory);
        modelingController.setDrawableIconFactory(drawableIconFactory);
        modelingModel.setModelExtensions(dependencies.get(ModelExtension.class));
        activationListeners.forEach(listener -> listener.accept(modelingModel));

        // Remove all references since all listeners has been added.
        activationListeners.clear();

        uiLoaded = true;
    }

    /**
     * Runs on the worker thread. A load exception is logged and turned into a null model, so the
     * caller tells failure by checking LoadResult.model. The id always comes from the header.
     */
    private static LoadResult loadModel(MTModelHeader modelHeader) {
        if (modelHeader == null) {
            throw new IllegalArgumentException("modelHeader can not be null");
        }

        MTCompleteModel model;
        try {
            model = modelHeader.load();
        } catch (Exception ex) {
            // TODO:  Show error to user!
            LOG.warning("Failed to load model with id=" + modelHeader.getID() + ": " + ex.getMessage());
            model = null;
        }

        if (model != null) {
            // Runs before the model reaches the UI, so the view only sees z-orders that are in
            // range.
            fixVertexZOrder(model);
        }

        return new LoadResult(modelHeader.getID(), model);
    }

    /**
     * Finds the smallest and largest vertex z-order. If either lies outside -1,000,000 to
     * 1,000,000, every vertex is renumbered 0..n-1 in ascending order of its old value, and each
     * vertex is saved on its own. For example, z-orders 5, 2000000 and -3 give max 2000000, so
     * they become -3→0, 5→1, 2000000→2. With no vertices, min and max keep their starting extremes
     * and no renumbering happens.
     */
    private static void fixVertexZOrder(MTCompleteModel model) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;

        for (MTCompleteVertex v : model.getVertices()) {
            long z = v.getZOrder();
            min = Math.min(z, min);
            max = Math.max(z, max);
        }

        // Renumber the z-order only when it falls outside +-1,000,000
        if (min < -1000000 || max > 1000000) {
            Logger.getLogger(LazyModelPage.class.getName()).log(Level.SEVERE, "Invalid z-order in this model, fixing it");

            // Sorts a copy, so the order of the model's own vertex collection is left unchanged.
            List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
            // Sort in ascending order
            vertices.sort((o1, o2) -> {
                long z1 = o1.getZOrder();
                long z2 = o2.getZOrder();
                return Long.compare(z1, z2);
            });

            for (int i = 0; i < vertices.size(); i++) {
                MTCompleteVertex vertex = vertices.get(i);
                vertex.setZOrder(i);
                try {
                    // A failed save is logged and the loop goes on. The in-memory z-order is
                    // already changed, so the remaining vertices are still renumbered.
                    vertex.save();
                } catch (Exception ex) {
                    Logger.getLogger(LazyModelPage.class.getName())
                            .log(Level.SEVERE, "Failed to save vertex when fixing z-order", ex);
                }
            }

        }
    }

    @Override
    public void languageAdded(MTLanguage mtLanguage) {

    }

    @Override
    public void languageEdited(MTLanguage mtLanguage) {

    }

    @Override
    public void languageRemoved(MTLanguage mtLanguage) {

    }

    /**
     * The language switch itself is the only language event that changes the tab title here; the
     * added, edited and removed callbacks above do nothing.
     */
    @Override
    public void languageChanged(MTLanguage oldLang, MTLanguage newLang) {
        setTitle(mtModel.getTitle(newLang));
    }

    /**
     * Result of a background load. id and model are mutable so revisionCreated and modelLoaded can
     * point it at newer data. model may be null only until load's done() discards such a result.
     */
    private static class LoadResult {
        private long id;
        private MTCompleteModel model;
        private final List<MTAttributeType> attributeTypes;

        public LoadResult(long id, MTCompleteModel model) {
            this.id = id;
            this.model = model;
            // Attribute types are read from the current repository when the result is built, which
            // happens on the worker thread inside loadModel.
            this.attributeTypes = ExtensionFramework.getStore().getCurrentRepository().findAttributeTypes();
        }

    }

    /**
     * Stores one list per extension class. put pairs a Class<T> key with a List<T>, so the casts
     * in get and remove hand back the list type that was stored. get returns null for a class that
     * was never put.
     */
    private static class TypeMap {

        private final Map<Class<?>, List<?>> listMap;

        public TypeMap() {
            listMap = new HashMap<>();
        }

        public <T> List<T> put(Class<T> key, List<T> list) {
            return (List<T>) listMap.put(key, list);
        }

        public <T> List<T> get(Class<T> key) {
            return (List<T>) listMap.get(key);
        }

        public <T> List<T> remove(Class<T> key) {
            return (List<T>) listMap.remove(key);
        }

        public void clear() {
            listMap.clear();
        }

    }

}
