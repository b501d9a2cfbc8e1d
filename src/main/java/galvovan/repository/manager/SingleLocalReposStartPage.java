/*
 * Builds a scrolling start page for one local repository: a recent-models column with an
 * all-models list beneath it in the left grid cell, and whatever loadRSSPanels adds beside it.
 * Model lists come from a LocalLiteRepositoryDataSource as futures, and each result is applied to
 * the panels on the Swing event thread through EventQueue::invokeLater, with failures rethrown
 * there. Clicks on list entries go through listItemActionPerformed, which opens a model on a left
 * click or shows an Open/Remove popup on a right click. The inner recent-models panel restores up
 * to three uuid/title pairs from application properties, follows store events, and writes the
 * pairs back only in dispose.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIPopupMenu;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The Lite Repository StartPage.
 */
public class SingleLocalReposStartPage extends AbstractStartPage {

    private static final Logger LOG = Logger.getLogger(SingleLocalReposStartPage.class.getName());

    /**
     * Lists every model of the repository; updateAllModelsPanel replaces its whole content on each
     * load.
     */
    private final UIColumnPanel allModelsPanel = new UIColumnPanel(langBundle.getString("StartPage.yourModels"));
    private final LocalLiteRepositoryDataSource dataSource;
    private final Shell shell;
    /**
     * Assigned inside createCenterPanel during construction, so it is set once the constructor
     * returns; dispose and reload dereference it without a null check.
     */
    private RecentModelsPanel recentModelsPanel;


    public SingleLocalReposStartPage(UIProgressBar progress, Shell shell) {
        this.shell = shell;
        // The data source must exist before createCenterPanel runs, because the recent panel and
        // loadAllModelsPanel both start loads through it during construction.
        this.dataSource = new LocalLiteRepositoryDataSource(new LocalRepositorySourceModel(ExtensionFramework.getStore(), progress, shell));
        this.setLayout(new BorderLayout());
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        // Each scroll unit moves 20 pixels, in both directions.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(pnl);
        this.add(sp, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return langBundle.getString("galvovan.repository.viewer.localTab");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/laptop.png"));
    }

    @Override
    public void dispose() {
        // Saves the recent list to application properties and unregisters the store listener;
        // nothing else is released here.
        this.recentModelsPanel.dispose();
    }

    @Override
    public void reload() {
        // One load feeds both panels, so the recent list and the all-models list are rebuilt from
        // the same snapshot on the event thread.
        dataSource.loadModelsAsync()
                .thenAcceptAsync(models -> {
                    recentModelsPanel.updateList(models);
                    updateAllModelsPanel(models);
                }, EventQueue::invokeLater)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }

    public Action getImportModelAction() {
        var action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Imports with openImportedModel set, so a single imported model is opened;
                // rejected models go to removeModel, which asks the user through the remove
                // dialog, and the completion callback does nothing.
                new SingleRepositoryImport(dataSource, shell, SingleLocalReposStartPage.this, true, SingleLocalReposStartPage.this::removeModel, SingleLocalReposStartPage.this::openModel, () -> {}).importModels();
            }
        };
        var title = langBundle.getString("StartPage.open...");
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        action.putValue(Action.SMALL_ICON, getIcon("folder_open.png"));
        return action;
    }

    private JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        // Only the 400-pixel height is meant here; the width of 1 leaves the horizontal size to
        // the enclosing layouts.
        panel.setPreferredSize(new Dimension(1, 400));

        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);

        // The recent panel gets loadAllModelsPanel as its reload callback, so store events it
        // handles also refresh the all-models list.
        left.add((recentModelsPanel = new RecentModelsPanel(this::loadAllModelsPanel, dataSource)), BorderLayout.CENTER);
        allModelsPanel.setPreferredSize(new Dimension(1, 300));
        left.add(allModelsPanel, BorderLayout.SOUTH);
        panel.add(left);

        // Fills the all-models list asynchronously; the panel is empty until the load completes.
        loadAllModelsPanel();

        loadRSSPanels(panel);

        // 40-pixel margins on the left and right only.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));
        return panel;
    }

    private void loadAllModelsPanel() {
        dataSource.loadModelsAsync()
                .thenAcceptAsync(this::updateAllModelsPanel, EventQueue::invokeLater)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }

    /**
     * Each entry captures its own model, so a click reaches listItemActionPerformed with that
     * model directly; an empty list leaves the panel with no entries.
     */
    private void updateAllModelsPanel(List<MTModel> models) {
        allModelsPanel.removeAllContent();
        models.forEach(
                mtModel -> allModelsPanel.addAction(new AbstractAction(mtModel.getTitle()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        listItemActionPerformed(e, mtModel);
                    }
                }, getIcon("document_empty_landscape.png")));
        allModelsPanel.revalidateContent();
    }

    private void openModel(MTModel model) {
        // UUID.fromString throws IllegalArgumentException if the model's UUID string is not in
        // UUID form. Once the open completes, the model moves to the front of the recent list
        // under the UUID the future returns.
        this.dataSource.openModelAsync(UUID.fromString(model.getUUID()))
                .thenAcceptAsync(uuid -> recentModelsPanel.modelOpened(uuid.toString(), model.getTitle()), EventQueue::invokeLater)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }

    /**
     * Connects to the repository first, then shows the dialog on the event thread. Draft models
     * never see the unused-objects option and always remove them: a result of 1 gives
     * removeUnUsedObjects false for a non-draft model but true for a draft.
     */
    private void removeModel(MTModel model) {
        this.dataSource.connectToLiteRepositoryAsync()
                .thenRunAsync(() -> {
                    var isDraft = model.getWorkflowState() == WorkflowState.DRAFT;
                    boolean showRemoveUnUsedObjectsOption = !isDraft;
                    int dialogResult = RemoveDialog
                            .showDialog(shell.getShellFrame(), langBundle.getString("Remove_Model_Title"),
                                    langBundle.getString("Remove_Model_Message").formatted(model.getTitle()),
                                    showRemoveUnUsedObjectsOption);
                    // 0 = cancelled, 2 = remove together with unused objects
                    if (dialogResult == 0) {
                        return;
                    }
                    boolean removeUnUsedObjects = dialogResult == 2 || isDraft;
                    // Null when the page is not inside a window.
                    var parent = SwingUtilities.getWindowAncestor(this);
                    // thenRun may run on whichever thread completes the removal, but
                    // loadAllModelsPanel itself moves the UI update onto the event thread.
                    this.dataSource.removeModelAsync(model, removeUnUsedObjects, parent)
                            .thenRun(this::loadAllModelsPanel)
                            .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
                }, EventQueue::invokeLater)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }

    /**
     * Expects an action command of the form button:x:y, for example "RIGHT:15:8", which shows the
     * popup at (15, 8) in the clicked label. A command with fewer than three colon-separated parts
     * throws ArrayIndexOutOfBoundsException, and non-numeric coordinates throw
     * NumberFormatException.
     */
    private void listItemActionPerformed(ActionEvent e, MTModel model) {
        // Null arrives from the recent list when findModelByUUIDAsync finds no model for a stored
        // UUID.
        if (model == null) {
            LOG.warning("Clicked on model that does not exist. Will do nothing.");
            return;
        }

        String command = e.getActionCommand();
        if (command == null || command.isEmpty()) {
            return;
        }

        String[] parts = command.split(":");
        String button = parts[0];
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);

        // Buttons other than LEFT and RIGHT fall through without any action.
        switch (button) {
            case "LEFT" -> this.openModel(model);
            case "RIGHT" -> {
                UIPopupMenu popupMenu = new UIPopupMenu();
                popupMenu.add(new AbstractAction(langBundle.getString("StartPage.Open"), getIcon("window_right.png")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openModel(model);
                    }
                });
                popupMenu.add(new AbstractAction(langBundle.getString("StartPage.Remove"), getIcon("trash.png")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeModel(model);
                    }
                });
                // The coordinates are relative to the clicked label, so the popup is shown only
                // when that label is the event source.
                if (e.getSource() instanceof UIHyperlinkLabel label) {
                    popupMenu.show(label, x, y);
                }
            }
        }
    }

    /**
     * Keeps uuids and names as parallel lists, most recent first, where one index refers to one
     * model; every change must touch both lists at the same index. Store events are handled only
     * for the data source's own repository.
     */
    private class RecentModelsPanel extends UIColumnPanel implements MTModelStoreListener {

        record ModelInfo(String uuid, String title) {
        }

        /**
         * Cap enforced when restoring from properties and on each insertion in modelAdded and
         * modelOpened.
         */
        private final int MAX_COUNT = 3;
        private final MTStore store;
        private final List<String> uuids = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Runnable reloadAllModelsPanel;
        private final LocalLiteRepositoryDataSource dataSource;

        public RecentModelsPanel(Runnable reloadAllModelsPanel, LocalLiteRepositoryDataSource dataSource) {
            super(langBundle.getString("StartPage.recentLiteModels"));
            this.dataSource = dataSource;
            this.reloadAllModelsPanel = reloadAllModelsPanel;
            store = ExtensionFramework.getStore();
            // Registered for the panel's lifetime; dispose is the only place that unregisters it.
            store.getModelStore().addMTModelStoreListener(this);
            // Restores the saved list off the event thread and applies it in the worker's done.
            rebuildFromProperties();
        }

        @Override
        protected List<Action> getSettingsActions() {
            // Clears the in-memory list only; the saved property keeps its old value until dispose
            // overwrites it with an empty string.
            return List.of(new AbstractAction(langBundle.getString("StartPage.clearList"), new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    uuids.clear();
                    names.clear();
                    // Reloads models and redraws, so the create-model entry and separator remain.
                    rebuildContent();
                    repaint();
                }
            });
        }

        public void dispose() {
            store.getModelStore().removeMTModelStoreListener(this);
            // Serializes each entry as uuid;title followed by '#', so entries (a, Alpha) and (b,
            // Beta) become "a;Alpha#b;Beta#", the format rebuildFromProperties reads back.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sb.append(uuids.get(i)).append(";").append(names.get(i)).append("#");
            }
            ApplicationProperties.setProperty("recentLiteModels", sb.toString());
            ApplicationProperties.storeProperties();
        }

        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {

                @Override
                protected List<? extends List<String>> doInBackground() {
                    // Index 0 collects UUIDs and index 1 the matching titles.
                    List<? extends List<String>> result = Arrays.asList(new ArrayList<>(), new ArrayList<>());
                    String s = ApplicationProperties.getProperty("recentLiteModels");
                    if (s != null) {
                        for (String s1 : s.split("#")) {
                            // Skips empty segments between separators and stops adding once three
                            // entries are read; later segments are ignored.
                            if (!s1.isEmpty() && result.get(0).size() < MAX_COUNT) {
                                String[] parts = s1.split(";");
                                result.get(0).add(parts[0]);
                                result.get(1).add(parts[1]);
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        uuids.clear();
                        names.clear();
                        var result = get();
                        uuids.addAll(result.get(0));
                        names.addAll(result.get(1));
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        rebuildContent();
                    }
                }
            }.execute();
        }

        private void rebuildContent() {
            dataSource.loadModelsAsync()
                    .thenAcceptAsync(this::updateList, EventQueue::invokeLater)
                    .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
        }

        private void updateList(List<MTModel> models) {
            // Prunes saved entries whose UUID is not among the loaded models, then draws the
            // create-model entry, a separator and one entry per remaining recent model. With uuids
            // [a, b, c] and loaded models a and c, b and its title are dropped, leaving [a, c].
            var modelUUIDs = models.stream().map(MTHistoryEnabled::getUUID).toList();
            var removed = uuids.stream().filter(uuid -> !modelUUIDs.contains(uuid)).toList();
            removed.forEach(uuid -> {
                // The title goes first because its index is looked up through the UUID, which must
                // still be in uuids.
                names.remove(uuids.indexOf(uuid));
                uuids.remove(uuid);
            });
            removeAllContent();
            addAction(new AbstractAction(langBundle.getString("StartPage.createModel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createNewModel();
                }
            }, getIcon("document_empty_landscape_add.png"));
            addContent(new JSeparator(SwingConstants.HORIZONTAL));
            for (int i = 0; i < names.size(); i++) {
                String uuid = uuids.get(i);
                String name = names.get(i);
                Action action = new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Resolves the model at click time, so a model removed since the list was
                        // drawn arrives as null and is ignored.
                        dataSource.findModelByUUIDAsync(uuid)
                                .thenAcceptAsync(model -> listItemActionPerformed(e, model), EventQueue::invokeLater)
                                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
                    }

                };
                action.putValue(Action.SMALL_ICON, getIcon("document_empty_landscape.png"));
                addAction(action);
            }
            revalidateContent();
        }

        /**
         * Marks the shell busy while connecting, then on the event thread looks up the
         * GENERAL_MODEL type, which is null if it is not among the allowed models. On confirm the
         * model is created with that looked-up type, not the type argument passed to onConfirm,
         * then opened, and the all-models list is reloaded.
         */
        private void createNewModel() {
            shell.setBusy(true);
            this.dataSource.connectToLiteRepositoryAsync()
                    .thenRunAsync(() -> {
                        ModelType general = RepositoryConfigurationDudemeister.instance().getAllowedModels().stream()
                                .filter(modelType -> "GENERAL_MODEL".equals(modelType.getID()))
                                .findFirst()
                                .orElse(null);

                        BiConsumer<ModelType, String> onConfirm = (modelType, modelName) -> {
                            dataSource.createModelAsync(general, modelName)
                                    .thenComposeAsync(m ->
                                            dataSource.openModelAsync(UUID.fromString(m.getUUID()))
                                    )
                                    .thenRun(reloadAllModelsPanel)
                                    .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
                        };
                        // Busy state is cleared before the dialog is shown; the whenComplete below
                        // clears it again, covering failures before this point.
                        shell.setBusy(false);
                        NewModelDialog dlg = new NewModelDialog(Application.getMainFrame(), null, onConfirm);
                        dlg.setLocationRelativeTo(Application.getMainFrame());
                        dlg.setVisible(true);
                    }, EventQueue::invokeLater)
                    .whenComplete((result, throwable) -> {
                        // In case other exceptions happen during the future execution
                        shell.setBusy(false);
                        Exceptions.rethrowExceptionOnEDTIfNonNull(throwable);
                    });
        }

        @Override
        public void modelAdded(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {
            // Ignores events while the data source has no repository id and events for any other
            // repository.
            if (dataSource.getRepositoryId() == null || dataSource.getRepositoryId() != mtRepository.getID()) {
                return;
            }
            // The all-models list is refreshed even when the model is already in the recent list.
            reloadAllModelsPanel.run();
            String uuid = mtModel.getUUID();
            if (uuids.contains(uuid)) {
                return;
            }
            // New models go to the front and the oldest falls off past the cap: [a, b, c] plus d
            // gives [d, a, b].
            uuids.add(0, uuid);
            names.add(0, mtModel.getTitle());
            if (names.size() > MAX_COUNT) {
                // remove last one
                uuids.remove(uuids.size() - 1);
                names.remove(names.size() - 1);
            }
            rebuildContent();
        }

        @Override
        public void modelRemoved(String uuid, ModelType modelType, MTWorkspace mtWorkspace, MTRepository mtRepository) {
            if (dataSource.getRepositoryId() == null || dataSource.getRepositoryId() != mtRepository.getID()) {
                return;
            }
            reloadAllModelsPanel.run();
            // Removes the first matching entry only and redraws just when one was found.
            for (int i = 0; i < uuids.size(); i++) {
                if (uuid.equals(uuids.get(i))) {
                    uuids.remove(i);
                    names.remove(i);
                    rebuildContent();
                    break;
                }
            }
        }

        @Override
        public void modelChanged(MTModelHeader mtModelHeader, ModelChangeEvent modelChangeEvent) {
            if (dataSource.getRepositoryId() == null || dataSource.getRepositoryId() != mtModelHeader.getRepositoryID()) {
                return;
            }
            reloadAllModelsPanel.run();
            // Only the title changes; the entry keeps its position.
            for (int i = 0; i < uuids.size(); i++) {
                String uuid = mtModelHeader.getUUID();
                if (uuid.equals(uuids.get(i))) {
                    names.set(i, mtModelHeader.getTitle());
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * Revision events leave both lists unchanged.
         */
        @Override
        public void revisionCreated(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        @Override
        public void revisionLocked(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        @Override
        public void revisionChanged(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        /**
         * Moves an opened model to the front, dropping its old entry first: [a, b, c] opening c
         * gives [c, a, b], and opening a new d gives [d, a, b].
         */
        public void modelOpened(String uuid, String name) {
            if (uuids.contains(uuid)) {
                int index = uuids.indexOf(uuid);
                uuids.remove(index);
                names.remove(index);
            }
            uuids.add(0, uuid);
            names.add(0, name);
            if (names.size() > MAX_COUNT) {
                // remove last one
                uuids.remove(uuids.size() - 1);
                names.remove(names.size() - 1);
            }
            rebuildContent();
        }
    }
}
