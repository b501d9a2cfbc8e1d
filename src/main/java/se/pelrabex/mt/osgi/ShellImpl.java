/*
 * Connects the service registry to the Swing user interface. The constructor registers this object
 * as Shell and its BinderImpl as Binder, then opens one ServiceTracker per extension type; the
 * callbacks update a local list on the EDT and push each change to the menus or to every open
 * model page. Model pages open as LazyModelPage tabs seeded with the current service lists and
 * load only when their tab is selected. Busy state, status output, tooltips and stacked
 * notifications move onto the EDT before touching components.
 */
package se.pelrabex.mt.osgi;

import galvovan.Application;
import galvovan.gui.objectinfo.ObjectEditor;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.ui.UIWorkingGlassPane;

/**
 * The shell of the graphical program. It owns the menus (ShellActions), the
 * binder of pages and the model pages, and is registered as the Shell and
 * Binder services. Before a workspace is open its frame is the repository
 * manager; once {@link #initModeling} and {@link #setupMenuBar} have run it is
 * in the modeling state.
 * <p>
 * It fires the boolean property "suspend" while it is busy, so that the model
 * windows show their ticker too.
 */
public class ShellImpl implements Shell {

    private static final Logger LOG = Logger.getLogger(ShellImpl.class.getName());
    /**
     * Notification panels are this many pixels wide, and the gap is kept between panels and from
     * the pane's right and bottom edges.
     */
    private static final int NOTIFICATION_WIDTH = 320;
    private static final int NOTIFICATION_GAP = 10;

    /**
     * Fires the "suspend" property from setBusy.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final ResourceBundle langBundle;
    private final MTStore store;
    private final BundleContext context;
    private final ShellActions shellActions;
    private final BinderImpl binder;
    private final SnapManager snapManager = new SnapManager();
    /**
     * The same map instance is passed to every LazyModelPage created here.
     */
    private final Map<ModelType, AttributeFilter> attributeFilters = new HashMap<>();
    private final AttributeEventHandler attributeEventHandler;
    /**
     * Open model pages in the order they were opened; forPages pushes service changes to each, and
     * pageClosed removes a page.
     */
    private final List<LazyModelPage> modelPages = new ArrayList<>();
    /**
     * Pages whose load has started and not failed. A page stays here after a successful load, so
     * later selections of its tab start no second load.
     */
    private final Set<LazyModelPage> loadingPages = new HashSet<>();
    /**
     * Shown notification panels in the order they were added; layoutNotifications puts the last
     * one lowest.
     */
    private final List<NotificationPanel> notifications = new ArrayList<>();
    /**
     * One glass pane instance, reused for the busy state of the modeling frame.
     */
    private final UIWorkingGlassPane workingGlassPane = new UIWorkingGlassPane();

    // The services handed to the menus and to the model pages; changed on the EDT only.
    private final List<ShellAction> shellActionServices = new ArrayList<>();
    private final List<ExportService> exportServices = new ArrayList<>();
    private final List<ImportService> importServices = new ArrayList<>();
    private final List<ValidatorService> validatorServices = new ArrayList<>();
    private final List<HelpActionProvider> helpProviders = new ArrayList<>();
    private final List<ModelingActionProvider> actionProviders = new ArrayList<>();
    private final List<EdgeRouter> edgeRouters = new ArrayList<>();
    private final List<ModelingLookAndFeel> lookAndFeels = new ArrayList<>();
    private final List<ModelListener> modelListeners = new ArrayList<>();
    private final List<DrawableFactory> drawableFactories = new ArrayList<>();
    private final List<ModelingRules> modelingRules = new ArrayList<>();
    private final List<ModelDecorator> modelDecorators = new ArrayList<>();
    private final List<ModelExtension> modelExtensions = new ArrayList<>();
    private final List<RendererService> rendererServices = new ArrayList<>();
    private final List<WidgetFactory> widgetFactories = new ArrayList<>();
    private final List<DrawableIconFactory> drawableIconFactories = new ArrayList<>();
    private final List<SelectionListener> selectionListeners = new ArrayList<>();
    private final List<AttributePresenter<?>> attributePresenters = new ArrayList<>();
    private final List<AttributeEditor> attributeEditors = new ArrayList<>();
    private final List<AttributeDataType> attributeDataTypes = new ArrayList<>();
    private final List<AttributeAggregator> attributeAggregators = new ArrayList<>();

    /**
     * The window that dialogs, notifications and the busy glass pane are placed over.
     */
    private JFrame shellFrame;
    private ModelingFrame modelingFrame;
    private Grid grid;
    private Margin margin;
    /**
     * MODELING only after setupMenuBar; set back to null when the shell frame becomes a window
     * other than the modeling frame.
     */
    private ShellState state;
    /**
     * Last busy value, passed as the old value when "suspend" is fired.
     */
    private boolean suspended;

    /**
     * Creates the shell and registers it and its binder as services of the
     * extension framework, which must have started.
     *
     * @param suspended whether the shell starts busy
     * @param langBundle the texts of the user interface
     */
    public ShellImpl(boolean suspended, ResourceBundle langBundle) {
        // Takes the store and the bundle context from the running extension framework; the
        // package-private constructor lets both be passed in.
        this(suspended, langBundle, ExtensionFramework.getStore(), ExtensionFramework.getContext());
    }

    ShellImpl(boolean suspended, ResourceBundle langBundle, MTStore store, BundleContext context) {
        this.suspended = suspended;
        this.langBundle = langBundle;
        this.store = store;
        this.context = context;
        // The binder is given the actions and this shell, so the actions are made first.
        this.shellActions = new ShellActions();
        this.binder = new BinderImpl(store, shellActions, this);
        this.attributeEventHandler = new AttributeEventHandler(store);
        // Keeps the lazy pages in step with the binder: selecting a tab starts its load, and
        // closing one forgets the page.
        binder.addBinderListener(new BinderAdapter() {
            @Override
            public void pageSelected(BinderEvent evt) {
                if (evt.getPage() instanceof LazyModelPage page) {
                    // later: closing several tabs selects each next one in turn before closing it
                    SwingUtilities.invokeLater(() -> {
                        // The page may have been closed between the event and this run, so only
                        // pages still open are loaded.
                        if (modelPages.contains(page)) {
                            loadPage(page);
                        }
                    });
                }
            }

            @Override
            public void pageClosed(BinderEvent evt) {
                if (evt.getPage() instanceof LazyModelPage page) {
                    // Once dropped from modelPages, the page gets no more service updates through
                    // forPages.
                    modelPages.remove(page);
                    loadingPages.remove(page);
                }
            }
        });
        // No service properties are given, so both registrations carry only the framework's
        // defaults.
        context.registerService(Shell.class, this, null);
        context.registerService(Binder.class, binder, null);
        // Opens the trackers last, after every field their callbacks use is set; services already
        // registered are delivered during this call.
        trackServices();
    }

    private void trackServices() {
        // The menu setters for shell actions, export and import services get the live list;
        // validators and help providers get a copy made at each change.
        trackList(ShellAction.class, shellActionServices, () -> shellActions.setShellActions(shellActionServices));
        trackList(ExportService.class, exportServices, () -> shellActions.setExportServices(exportServices));
        trackList(ImportService.class, importServices, () -> shellActions.setImportServices(importServices));
        trackList(ValidatorService.class, validatorServices,
                () -> shellActions.setValidatorServices(new ArrayList<>(validatorServices)));
        trackList(HelpActionProvider.class, helpProviders,
                () -> shellActions.setHelpProviders(new ArrayList<>(helpProviders)));
        // Action providers go to the menus and, as a copy, to every open page.
        trackList(ModelingActionProvider.class, actionProviders, () -> {
            shellActions.setActionProviders(actionProviders);
            forPages(p -> p.setActionProviders(new ArrayList<>(actionProviders)));
        });
        // Services used only by pages are pushed to each open page as a fresh copy, so a page's
        // list does not change under it when the next service arrives.
        trackList(EdgeRouter.class, edgeRouters, () -> forPages(p -> p.setEdgeRouters(new ArrayList<>(edgeRouters))));
        trackList(ModelingLookAndFeel.class, lookAndFeels,
                () -> forPages(p -> p.setModelingLookAndFeels(new ArrayList<>(lookAndFeels))));
        trackList(ModelListener.class, modelListeners,
                () -> forPages(p -> p.setModelListeners(new ArrayList<>(modelListeners))));
        trackList(DrawableFactory.class, drawableFactories,
                () -> forPages(p -> p.setDrawableFactories(new ArrayList<>(drawableFactories))));
        trackList(ModelingRules.class, modelingRules,
                () -> forPages(p -> p.setModelingRules(new ArrayList<>(modelingRules))));
        trackList(ModelDecorator.class, modelDecorators,
                () -> forPages(p -> p.setModelDecorators(new ArrayList<>(modelDecorators))));
        trackList(ModelExtension.class, modelExtensions,
                () -> forPages(p -> p.setModelExtensions(new ArrayList<>(modelExtensions))));
        // A page takes a single renderer, widget factory and icon factory: the first one tracked,
        // or null once the last one is removed.
        trackList(RendererService.class, rendererServices,
                () -> forPages(p -> p.setRendererService(first(rendererServices))));
        trackList(WidgetFactory.class, widgetFactories,
                () -> forPages(p -> p.setWidgetFactory(first(widgetFactories))));
        trackList(DrawableIconFactory.class, drawableIconFactories,
                () -> forPages(p -> p.setDrawableIconFactory(first(drawableIconFactories))));
        // Selection listeners need no push, because each page's selection callback reads this list
        // when the event happens.
        trackList(SelectionListener.class, selectionListeners, () -> {
        });
        // Attribute extensions are added to and removed from pages one at a time instead of
        // replacing a whole list.
        track(AttributePresenter.class, s -> {
            attributePresenters.add(s);
            forPages(p -> p.addAttributePresenter(s));
        }, s -> {
            attributePresenters.remove(s);
            forPages(p -> p.removeAttributePresenter(s));
        });
        track(AttributeEditor.class, s -> {
            attributeEditors.add(s);
            forPages(p -> p.addAttributeEditor(s));
        }, s -> {
            attributeEditors.remove(s);
            forPages(p -> p.removeAttributeEditor(s));
        });
        track(AttributeDataType.class, s -> {
            attributeDataTypes.add(s);
            forPages(p -> p.addAttributeDataType(s));
        }, s -> {
            attributeDataTypes.remove(s);
            forPages(p -> p.removeAttributeDataType(s));
        });
        track(AttributeAggregator.class, s -> {
            attributeAggregators.add(s);
            forPages(p -> p.addAttributeAggregator(s));
        }, s -> {
            attributeAggregators.remove(s);
            forPages(p -> p.removeAttributeAggregator(s));
        });
    }

    /** Keeps the list equal to the services of the type and runs changed after each change, on the EDT. */
    private <T> void trackList(Class<T> type, List<T> list, Runnable changed) {
        // Both callbacks already run on the EDT through track, so the list is changed and changed
        // is run only there.
        track(type, s -> {
            list.add(s);
            changed.run();
        }, s -> {
            list.remove(s);
            changed.run();
        });
    }

    /** Calls added and removed on the EDT as services of the type come and go. */
    private <T> void track(Class<T> type, Consumer<T> added, Consumer<T> removed) {
        // No customizer is passed, so super.addingService gets the service object from the
        // context; a null result means it could not be got and the tracker leaves it out.
        ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context, type, null) {
            @Override
            public T addingService(ServiceReference<T> reference) {
                T service = super.addingService(reference);
                if (service != null) {
                    // The framework may call this on any thread; the consumer is moved to the EDT,
                    // so from another thread it runs after addingService has returned.
                    onEdt(() -> added.accept(service));
                }
                return service;
            }

            @Override
            public void removedService(ServiceReference<T> reference, T service) {
                // The removal consumer is queued to the EDT before super releases the service, and
                // it still gets the same object to remove from the lists.
                onEdt(() -> removed.accept(service));
                super.removedService(reference, service);
            }
        };
        // No reference to the tracker is kept and nothing here closes it, so tracking lasts as
        // long as the bundle context.
        tracker.open();
    }

    private static <T> T first(List<T> list) {
        // Gives null for an empty list, which openModelPage treats as a missing service.
        return list.isEmpty() ? null : list.get(0);
    }

    private void forPages(Consumer<LazyModelPage> action) {
        // Walks a copy, so an action that opens or closes pages cannot change the list being
        // walked.
        new ArrayList<>(modelPages).forEach(action);
    }

    private static void onEdt(Runnable r) {
        // On the EDT the task runs at once, in order with the caller; from another thread it is
        // queued and the call returns before it runs.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Sets the window the shell shows its dialogs, notifications and busy state over. */
    public void setShellFrame(JFrame frame) {
        this.shellFrame = frame;
        // Switching to any window other than the modeling frame leaves the modeling state; setting
        // the modeling frame again keeps the state as it was.
        if (modelingFrame != frame) {
            state = null;
        }
    }

    @Override
    public JFrame getShellFrame() {
        return shellFrame;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    public Grid getGrid() {
        return grid;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getMargin() {
        return margin;
    }

    public SnapManager getSnapManager() {
        return snapManager;
    }

    public ShellActions getShellActions() {
        return shellActions;
    }

    /** Returns MODELING while a workspace is open in the modeling frame, null otherwise. */
    public ShellState getState() {
        return state;
    }

    public MTLanguage getCurrentLanguage() {
        return store.getCurrentLanguage();
    }

    /** Shows the pages of the binder in the workspace window, the first time it is made. */
    public void initModeling(ModelingFrame frame) {
        this.modelingFrame = frame;
        // Only a RootPaneContainer can take the working glass pane; installing it here means
        // setBusy finds it in place.
        if (frame instanceof RootPaneContainer container) {
            container.setGlassPane(workingGlassPane);
        }
        frame.setBinder(binder);
    }

    /**
     * Builds the menu bar of the workspace window, which must be the shell frame,
     * and enters the modeling state.
     */
    public void setupMenuBar(boolean switchWorkspace, boolean singleWorkspace) {
        // Needs this shell and the binder, which the constructor has built; state turns MODELING
        // only once the menus exist.
        shellActions.init(this, binder, switchWorkspace, singleWorkspace);
        state = ShellState.MODELING;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void setBusy(boolean busy) {
        // Callers may be on any thread; the frame, the glass pane and the listeners are all
        // touched on the EDT.
        onEdt(() -> {
            JFrame frame = getShellFrame();
            if (frame != null) {
                // dragging tabs puts another glass pane on the workspace window
                if (busy && frame == modelingFrame && frame.getGlassPane() != workingGlassPane) {
                    frame.setGlassPane(workingGlassPane);
                }
                // With busy false this hides whichever glass pane is installed.
                frame.getGlassPane().setVisible(busy);
            }
            boolean old = suspended;
            suspended = busy;
            // PropertyChangeSupport fires only when the old and new values differ, so a repeated
            // setBusy(true) notifies once.
            changeSupport.firePropertyChange("suspend", old, busy);
        });
    }

    @Override
    public void open(MTModelHeader model) {
        onEdt(() -> openModelPage(model, true));
    }

    /** Opens the home model of the symbol, or else a model it takes part in, and shows the symbol's properties. */
    @Override
    public void open(MTSymbolHeader symbol) {
        // Busy is set before the lookup and cleared first in done(), also when the lookup failed.
        setBusy(true);
        new SwingWorker<MTModelHeader, Void>() {
            @Override
            protected MTModelHeader doInBackground() {
                // The map's values are taken to mark a home model. The first true entry wins, else
                // the first key, else null; e.g. {m1=false, m2=true} gives m2.
                Map<MTModelHeader, Boolean> models = symbol.findParticipatesInModels();
                return models.entrySet().stream()
                        .filter(Map.Entry::getValue)
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(models.isEmpty() ? null : models.keySet().iterator().next());
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    MTModelHeader model = get();
                    if (model != null) {
                        openModelPage(model, true);
                    }
                    // The symbol's properties are shown even when no model was found.
                    edit(symbol, 0, 0, "");
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /** A document header carries no location in this program, so there is nothing to open; it is logged. */
    @Override
    public void open(MTDocumentHeader document) {
        LOG.log(Level.WARNING, "The document {0} has no location to open", document.getTitle());
    }

    /**
     * Opens the models in tabs and selects the last one; each loads when its tab is
     * first selected.
     *
     * @return completes once the tabs are open
     */
    public CompletableFuture<Void> openModels(List<MTModelHeader> models) {
        // Completed on the EDT once every tab is open, or exceptionally if opening throws a
        // RuntimeException.
        CompletableFuture<Void> result = new CompletableFuture<>();
        onEdt(() -> {
            try {
                // Every model is first added without selection, in list order; models already open
                // are left as they are.
                models.forEach(model -> openModelPage(model, false));
                if (!models.isEmpty()) {
                    // The last model is already open from the loop, so this only selects its tab,
                    // which starts its load through pageSelected.
                    openModelPage(models.getLast(), true);
                    // selecting the selected tab again updates Close all / Close others for the new tabs
                    binder.getMainTabbedPagePane().setSelectedIndex(binder.getMainTabbedPagePane().getSelectedIndex());
                }
                result.complete(null);
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    /** Closes the page of the model, if open, without asking about changes. */
    public void close(MTModelHeader model) {
        // false means no question about unsaved changes is asked; a model with no open page is
        // ignored.
        onEdt(() -> findModelPage(model).ifPresent(page -> binder.closePage(page, false, null)));
    }

    private Optional<LazyModelPage> findModelPage(MTModelHeader model) {
        // Pages are matched by the model's UUID, so a different header object for the same model
        // still finds its page.
        return modelPages.stream()
                .filter(page -> page.getContent().getUUID().equals(model.getUUID()))
                .findFirst();
    }

    private void openModelPage(MTModelHeader model, boolean select) {
        Optional<LazyModelPage> open = findModelPage(model);
        // An open page is reused; with select false nothing is done.
        if (open.isPresent()) {
            if (select) {
                binder.openPage(open.get());
            }
            return;
        }
        WidgetFactory widgetFactory = first(widgetFactories);
        DrawableIconFactory iconFactory = first(drawableIconFactories);
        RendererService rendererService = first(rendererServices);
        // All three single services are needed; if any one is missing the model is not opened and
        // only a log entry records it.
        if (widgetFactory == null || iconFactory == null || rendererService == null) {
            LOG.log(Level.SEVERE, "Cannot open the model {0}: the widget factory, icon factory or renderer "
                    + "service is missing", model.getTitle());
            return;
        }
        LazyModelPage page = new LazyModelPage(model, binder, this, store, attributeFilters,
                attributeEventHandler, widgetFactory, iconFactory, rendererService, langBundle);
        // The new page starts with copies of the current service lists; later changes reach it
        // through forPages once it is in modelPages.
        page.setEdgeRouters(new ArrayList<>(edgeRouters));
        page.setModelingLookAndFeels(new ArrayList<>(lookAndFeels));
        page.setModelListeners(new ArrayList<>(modelListeners));
        page.setActionProviders(new ArrayList<>(actionProviders));
        page.setDrawableFactories(new ArrayList<>(drawableFactories));
        page.setModelingRules(new ArrayList<>(modelingRules));
        page.setModelDecorators(new ArrayList<>(modelDecorators));
        page.setModelExtensions(new ArrayList<>(modelExtensions));
        attributePresenters.forEach(page::addAttributePresenter);
        attributeEditors.forEach(page::addAttributeEditor);
        attributeDataTypes.forEach(page::addAttributeDataType);
        attributeAggregators.forEach(page::addAttributeAggregator);
        // Each selection change is forwarded to the shell-wide selection listeners, read from a
        // copy of the list made at event time.
        page.addSelectionListener(evt -> {
            se.pelrabex.extensions.ui.modeling.Selection selection = page.getCurrentSelection();
            new ArrayList<>(selectionListeners).forEach(l -> l.selectionChanged(selection));
        });
        // Added before the binder opens the page, so pageSelected finds it in modelPages and loads
        // it.
        modelPages.add(page);
        if (select) {
            binder.openPage(page);
        } else {
            binder.openPageAtNoSelect(page, Integer.MAX_VALUE);
        }
    }

    private void loadPage(LazyModelPage page) {
        // Set.add returns false when the page is already there, so a load starts at most once per
        // page until it fails.
        if (loadingPages.add(page)) {
            // Only a failure removes the page from the set, so selecting its tab again retries the
            // load; a successful load leaves it there.
            page.load().whenComplete((nil, ex) -> {
                if (ex != null) {
                    loadingPages.remove(page);
                    ExceptionHandler.show(ex);
                }
            });
        }
    }

    @Override
    public void edit(Object object, int x, int y, String tab) {
        // Only model and symbol headers and complete vertices and edges are edited; any other
        // object is just logged.
        if (object instanceof MTModelHeader || object instanceof MTSymbolHeader
                || object instanceof MTCompleteVertex || object instanceof MTCompleteEdge) {
            // The ObjectEditor is placed over the shell frame and opens on the requested tab.
            new ObjectEditor(getShellFrame(), object, tab).setVisible(true);
            if (object instanceof MTModelHeader model) {
                // the reloaded model tells its tab the new title
                findModelPage(model).ifPresent(page -> page.onActivate(ModelingModel::reload));
            }
            // the canvas shows the new title
            getShellFrame().repaint();
        } else {
            LOG.log(Level.WARNING, "Cannot edit {0}", object);
        }
    }

    @Override
    public void edit(Object object, String tab) {
        edit(object, 0, 0, tab);
    }

    @Override
    public void runWithCheckForUnsavedChanges(String reason, Runnable task) {
        // Collects every page of the binder with unsaved changes; when there are none the task
        // runs at once without asking.
        List<Page<?>> unsaved = binder.findAllPages().stream().filter(page -> !page.isSaved()).toList();
        if (unsaved.isEmpty()) {
            task.run();
            return;
        }
        int answer = JOptionPane.showConfirmDialog(getShellFrame(),
                reason + ": " + langBundle.getString("CloseWindowDialog.message"),
                langBundle.getString("Unsaved_changes"), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // No runs the task without saving; Cancel, or closing the dialog, skips it.
        if (answer == JOptionPane.NO_OPTION) {
            task.run();
        } else if (answer == JOptionPane.YES_OPTION) {
            setBusy(true);
            new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() throws Exception {
                    // Pages are saved one after another, and a page without a save callable is
                    // skipped; the first save that returns false stops the loop, and the task is
                    // not run.
                    for (Page<?> page : unsaved) {
                        Callable<Boolean> save = page.getSaveCallable();
                        if (save != null && !save.call()) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void done() {
                    setBusy(false);
                    try {
                        // An exception thrown by a save comes out of get() and is shown, and the
                        // task does not run.
                        if (get()) {
                            task.run();
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.show(ex);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void switchWorkspace(MTWorkspace workspace) {
        Application.closeWorkspace(true, false, workspace);
    }

    @Override
    public void showProgress(StatusProgress progress) {
        onEdt(() -> {
            // Status output needs the workspace window's status bar; before the modeling state it
            // goes to the log instead.
            if (isModeling()) {
                modelingFrame.getStatusBar().showProgress(progress);
            } else {
                LOG.log(Level.INFO, progress.getText());
            }
        });
    }

    @Override
    public void showProgress(Future<?> future, String text) {
        onEdt(() -> {
            if (isModeling()) {
                modelingFrame.getStatusBar().showProgress(future, text);
            } else {
                LOG.log(Level.INFO, text);
            }
        });
    }

    @Override
    public void showIcon(StatusIcon icon) {
        onEdt(() -> {
            if (isModeling()) {
                // Outside the modeling state the icon is not shown.
                modelingFrame.getStatusBar().showIcon(icon);
            }
        });
    }

    @Override
    public void removeIcon(StatusIcon icon) {
        onEdt(() -> {
            // Removal needs only the modeling frame, so an icon can still be taken down after the
            // state was reset.
            if (modelingFrame != null) {
                modelingFrame.getStatusBar().removeIcon(icon);
            }
        });
    }

    private boolean isModeling() {
        return state == ShellState.MODELING && modelingFrame != null;
    }

    @Override
    public void highlightComponent(JComponent component, String message, int duration) {
        onEdt(() -> {
            // A component that is not showing has no screen location to place the tip at, so
            // nothing is shown.
            if (component == null || !component.isShowing()) {
                return;
            }
            JToolTip tip = component.createToolTip();
            tip.setTipText(message);
            Point p = component.getLocationOnScreen();
            Dimension size = tip.getPreferredSize();
            // Centres the tip over the component, 4 pixels above it; e.g. a 100-wide component at
            // x 500 and a 60-wide tip give x 520.
            Popup popup = PopupFactory.getSharedInstance().getPopup(component, tip,
                    p.x + (component.getWidth() - size.width) / 2, p.y - size.height - 4);
            popup.show();
            // duration is in milliseconds; the one-shot timer hides the popup.
            Timer timer = new Timer(duration, e -> popup.hide());
            timer.setRepeats(false);
            timer.start();
        });
    }

    @Override
    public void addNotification(ShellNotification notification) {
        onEdt(() -> showNotification(notification));
    }

    private void showNotification(ShellNotification notification) {
        JFrame frame = getShellFrame();
        // With no shell frame the notification is only logged.
        if (frame == null) {
            LOG.log(Level.INFO, "{0}: {1}", new Object[]{notification.getTitle(), notification.getMessage()});
            return;
        }
        // A notification with an id replaces any shown one with the same id; a copy of the list is
        // filtered because hideNotification removes from it.
        if (notification.getId() != null) {
            new ArrayList<>(notifications).stream()
                    .filter(shown -> notification.getId().equals(shown.notification.getId()))
                    .forEach(this::hideNotification);
        }
        NotificationPanel panel = new NotificationPanel(notification, frame.getLayeredPane());
        notifications.add(panel);
        frame.getLayeredPane().add(panel, JLayeredPane.POPUP_LAYER);
        // Each panel listens to its pane's size, so the stack follows window resizes;
        // hideNotification removes the listener again.
        frame.getLayeredPane().addComponentListener(panel.resizeListener);
        layoutNotifications(frame.getLayeredPane());
        if (!notification.isPersistent()) {
            // The timeout is cast to int milliseconds; a persistent notification stays until the
            // user closes it or one with the same id replaces it.
            Timer timer = new Timer((int) notification.getTimeout(), e -> hideNotification(panel));
            timer.setRepeats(false);
            timer.start();
        }
    }

    private void hideNotification(NotificationPanel panel) {
        // remove returns false for a panel already hidden, so a timer that fires after a manual
        // close does nothing.
        if (notifications.remove(panel)) {
            panel.layeredPane.removeComponentListener(panel.resizeListener);
            panel.layeredPane.remove(panel);
            layoutNotifications(panel.layeredPane);
            panel.layeredPane.repaint();
        }
    }

    /** Stacks the notifications of the pane upwards from its lower right corner. */
    private void layoutNotifications(JLayeredPane pane) {
        // Stacks from the newest panel upwards. E.g. pane height 600, newest panel 80 high and the
        // older one 50: the newest goes at y 510 and the older at y 450.
        int y = pane.getHeight() - NOTIFICATION_GAP;
        for (int i = notifications.size() - 1; i >= 0; i--) {
            NotificationPanel panel = notifications.get(i);
            // Panels of other panes are skipped, so each pane's stack is laid out on its own.
            if (panel.layeredPane == pane) {
                int height = panel.getPreferredSize().height;
                y -= height;
                panel.setBounds(pane.getWidth() - NOTIFICATION_WIDTH - NOTIFICATION_GAP, y, NOTIFICATION_WIDTH, height);
                y -= NOTIFICATION_GAP;
            }
        }
        pane.revalidate();
        pane.repaint();
    }

    /** A notification shown over the lower right corner of the shell frame until closed or timed out. */
    private class NotificationPanel extends JPanel {

        private final ShellNotification notification;
        private final JLayeredPane layeredPane;
        /**
         * Lays out this panel's pane again on each resize; it is added in showNotification and
         * removed in hideNotification.
         */
        private final ComponentListener resizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layoutNotifications(layeredPane);
            }
        };

        NotificationPanel(ShellNotification notification, JLayeredPane layeredPane) {
            super(new BorderLayout(4, 4));
            this.notification = notification;
            this.layeredPane = layeredPane;
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                    BorderFactory.createEmptyBorder(6, 8, 6, 8)));

            JLabel title = new JLabel(notification.getTitle());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            JButton close = new JButton("\u00d7");
            close.setBorderPainted(false);
            close.setContentAreaFilled(false);
            close.setToolTipText(langBundle.getString("Close"));
            close.addActionListener(e -> hideNotification(this));
            JPanel top = new JPanel(new BorderLayout());
            top.setOpaque(false);
            top.add(title, BorderLayout.CENTER);
            top.add(close, BorderLayout.EAST);
            add(top, BorderLayout.NORTH);

            // Rich HTML from the notification is used as it is; a plain message is escaped first
            // so its text is not read as markup.
            JEditorPane content = new JEditorPane("text/html", notification.getHTML() != null
                    ? notification.getHTML().toHTML()
                    : "<html><body>" + escape(notification.getMessage()) + "</body></html>");
            content.setEditable(false);
            content.setOpaque(false);
            // Makes the editor pane use the font set on it below instead of the HTML default.
            content.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            content.setFont(title.getFont().deriveFont(Font.PLAIN));
            content.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && notification.getHTML() != null) {
                    try {
                        // Link descriptions are parsed as numbers and passed to linkClicked; a
                        // true answer closes the notification.
                        if (notification.getHTML().linkClicked(Integer.parseInt(e.getDescription()))) {
                            hideNotification(this);
                        }
                    } catch (NumberFormatException ex) {
                        // A description that is not a number is logged, and the notification
                        // stays.
                        LOG.log(Level.WARNING, "Unknown notification link {0}", e.getDescription());
                    }
                }
            });
            // Fixing the width lets the HTML view wrap to the panel, so its preferred height
            // follows the length of the text; 16 is the left and right border insets of 8 each.
            content.setSize(NOTIFICATION_WIDTH - 16, Short.MAX_VALUE);
            add(content, BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // The width is fixed and the height comes from the content; layoutNotifications stacks
            // the panels by this height.
            return new Dimension(NOTIFICATION_WIDTH, size.height);
        }
    }

    private static String escape(String text) {
        // & is escaped first so the entities added next are not escaped twice; newlines become
        // line breaks, and null gives empty text.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
