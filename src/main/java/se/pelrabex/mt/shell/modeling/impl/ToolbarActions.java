/*
 * Builds the modeling view's toolbar as two action groups: one for functions (refresh, workflow,
 * versions, sharing, edit commands, settings, zoom and external groups), and one for symbols and
 * relations. createActions is the entry point; it builds both groups and then registers clipboard,
 * selection, undo and quick-draw listeners. Those listeners keep the stored edit and quick-draw
 * actions in step with the controller's state. Building the groups must come before registering
 * the listeners, because each listener reads the action fields that the building fills in. Slow
 * work, such as the draft-acceptor lookup and file sharing, runs on SwingWorker threads and
 * reports back in done().
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.features.Features;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.FileSharer;
import se.pelrabex.mt.shell.modeling.impl.decorators.ModelingViewSettings;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * Owns the toolbar Action objects for one modeling view, and removes its global listeners on
 * dispose or on rebuild.
 */
public class ToolbarActions {

    /**
     * Loaded once per class from the shared language bundle, so every label and tooltip here
     * follows the language active at class load.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * Added to a button's height when placing the view-settings and zoom popups, so they open that
     * many units below the button's bottom edge.
     */
    private static final int MAGIC_OFFSET = 2;
    private final DefaultModelingController controller;
    private final Features features;
    private final DefaultModelingView view;
    private final ShellImpl shell;
    private final DrawableIconFactory drawableIconFactory;
    /**
     * These action fields are assigned while createFunctionsGroup runs and are read later by the
     * listener fields at the end of the class.
     */
    private Action pasteAction;
    private Action copyAction;
    private Action cutAction;
    private Action removeAction;
    private Action undoAction;
    private Action redoAction;
    /**
     * Stays null when the repository configuration turns quick draw off, because the action is
     * then never built.
     */
    private Action toggleQuickDrawAction;
    /**
     * Kept so showWorkflow can fire the workflow action programmatically; it stays null when
     * revisions are off or the model is a local draft.
     */
    private Action workflowAction;
    /**
     * Guards removeListeners, so calling it before any listener was added, or twice in a row, does
     * nothing.
     */
    private boolean listenersAdded = false;

    public ToolbarActions(
            DefaultModelingController controller, Features features, DefaultModelingView view, 
            ShellImpl shell, DrawableIconFactory drawableIconFactory)  {
        
        this.controller = controller;
        this.features = features;
        this.view = view;
        this.shell = shell;
        this.drawableIconFactory = drawableIconFactory;
    }

    /**
     * Returns a fixed-size list with the functions group first and the symbols group second. It
     * may be called again to rebuild, which replaces the stored action fields.
     */
    public List<ModelingActionGroup> createActions(
            List<SymbolType> symbolTypes, Collection<EdgeType> edgeTypes, Collection<EdgeRouter> routers,
            List<ModelingActionGroup> externalGroups) {
        
        // Unregisters the listeners from any earlier build first, so a rebuild does not leave the
        // same listener registered twice with the clipboard, selection model, controller or
        // properties.
        removeListeners();
        List<ModelingActionGroup> result = Arrays.asList(
                createFunctionsGroup(externalGroups), createSymbolsGroup(symbolTypes, edgeTypes, routers));
        // Registered only after both groups exist, since the listeners dereference copyAction,
        // pasteAction, undoAction and the other fields set during building.
        addListeners();
        
        return result;
    }


    /**
     * Fires the workflow action as if its button were clicked. It does nothing unless the action
     * exists and a component has been stored under its "source" value.
     */
    public void showWorkflow() {
        
        if (workflowAction != null) {
            // The workflow listener casts the event source to JComponent to anchor its popup, so
            // the stored value stands in for the clicked button.
            var source = workflowAction.getValue("source");
            if (source != null) {
                workflowAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }

    
    public void dispose() {
        removeListeners();
    }
    
    private void addListeners() {
        
        // The system clipboard is global, so this listener outlives the view unless
        // removeListeners runs.
        Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(flavorListener);
        controller.getSelectionModel().addSelectionListener(selectionListener);
        controller.addUndoableStateListener(undoListener);
        // Quick-draw state is re-read whenever the "deactivatedDecorators" application property
        // changes.
        ApplicationProperties.addPropertyChangeListener("deactivatedDecorators", quickDrawListener);
        listenersAdded = true;
    }
    
    private void removeListeners() {
        
        if (listenersAdded) {
            Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(flavorListener);
            controller.getSelectionModel().removeSelectionListener(selectionListener);
            controller.removeUndoableStateListener(undoListener);
            ApplicationProperties.removePropertyChangeListener("deactivatedDecorators", quickDrawListener);
            listenersAdded = false;
        }
    }
    
    /**
     * True only when the model's workflow state is DRAFT and the store is local; in that case no
     * workflow or versions buttons are built.
     */
    private boolean isDraftAndLocal() {
        return controller.getModel().getModelData().getWorkflowState() == WorkflowState.DRAFT &&
                ExtensionFramework.getStore().isLocal();
    }
    

    /**
     * Produces one group holding three subgroups in order: actions, edit and settings. The
     * external groups are appended at the end of settings.
     */
    private ModelingActionGroup createFunctionsGroup(List<ModelingActionGroup> externalFunctionGroups) {
        
        ModelingActionGroup functionsGroup = new ModelingActionGroup(true);

        ModelingActionGroup actionsGroup = new ModelingActionGroup(true);
        functionsGroup.addModelingAction(actionsGroup);

        // The tooltip combines the localized label with the shortcut text; the button is always
        // enabled and simply reloads through the controller.
        actionsGroup.addModelingAction(
                new ModelingAction(createAction(getTooltipText(langBundle.getString("Refresh_from_database"), KeyboardShortcut.REFRESH_VIEW),
                   new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")), true, false,
                       e -> controller.reload())));

        // Workflow and versions buttons appear only when the repository has revisions turned on,
        // and not for a draft in a local store.
        if (RepositoryConfigurationDudemeister.instance().isRevisions() && !isDraftAndLocal()) {

            // For a draft, the workflow button starts disabled and is enabled only after a
            // background check finds a user who can accept drafts.
            if (controller.getModel().getModelData().getWorkflowState() == WorkflowState.DRAFT) {

                actionsGroup.addModelingAction(
                        new ModelingAction(workflowAction = createWorkflowAction(false)));

                // Disable button if there is no drafts acceptors and show info
                new SwingWorker<Boolean, Void>() {
                    // Runs off the event thread because it asks the server for the user list; it
                    // yields true as soon as any user holds ACCEPT_DRAFTS.
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        return ExtensionFramework.getStore().getServer().findUsers(false).stream()
                                .anyMatch(user -> user.hasServerPrivileges(MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS));
                    }

                    // done() runs on the event dispatch thread; get() returns the background
                    // result or throws the background exception wrapped in ExecutionException.
                    @Override
                    protected void done() {
                        try {
                            boolean result = get();
                            if (result) {
                                // Enables the action that was created disabled above. The field is
                                // read when this runs, so it is the action from the most recent
                                // build.
                                SwingUtilities.invokeLater(() -> workflowAction.setEnabled(true));
                            } else {
                                // When nobody can accept drafts the button stays disabled, and its
                                // tooltip is replaced with a message explaining why.
                                workflowAction.putValue(Action.SHORT_DESCRIPTION, ToolbarActions.langBundle.getString("ToolbarActions.maintenanceFlowNoDraftAcceptors"));
                            }
                        } catch (Exception ex) {
                            // A failed lookup is rethrown unchecked from done(), so it surfaces on
                            // the event dispatch thread rather than being logged here.
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            } else {
                // Outside the draft state the workflow button is enabled right away, with no
                // server check.
                actionsGroup.addModelingAction(
                        new ModelingAction(workflowAction = createWorkflowAction(true)));
            }                   

            // Show revision action only if some revisions have been created
            if (!controller.getModel().getModelData().getRevision().isFirst()) {
                // Reached only when the model's revision is not the first, so a model with a
                // single revision gets no versions button.
                var icon = new HiDpiIcon(URLS.createURL("icon:t24/clock_back.png"));
                        actionsGroup.addModelingAction(
                        new ModelingAction(createAction(langBundle.getString("ToolbarActions.versions"),
                                icon, true, false,
                                e -> shell.edit(controller.getModel().getModelData(), "revisions"))));
            }
        }
        
        // Share drawing
        Icon shareIcon = new HiDpiIcon(URLS.createURL("icon:t24/share.png"));
        
        // The share button opens a popup anchored to the clicked button that lists image, PDF and
        // Word actions.
        actionsGroup.addModelingAction(
                new ModelingAction(createAction(langBundle.getString("ToolbarActions.shareModel"), shareIcon, true, false,
                        evt -> {
                                    // The event source is the toolbar button itself; its size
                                    // positions the popup.
                                    JComponent button = (JComponent) evt.getSource();
                                    
                                    // The popup's confirm, cancel and hide hooks are left empty,
                                    // because each listed button starts its own share work.
                                    UIPopup popup = new UIPopup(false, true) {
                                        
                                        @Override
                                        protected void onConfirm() {
            
                                        }

                                        protected void onCancel() {
                                            
                                        }

                                        protected void onHide() {
                                            
                                        }
                                    };
            
                                    popup.setLayout(new VerticalLayout());
                                    // Wraps each share action in a left-aligned button without
                                    // focus painting, and puts a 5-pixel vertical strut after it
                                    // to space the entries.
                                    Consumer<Action> adder = a -> {
                                        JButton b = new JButton(a);
                                        b.setHorizontalAlignment(JButton.LEFT);
                                        b.setFocusPainted(false);
            
                                        popup.add(b);
                                        popup.add(Box.createVerticalStrut(5));
                                    };

                                    // The order of these calls sets the menu order: image, then
                                    // PDF, then Word.
                                    adder.accept(createShareImageAction());
                                    adder.accept(createSharePdfAction());
                                    adder.accept(createShareWordAction());
                                    
                                    popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                                    // Anchored at the button's horizontal centre and bottom edge,
                                    // with the arrow pointing up at the button.
                                    popup.show(button, button.getWidth() / 2, button.getHeight(), true);
                                }
                                )));

        // Each edit action takes its starting enabled state from the matching controller check;
        // the listeners below then update it as the selection, clipboard or undo history changes.
        ModelingActionGroup editGroup = new ModelingActionGroup(true);
        functionsGroup.addModelingAction(editGroup);

        editGroup.addModelingAction(
                new ModelingAction(
                        removeAction = createAction(getTooltipText(langBundle.getString("Remove_selected_objects"), KeyboardShortcut.DELETE),
                        new HiDpiIcon(URLS.createURL("icon:t24/trash.png")),
                        controller.canRemove(), false,
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                controller.remove();
                            }
                        })));

        // Copy and cut are re-enabled by selectionListener; paste is re-enabled by flavorListener
        // when the clipboard content changes.
        editGroup.addModelingAction(new ModelingAction(copyAction = createAction(getTooltipText(langBundle.getString("Copy"), KeyboardShortcut.COPY),
                new HiDpiIcon(URLS.createURL("icon:t24/copy.png")), controller.canCopy(), false,
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.copy();
            }
        })));

        editGroup.addModelingAction(new ModelingAction(cutAction = createAction(getTooltipText(langBundle.getString("Cut"), KeyboardShortcut.CUT),
                new HiDpiIcon(URLS.createURL("icon:t24/cut.png")), controller.canCut(), false,
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.cut();
            }
        })));

        editGroup.addModelingAction(new ModelingAction(pasteAction = createAction(getTooltipText(langBundle.getString("Paste"), KeyboardShortcut.PASTE),
                new HiDpiIcon(URLS.createURL("icon:t24/clipboard_paste.png")), controller.canPaste(), false,
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.paste();
            }
        })));

        // Undo and redo are refreshed together by undoListener whenever the controller reports an
        // undoable state change.
        editGroup.addModelingAction(new ModelingAction(undoAction = createAction(getTooltipText(langBundle.getString("Undo"), KeyboardShortcut.UNDO),
                new HiDpiIcon(URLS.createURL("icon:t24/undo.png")), controller.canUndo(), false,
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.undo();
            }
        })));

        editGroup.addModelingAction(new ModelingAction(redoAction = createAction(getTooltipText(langBundle.getString("Redo"), KeyboardShortcut.REDO),
                new HiDpiIcon(URLS.createURL("icon:t24/redo.png")), controller.canRedo(), false,
                new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.redo();
            }
        })));

        ModelingActionGroup settingsGroup = new ModelingActionGroup(true);
        functionsGroup.addModelingAction(settingsGroup);

        // The quick-draw toggle exists only when the repository configuration allows quick draw.
        if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
            // Enabled only if the model is editable at build time; its selected state mirrors the
            // controller's current quick-draw flag.
            settingsGroup.addModelingAction(new ModelingAction(toggleQuickDrawAction =
                    createAction(getTooltipText(langBundle.getString("QuickDrawShortcut"), KeyboardShortcut.TOGGLE_QUICKDRAW),
                            new HiDpiIcon(URLS.createURL("icon:t24/flash.png")),
                            controller.isEditable(), controller.isQuickDrawEnabled(),
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Flips the controller flag; the button's selected look is
                                    // refreshed through quickDrawListener, not here.
                                    controller.setQuickDrawEnabled(!controller.isQuickDrawEnabled());
                                }
                            })));
        }

        Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/gearwheel.png"));
            // A new ModelingViewSettings editor is built on every click, with the controller, snap
            // manager, view and decorator filter, so it reflects their current state.
            settingsGroup.addModelingAction(new ModelingAction(createAction(langBundle.getString("ToolbarActions.viewSettings"), icon, true, false, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    JComponent button = (JComponent) e.getSource();
                    Rectangle bounds = button.getBounds();

                    ModelingViewSettings editor = new ModelingViewSettings(controller,
                            shell.getSnapManager(), view, controller.getDecoratorFilter());
                    // For example, a 32 by 24 button puts the popup at x 16, y 26 relative to the
                    // button.
                    editor.show(button, bounds.width / 2,
                            bounds.height + MAGIC_OFFSET);
                }
            })));

        // getURLIcon yields null if the URL text is malformed, in which case the zoom button has
        // no icon.
        Icon zoomIcon = getURLIcon("icon:t24/zoom_in.png");
        settingsGroup.addModelingAction(
                new ModelingAction(createAction("Zoom",
                        zoomIcon, true, false, new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JComponent button = (JComponent) e.getSource();
                        Rectangle bounds = button.getBounds();

                        ZoomView editor = new ZoomView(controller);
                        editor.show(button, bounds.width / 2,
                                bounds.height + MAGIC_OFFSET);
                    }
                })));

        // External groups are added after the built-in settings, in the order given.
        for (ModelingActionGroup group : externalFunctionGroups) {
            settingsGroup.addModelingAction(group);
        }

        return functionsGroup;
    }

    /**
     * Create an action to share an image of the model.
     */
    protected final Action createShareImageAction() {

        // The frame and language are captured when the action is created, not when it is clicked.
        JFrame shellFrame = shell.getShellFrame();
        MTLanguage currentLanguage = shell.getCurrentLanguage();

        return new AbstractAction(langBundle.getString("ToolbarActions.image"),
                new HiDpiIcon(URLS.createURL("icon:t24/photo_landscape.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The image export runs in the background so the event thread stays responsive;
                // unlike the report actions, it does not set the shell busy.
                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {

                        // Only the model's currently visible layers are passed to the sharer.
                        new FileSharer(shellFrame, currentLanguage, controller.getModel().getVisibleLayers()).shareImage(controller.getModel().getModelData());

                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            // A failed or interrupted export is logged at SEVERE and is not shown
                            // to the user from this method.
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }.execute();
            }
        };
    }

    /**
     * Create an action to share a Word report of the model.
     */
    protected final Action createShareWordAction() {

        JFrame shellFrame = shell.getShellFrame();
        MTLanguage currentLanguage = shell.getCurrentLanguage();

        return new AbstractAction(langBundle.getString("ToolbarActions.wordReport"), new HiDpiIcon(getClass().getResource("/icons/24x24/word.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Busy is set before the worker starts and cleared in done()'s finally block, so
                // it is reset even when the report fails.
                shell.setBusy(true);

                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {

                        new FileSharer(shellFrame, currentLanguage, controller.getModel().getVisibleLayers()).shareWordReport(controller.getModel().getModelData());

                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            shell.setBusy(false);
                        }
                    }
                }.execute();
            }
        };
    }

    /**
     * Create an action to share a PDF report of the model.
     */
    protected final Action createSharePdfAction() {

        JFrame shellFrame = shell.getShellFrame();
        MTLanguage currentLanguage = shell.getCurrentLanguage();

        // Loads its icon through URLS like most icons here, while the Word action loads its icon
        // as a classpath resource.
        return new AbstractAction(langBundle.getString("ToolbarActions.pdfReport"), new HiDpiIcon(URLS.createURL("icon:24/pdf.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {

                shell.setBusy(true);

                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {

                        new FileSharer(shellFrame, currentLanguage, controller.getModel().getVisibleLayers()).sharePDFReport(controller.getModel().getModelData());

                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            shell.setBusy(false);
                        }
                    }
                }.execute();
            }
        };
    }

    /**
     * Builds the button that opens the workflow transition popup. The enabled flag lets the draft
     * case start disabled until the acceptor check finishes.
     */
    private Action createWorkflowAction(boolean enabled) {

        var action = createAction(langBundle.getString("ToolbarActions.maintenanceFlow"), new HiDpiIcon(URLS.createURL("icon:t24/workflow.png")), enabled,
                false, e -> {
                    JComponent button = (JComponent) e.getSource();
                    Rectangle bounds = button.getBounds();
                    // A new popup is built on each click with the current model and the store's
                    // current user, so it shows the transitions for that user at that moment.
                    WorkflowTransitionPopup ui = new WorkflowTransitionPopup(shell, controller.getModel(), getCurrentUser());
                    ui.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    ui.show(button, bounds.width / 2, bounds.height);
                });

        return action;
    }
    
    
    /**
     * Returns one group that holds an optional relation group followed by the symbols group.
     * Numeric-key selection is turned on only for symbols.
     */
    private ModelingActionGroup createSymbolsGroup(List<SymbolType> symbolTypes, Collection<EdgeType> edgeTypes, Collection<EdgeRouter> routers) {

        ModelingActionGroup topLevelGroup = new ModelingActionGroup(true);

        // Filter CCRouter based on settings
        List<EdgeRouter> sortedRouters = new ArrayList<>();
        // The router with ID net.steamingbeans.ccedgerouter.router is kept only when
        // centre-to-centre relations are enabled; every other router is kept.
        for (EdgeRouter r : routers) {
            switch (r.getID()) {
                case "net.steamingbeans.ccedgerouter.router":
                    if (RepositoryConfigurationDudemeister.instance().isCenterCenterRelations()) {
                        sortedRouters.add(r);
                    }
                    break;
                default:
                    sortedRouters.add(r);
                    break;
            }
        }
        
        // Sort sortedRouters, default should be first in list
        Collections.sort(sortedRouters, (a, b) -> {
            // The router with ID se.pelrabex.mt.router.def.router sorts ahead of the others; the
            // rest are ordered by their default-locale names, ignoring case.
            if ("se.pelrabex.mt.router.def.router".equals(a.getID())) {
                return -1;
            }
            if ("se.pelrabex.mt.router.def.router".equals(b.getID())) {
                return 1;
            }

            return a.getName(Locale.getDefault()).compareToIgnoreCase(b.getName(Locale.getDefault()));
        });

        // The relation group is built only when both routers and edge types exist; its emptiness
        // check uses the unfiltered router collection.
        if (!routers.isEmpty() && !edgeTypes.isEmpty()) {

            ModelingActionGroup routerGroup = new ModelingActionGroup(true);
            routerGroup.setSelectWithNumKeys(false);

            // With exactly one router the relation button gets an empty title; with several
            // routers each entry in the group is titled with its router's name.
            if (sortedRouters.size() == 1) {
                routerGroup.addModelingAction(
                        createRelationAction(edgeTypes, sortedRouters.iterator().next(), ""));
            } else {
                List<ModelingAction> subActions = new ArrayList<>();
                for (EdgeRouter router : sortedRouters) {
                    subActions.add(createRelationAction(edgeTypes, router, router.getName(Locale.getDefault())));
                }
                routerGroup.addModelingAction(
                        new ModelingActionGroup(subActions, controller.isEditable()));
            }

            topLevelGroup.addModelingAction(routerGroup);
        }

        // LinkedHashMap keeps groups in the order in which their parent type first appears in
        // symbolTypes, so the toolbar order follows the input list.
        Map<SymbolType, List<SymbolVariant>> groupMap = new LinkedHashMap<>();

        for (SymbolType type : symbolTypes) {

            // Types that share a group parent pool their variants under that parent. For example,
            // if types A (variant a1) and B (variants b1 and b2) both report parent P, P's list
            // becomes a1, b1, b2.
            List<SymbolVariant> list = groupMap.get(type.getGroupParent());
            if (list == null) {
                list = new ArrayList<>();
                groupMap.put(type.getGroupParent(), list);
            }

            for (SymbolVariant variant : type.getVariants()) {
                list.add(variant);
            }
        }


        ModelingActionGroup symbolsGroup = new ModelingActionGroup(true);
        symbolsGroup.setSelectWithNumKeys(true);
        topLevelGroup.addModelingAction(symbolsGroup);
        for (Map.Entry<SymbolType, List<SymbolVariant>> entry : groupMap.entrySet()) {
            List<SymbolVariant> subGroup = entry.getValue();

            // A group with exactly one variant becomes a plain button instead of a nested group.
            if (subGroup.size() == 1) {
                symbolsGroup.addModelingAction(createSymbolAction(subGroup.get(0)));

            } else {
                List<ModelingAction> subActions = new ArrayList<>();
                Set<String> addedVariants = new HashSet<>();

                // If the parent type is itself in the input list, its own variants lead the group,
                // and their IDs are recorded so the loop below does not add them a second time.
                if (symbolTypes.contains(entry.getKey())) {
                    for (SymbolVariant variant : entry.getKey().getVariants()) {
                        subActions.add(createSymbolAction(variant));
                        addedVariants.add(variant.getID());
                    }
                }


                // Appends the remaining variants in pooled order, skipping any ID already added
                // from the parent. For the list a1, b1, b2 with parent variant a1, the result is
                // a1, b1, b2 with no duplicate.
                for (SymbolVariant variant : subGroup) {
                    if (!addedVariants.contains(variant.getID())) {
                        subActions.add(createSymbolAction(variant));
                    }
                }


                // The nested group's enabled state follows the model's editability at build time.
                symbolsGroup.addModelingAction(
                        new ModelingActionGroup(subActions, controller.isEditable()));
            }

        }

        return topLevelGroup;
    }

    /**
     * Clicking the action starts placement of the given variant through the controller.
     */
    private ModelingAction createSymbolAction(SymbolVariant variant) {

        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.placeSymbol(variant);
            }
        };

        action.putValue(Action.NAME, variant.getName());
        action.putValue(Action.SHORT_DESCRIPTION, variant.getName());

        // The icon is drawn at 30 by 30 and then passed through the view, which may replace or
        // adjust it.
        Icon icon = drawableIconFactory.createDrawableIcon(variant, new Dimension(30, 30));
        icon = view.transformSymbolIcon(variant, icon);

        action.putValue(Action.SMALL_ICON, icon);

        // A long description is set only when the variant's type provides one.
        variant.getType().getDescription().ifPresent(
                description -> action.putValue(Action.LONG_DESCRIPTION, description));

        // Editability is read once here; no listener in this class updates it later.
        action.setEnabled(controller.isEditable());
        // "typeID" holds the variant's ID, while relation actions use the fixed value "RELATION".
        action.putValue("typeID", variant.getID());

        return new ModelingAction(action);
    }

    /**
     * Clicking sets this router on the controller before starting relation placement;
     * placeRelation therefore runs with the chosen router.
     */
    private ModelingAction createRelationAction(
            Collection<EdgeType> edgeTypes, EdgeRouter router, String title) {

        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setCurrentEdgeRouter(router);
                controller.placeRelation();
            }
        };


        // The title is empty when only one router exists, so that button shows its icon without a
        // label.
        action.putValue(Action.NAME, title);
        // The tooltip appends " (R)" to the router's default-locale name.
        action.putValue(Action.SHORT_DESCRIPTION, router.getName(Locale.getDefault()) + " (R)");
        action.setEnabled(controller.isEditable());

        Icon icon = null;

        icon = new HiDpiIcon(URLS.createURL("icon:24/relation_flow.png"));

        action.putValue(Action.SMALL_ICON, icon);
        // Every relation action shares this "typeID", whatever its router.
        action.putValue("typeID", "RELATION");


        return new ModelingAction(action);
    }

    /**
     * Appends the shortcut in parentheses and replaces each "Meta" with the ⌘ sign; for example, a
     * keystroke string "Meta+C" with the text "Copy" would give "Copy (⌘+C)".
     */
    private String getTooltipText(String text, KeyboardShortcut sc) {
        return text + " (" + sc.getKeystrokeString().replaceAll("Meta", "\u2318") + ")";
    }


    /**
     * Wraps the listener in an AbstractAction so the enabled and selected state live on the Action
     * that the toolbar buttons share.
     */
    private Action createAction(String toolTip, Icon icon, boolean enabled, boolean selected, final ActionListener al) {
        Action a = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                al.actionPerformed(e);
            }
        };

        // The name is set empty, so buttons built from the action show only the icon, and the text
        // appears as the tooltip.
        a.putValue(Action.NAME, "");
        a.putValue(Action.SHORT_DESCRIPTION, toolTip);
        a.putValue(Action.SMALL_ICON, icon);
        // SELECTED_KEY is set to true or to null, never to false, so an action built unselected
        // carries no selected value at all.
        a.putValue(Action.SELECTED_KEY, selected ? true : null);
        a.setEnabled(enabled);

        return a;
    }

    /**
     * Builds a HiDpiIcon from a URL string, returning null instead of throwing when the text is
     * not a valid URL.
     */
    private Icon getURLIcon(String url) {
        try {
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Reads the current user from the extension store each time, so the workflow popup gets the
     * user logged in at click time.
     */
    private MTUserHeader getCurrentUser() {
        return ExtensionFramework.getStore().getCurrentUser();
    }
    
    /**
     * Listener fields are set when the object is constructed, but they rely on the action fields
     * that exist only after createActions has run.
     */
    private final FlavorListener flavorListener = new FlavorListener() {

        @Override
        public void flavorsChanged(FlavorEvent e) {
            // Clipboard content changes re-evaluate only paste; copy, cut and remove depend on the
            // selection instead.
            pasteAction.setEnabled(controller.canPaste());
        }
    };

    /**
     * Every selection change re-checks copy, cut and remove against the controller.
     */
    private final SelectionListener selectionListener = new SelectionListener() {

        @Override
        public void selectionChanged(SelectionEvent evt) {
            copyAction.setEnabled(controller.canCopy());
            cutAction.setEnabled(controller.canCut());
            removeAction.setEnabled(controller.canRemove());
        }
    };

    /**
     * Undo and redo are refreshed together, because a single change to the undo history can affect
     * both.
     */
    private final UndoableStateListener undoListener = new UndoableStateListener() {

        @Override
        public void undoableStateChanged() {
            undoAction.setEnabled(controller.canUndo());
            redoAction.setEnabled(controller.canRedo());
        }
    };

    private final PropertyChangeListener quickDrawListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // No quick draw action exists when quick draw is turned off in the repository configuration
            if (toggleQuickDrawAction != null) {
                // Sets true when quick draw is on and null otherwise, matching how createAction
                // sets the selected state.
                toggleQuickDrawAction.putValue(Action.SELECTED_KEY, controller.isQuickDrawEnabled() ? true : null);
            }
        }
    };
}
