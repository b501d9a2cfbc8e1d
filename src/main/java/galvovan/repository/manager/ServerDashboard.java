/*
 * Shows the models of a server repository source in a sortable, single-selection table and sends
 * open, create, remove and import actions to the backend that fits each model's workflow state.
 * createViews builds the table, its renderers, listeners and scroll pane. initDashboardUI depends
 * on it having run first, because it reads the table model and adds the scroll pane that
 * createViews creates. A double-click or Enter passes the row's reference to modelOpener. Drafts
 * and new models go to the lite repository data source or the import popup, approval and review
 * states open in the browser, and all other states open the repository through the injected
 * opener. Filtering, sorting and column widths are handled by ServerDashboardTableModel, while
 * creation and removal go through the lite data source and then call serverModel.reloadDashboard.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.PluginFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.workflow.ImportDraftsPopup;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

public class ServerDashboard extends JPanel {
    /**
     * Gives the localized titles and messages used by the removal dialog in removeSelectedModels.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private JScrollPane scrollPane;
    /**
     * Supplies the store, the shell, the repository list and the dashboard reload used across this
     * panel.
     */
    private final ServerRepositorySourceModel serverModel;
    /**
     * Opens a repository connection and completes with its shell; openModelInMT waits on it before
     * querying for the model header.
     */
    private final Function<MTRepositoryConnection, CompletableFuture<Shell>> repositoryOpener;


    /**
     * Animated loading icon shown while the dashboard is busy
     */
    private final UIBarsLoadIcon tickerIcon = new UIBarsLoadIcon(new Dimension(48, 48), 3);
    /**
     * setBusy shows this label while the ticker runs and hides it again once the ticker has
     * stopped.
     */
    private final JLabel tickerContainer = new JLabel(tickerIcon);
    /**
     * Built from the same source model and used for every draft operation here: connect, create,
     * open and remove.
     */
    private final ServerLiteRepositoryDataSource liteRepositoryDataSource;
    /**
     * Replaced in createViews; the instance made here keeps Swing's default model, so
     * getTableModel stays empty until createViews runs.
     */
    private JTable table = new JTable();
    /**
     * Passed to setColumnWidths whenever the viewport resizes or the setter below changes it.
     */
    private boolean showRepoNames;


    /**
     * Only stores its arguments; no Swing components exist until createViews is called.
     */
    public ServerDashboard(ServerRepositorySourceModel model, Function<MTRepositoryConnection, CompletableFuture<Shell>>repositoryOpener, boolean showRepoNames) {
        this.serverModel = model;
        this.repositoryOpener = repositoryOpener;
        this.showRepoNames = showRepoNames;
        this.liteRepositoryDataSource = new ServerLiteRepositoryDataSource(model);
    }

    public void createViews( ){
        table = new JTable();

        // The table model gets the column model so that setColumnWidths can size the columns
        // directly.
        table.setModel(new ServerDashboardTableModel(serverModel, table.getColumnModel()));
        table.setOpaque(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));

        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // This is only the starting mode; the hierarchy listener below switches between this mode
        // and AUTO_RESIZE_OFF as the viewport changes.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setDragEnabled(false);
        table.setEditingColumn(0);
        table.setRowHeight(30);

        // When the cell value is itself a JLabel, its icon and text are copied onto the renderer
        // label with a 20 px left inset; every cell gets a 14 pt font either way.
        table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                super.updateRendererComponent(label, value);

                if (value instanceof JLabel cellValue) {
                    label.setBorder(new EmptyBorder(0, 20, 0, 0));
                    label.setIconTextGap(3);
                    label.setIcon(cellValue.getIcon());
                    label.setText(cellValue.getText());
                }
                label.setFont(label.getFont().deriveFont(14f));
            }
        });

        // default header cell renderer, needed for the next one
        TableCellRenderer defaultHeaderCellRenderer = table.getTableHeader().getDefaultRenderer();
        // Wraps the default header renderer and adds an arrow icon on the sorted column only.
        table.getTableHeader().setDefaultRenderer(new TableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                // use the default render
                Component defaultColComp = defaultHeaderCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // check the model for auxiliary information
                getTableModel().ifPresent(model -> {
                    // check if the cell renderer component is probably a JLabel
                    if (defaultColComp instanceof JLabel label) {
                        // check if the column is the one you want to show the icon on
                        if (column == model.getSortedColumn()) {
                            // An ascending sort shows ARROW_UP, otherwise ARROW_DOWN, with the
                            // header text placed left of the icon.
                            label.setIcon(model.isSortAscending() ? RepositorySourceView.ARROW_UP : RepositorySourceView.ARROW_DOWN);
                            label.setHorizontalTextPosition(JLabel.LEFT);
                        } else {
                            // The label from the default renderer may be reused for several
                            // columns, so the icon is cleared explicitly on columns that are not
                            // sorted.
                            label.setIcon(null);
                        }
                    }
                });

                // return the component: the label
                return defaultColComp;
            }

        });
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // get the column index at that x-position
                int column = table.getColumnModel().getColumnIndexAtX(e.getX());
                // getColumnIndexAtX returns -1 when the click lands past the last column, and such
                // clicks are ignored.
                if (column >= 0) {
                    getTableModel().ifPresent(model -> {
                        // get the currently sorted column
                        int currentSorting = model.getSortedColumn();
                        // if the old column index is the same as the new one and we're already sorting in ASC
                        // reverse the sorting, otherwise set ascending true
                        boolean sortAscending = (currentSorting != column || !model.isSortAscending());

                        // instruct the model to sort on the given column
                        model.sortColumn(column, sortAscending);
                        // repaint the header to ensure the icon is updated
                        table.getTableHeader().repaint();
                    });
                }
            }
        });
        // Keeps column widths matched to the viewport and lets the table scroll sideways once it
        // no longer fits.
        table.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                super.ancestorResized(e);
                getTableModel().ifPresent(model -> {
                    // Only resizes of the scroll pane's own viewport recompute widths; other
                    // ancestor changes only re-evaluate the resize mode.
                    if (e.getChanged() == scrollPane.getViewport()) {
                        model.setColumnWidths(scrollPane.getWidth(), showRepoNames);
                    }
                });
                // Example: preferred width 600 in an 800 px scroll pane keeps
                // AUTO_RESIZE_NEXT_COLUMN; at 900 the mode becomes AUTO_RESIZE_OFF, which allows
                // horizontal scrolling.
                if (table.getPreferredSize().width < scrollPane.getWidth()) {
                    table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
                } else {
                    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                getTableModel().ifPresent(tableModel -> {
                    boolean atLeastOneDraftSelected = Arrays.stream(table.getSelectedRows()).anyMatch(selectedRow -> tableModel.getModelAtRow(selectedRow).getWorkflowState() == WorkflowState.DRAFT);
                    // The old value is always the negation of the new one, so the two never match
                    // and every selection change fires "removeEnabled". It is true when any
                    // selected row is a DRAFT, since only drafts can be removed.
                    firePropertyChange("removeEnabled", !atLeastOneDraftSelected, atLeastOneDraftSelected);
                });
            }
        });
        // Double-click and Enter both end in runModelOpenerForRow.
        addMouseListener();
        addKeyListener();
        // Created here because the resize listener, setShowRepoNamesInDashboard and
        // initDashboardUI all read it.
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
    }

    /**
     * Every public action goes through this, so before createViews all of them silently do
     * nothing.
     */
    private Optional<ServerDashboardTableModel> getTableModel() {
        if (table.getModel() instanceof ServerDashboardTableModel model) {
            return Optional.of(model);
        }
        return Optional.empty();
    }

    /**
     * Delegates filtering to the model and repaints so that the filtered rows show at once.
     */
    public void setFilteringWorkflowState(WorkflowState filteringWorkflowState) {
        getTableModel().ifPresent(model -> {
            model.setFilteringWorkflowState(filteringWorkflowState);
            table.repaint();
        });
    }

    public void setFilteringString(String filteringString) {
        getTableModel().ifPresent(model -> {
            model.setFilteringString(filteringString);
            table.repaint();
        });
    }

    private void addMouseListener() {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click opens a row; rowAtPoint gives -1 for clicks
                // below the last row.
                if ((e.getButton() == 1) && (e.getClickCount() == 2)) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        runModelOpenerForRow(row);
                    }
                }
            }
        });
    }

    private void addKeyListener() {
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        // The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map lets Enter fire while focus is on the table
        // or on a component inside it.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "open");
        table.getActionMap().put("open", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs only when exactly one row is selected; with no selection Enter does
                // nothing.
                if (table.getSelectedRows().length == 1) {
                    runModelOpenerForRow(table.getSelectedRows()[0]);
                }
            }
        });
    }

    /**
     * Sets the shell busy before the open starts and clears it when the opener's future completes,
     * whether it succeeds or fails. It is cleared at once when there is no table model. Failures
     * are passed to the EDT by Exceptions.rethrowExceptionOnEDT.
     */
    private void runModelOpenerForRow(int row) {
        serverModel.getShell().setBusy(true);
        getTableModel()
                .ifPresentOrElse(model -> modelOpener(model.getModelAtRow(row))
                                .whenCompleteAsync((value, error) -> {
                                    serverModel.getShell().setBusy(false);

                                    if (error != null){
                                        Exceptions.rethrowExceptionOnEDT("modelOpener threw exception", error);
                                    }

                                }),
                        () -> serverModel.getShell().setBusy(false));
    }

    public void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
        this.showRepoNames = showRepoNamesInDashboard;
        // scrollPane is read only inside the lambda, which runs only after createViews has set
        // both the model and the scroll pane.
        getTableModel().ifPresent(model -> model.setColumnWidths(scrollPane.getWidth(), this.showRepoNames));
    }

    public void initDashboardUI(MTStore store) {
        getTableModel().ifPresent(model -> {
            // Attaches the table model to the store's model list; the layout is set here rather
            // than in createViews.
            model.initModelListListener(store);
        });

        setLayout(new MigLayout("fill, insets 0"));
        add(scrollPane, "grow, push");
    }

    public void clear() {
        getTableModel().ifPresent(model -> model.clearModelList());
    }


    /**
     * Runs on the EDT by using EventQueue::invokeLater as the executor; when the store has no
     * server it completes with nothing opened.
     */
    private CompletableFuture<Void> openApproveInBrowser(ModelReference model) {
        return CompletableFuture.supplyAsync(() -> {
            MTServer server = serverModel.getStore().getServer();
            if (server != null) {
                OpenApproveInWebBrowser.open(model.getRepositoryID(), model.getID(), model.getWorkspaceID(), server);
            }
            return null;
        }, EventQueue::invokeLater);
    }

    /**
     * Looks up the repository whose ID matches the reference. If none matches, the returned future
     * completes at once; otherwise it completes in done() after the open attempt.
     */
    private CompletableFuture<Void> openModelInMT(ModelReference model) {
        long repoID = model.getRepositoryID();

        CompletableFuture<Void> future = new CompletableFuture<>();

        serverModel.getAllRepositories()
                .stream().filter(repo -> repoID == repo.getRepositoryID())
                .findAny()
                .ifPresentOrElse(repo -> {
                    SwingWorker<MTModelHeader, Void> repositoryOpener = new SwingWorker<>() {
                        @Override
                        protected MTModelHeader doInBackground() throws Exception {
                            // Runs on the worker thread: sets the workspace, starts the plugin
                            // framework and opens the repository, all before the model query.
                            repo.setWorkspaceID(model.getWorkspaceID());
                            // Initialize and start the plugin services
                            (new PluginFramework(serverModel.getStore(), repo.getRepositoryID())).start();

                            // join blocks the worker thread, not the EDT, until the repository is
                            // open and the header query for this model ID has run.
                            MTIterator<MTModelHeader> it = ServerDashboard.this.repositoryOpener.apply(repo).thenApply(
                                    shell -> serverModel.getStore().getCurrentWorkspace()
                                            .createQuery().models()
                                            .select(List.of(model.getID()))
                                            .execute()
                                            .getHeaderIterator(MTModelHeader.class)
                            ).join();
                            // An empty result returns null, so done() opens nothing.
                            if(!it.hasNext()){
                                return null;
                            }
                            return it.next();
                        }

                        @Override
                        protected void done() {
                            try {
                                // done() runs on the EDT; get() failures are wrapped in
                                // RuntimeException, and the finally block completes the future
                                // first so the caller's busy flag is still cleared.
                                Optional.ofNullable(get()).ifPresent(modelHeader -> serverModel.getShell().open(modelHeader));
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            } catch (ExecutionException e) {
                                throw new RuntimeException(e);
                            } finally {
                                future.complete(null);
                            }
                        }
                    };
                    repositoryOpener.execute();
                }, () -> future.complete(null));

        return future;
    }

    /**
     * Builds and shows the import popup on the EDT. The future completes just before setVisible,
     * so the caller stops being busy as the popup appears. The popup's callback reloads the
     * dashboard.
     */
    private CompletableFuture<Void> importDraft(ModelReference ref) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        SwingUtilities.invokeLater(() -> {
            JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
            ImportDraftsPopup ui = new ImportDraftsPopup(parent, ref, (handled) -> serverModel.reloadDashboard());
            ui.setLocationRelativeTo(parent);
            future.complete(null);
            ui.setVisible(true);
        });


        return future;
    }

    /**
     * Chooses how to open a reference by its workflow state; the DRAFT and NEW branches parse the
     * reference's UUID string with UUID.fromString.
     */
    private CompletableFuture<?> modelOpener(ModelReference ref){
        CompletableFuture<?> future;
        Features features = ExtensionFramework.getService(Features.class);

        future = switch (ref.getWorkflowState()) {
            case DRAFT ->
                // Open draft in our own lite repository
                    liteRepositoryDataSource.openModelAsync(UUID.fromString(ref.getUUID()));
            // For NEW models, the accept-drafts feature decides between the import popup and
            // opening the model straight from the lite repository.
            case NEW -> features.isAcceptDraftsEnabled() ?
                    importDraft(ref) :
                    liteRepositoryDataSource.openModelAsync(UUID.fromString(ref.getUUID()));
            case UNDER_APPROVAL, UNDER_REVIEW -> openApproveInBrowser(ref);
            default -> openModelInMT(ref);
        };

        return future;
    }

    /**
     * Goes busy, connects to the lite repository, then on the EDT reads the allowed model types
     * and shows NewModelDialog. On confirm it creates the model, opens it and reloads the
     * dashboard on the EDT. Busy is cleared before the dialog shows, or when the connection step
     * fails.
     */
    public void createModel() {
        setBusy(true);
        liteRepositoryDataSource.connectToLiteRepositoryAsync().thenRunAsync(() -> {
            List<ModelType> modelTypes = RepositoryConfigurationDudemeister.instance().getAllowedModels();
            // With exactly one allowed type the dialog gets a null type list, and creation always
            // uses modelTypes.get(0), ignoring the modelType argument.
            if (modelTypes.size() == 1) {
                BiConsumer<ModelType, String> onConfirm = (modelType, modelName) -> liteRepositoryDataSource.createModelAsync(modelTypes.get(0), modelName)
                        .thenComposeAsync(m -> liteRepositoryDataSource.openModelAsync(UUID.fromString(m.getUUID())))
                        .thenRunAsync(serverModel::reloadDashboard, EventQueue::invokeLater)
                        .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);

                setBusy(false);
                NewModelDialog dlg = new NewModelDialog(
                        Application.getMainFrame(), null, onConfirm);
                dlg.setLocationRelativeTo(serverModel.getShell().getShellFrame());
                dlg.setVisible(true);
            } else {
                // With zero or several allowed types the list is passed to the dialog and creation
                // uses the type the user picked.
                BiConsumer<ModelType, String> onConfirm = (modelType, modelName) ->
                        liteRepositoryDataSource.createModelAsync(modelType, modelName)
                                .thenComposeAsync(m -> liteRepositoryDataSource.openModelAsync(UUID.fromString(m.getUUID())))
                                .thenRunAsync(serverModel::reloadDashboard, EventQueue::invokeLater)
                                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);

                setBusy(false);
                NewModelDialog dlg = new NewModelDialog(
                        Application.getMainFrame(), modelTypes, onConfirm);
                dlg.setLocationRelativeTo(serverModel.getShell().getShellFrame());
                dlg.setVisible(true);
            }
        }, EventQueue::invokeLater).whenComplete((result, ex) -> {
            if (ex != null) {
                setBusy(false);
                Exceptions.rethrowExceptionOnEDTIfNonNull(ex);
            }
        });
    }

    /**
     * Collects the selected rows that are DRAFT and ignores all others. It returns without a
     * dialog when none are drafts, asks for confirmation, then removes each draft.
     */
    public void removeSelectedModels(){
        // Create a removal dialog
        Window parent = SwingUtilities.getWindowAncestor(this);
        int[] selectedRows = table.getSelectedRows();
        getTableModel().ifPresent(model -> {
            List<ModelReference> modelsToRemove = new ArrayList<>();
            Arrays.stream(selectedRows).forEach(row -> {
                ModelReference selectedModel = model.getModelAtRow(row);
                if (selectedModel.getWorkflowState() == WorkflowState.DRAFT) {
                    modelsToRemove.add(selectedModel);
                }
            });

            if (modelsToRemove.isEmpty()) {
                return;
            }
            String dialogTitle;
            String dialogMessage;
            // Example: a 30-character title becomes its first 25 characters plus "...", which is
            // 28 characters, and then gets wrapped in double quotes.
            int modelTitleMaxLen = 25;
            if (modelsToRemove.size() == 1) {
                dialogTitle = langBundle.getString("Remove_Model_Title");
                String modelTitle = modelsToRemove.get(0).getTitle();

                modelTitle = modelTitle.length() > modelTitleMaxLen ? modelTitle.substring(0, modelTitleMaxLen) + "..." : modelTitle;
                modelTitle = "\"" + modelTitle + "\"";
                dialogMessage = langBundle.getString("Remove_Model_Message")
                        .formatted(modelTitle);
            } else {
                // Two or three drafts are listed by their shortened, quoted titles joined with ",
                // "; four or more are reported only by count.
                if (modelsToRemove.size() < 4) {
                    dialogTitle = langBundle.getString("Remove_Models_Title");
                    String modelTitles = String.join(
                            ", ",
                            modelsToRemove.subList(0, modelsToRemove.size()).stream()
                                    .map(ModelReference::getTitle)
                                    .map(title -> title.length() > modelTitleMaxLen ? title.substring(0, modelTitleMaxLen) + "..." : title)
                                    .map(title -> "\"" + title + "\"")
                                    .toList()
                    );
                    dialogMessage = langBundle.getString("Remove_Models_Message")
                            .formatted(modelTitles);
                } else {
                    dialogTitle = langBundle.getString("Remove_Models_Title");
                    dialogMessage = langBundle.getString("Remove_N_Draft_Models_Message")
                            .formatted(
                                    modelsToRemove.size()
                            );
                }
            }

            int dialogResult = RemoveDialog.showDialog(parent, dialogTitle, dialogMessage, false);
            // A dialog result of 0 cancels the removal and nothing is removed.
            if (dialogResult == 0) {
                return;
            }

            // Each draft is removed separately, with the remove flag set to false, and the
            // dashboard reloads after each removal finishes.
            modelsToRemove.forEach(modelToRemove -> {
                liteRepositoryDataSource.removeModelAsync(modelToRemove, false, parent)
                        .thenRun(serverModel::reloadDashboard)
                        .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
            });
        });
    }

    public void importExportFile(){
        // Hands the import the lite data source, the shell, this panel, a false flag,
        // removeModelUnconditional as the removal callback, a no-op consumer and the dashboard
        // reload.
        new SingleRepositoryImport(
                liteRepositoryDataSource,
                serverModel.getShell(),
                this,
                false,
                this::removeModelUnconditional,
                (m) -> {
                },
                serverModel::reloadDashboard
        ).importModels();
    }

    /**
     * Used as the import's removal callback; passes true as the remove flag, where
     * removeSelectedModels passes false, and reloads the dashboard afterwards.
     */
    private void removeModelUnconditional(MTCompleteModel modelToRemove){
        Window parent = SwingUtilities.getWindowAncestor(this);
        liteRepositoryDataSource.removeModelAsync(modelToRemove, true, parent)
                .thenRun(serverModel::reloadDashboard)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }


    private void setBusy(boolean busy) {
        // Starts the ticker and sets the shell busy only when the ticker is not already running,
        // so repeated busy calls do not restart it.
        if (busy && !tickerIcon.isRunning()) {
            serverModel.getShell().setBusy(true);
            tickerContainer.setVisible(true);
            tickerIcon.start(tickerContainer);
        } else if (!busy) {
            // Every false call asks the ticker to stop with 400 as the stop argument; the label is
            // hidden and the shell busy flag cleared only in the stop callback.
            tickerIcon.stop(400, evt -> {
                tickerContainer.setVisible(false);
                serverModel.getShell().setBusy(false);
            });
        }
    }
}
