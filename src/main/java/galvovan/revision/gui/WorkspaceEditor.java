/*
 * Shows a repository's workspaces and snapshots in a dialog and lets the user open one, branch a
 * new one, or toggle whether it is active. On construction, a background loader fetches every
 * workspace together with its model counts and splits them by lock state into two master lists.
 * refreshViews then filters those lists by the active/all toggle into the current lists and
 * rebuilds the top and bottom panes of a vertical split. Each row is a WorkspaceView whose links
 * call openWorkspace, createSnapshot, createWorkspace or setActive; the create methods append to
 * the master lists and refresh. Callers read getResult and getOpenedWorkspace once the dialog is
 * closed.
 */
package galvovan.revision.gui;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class WorkspaceEditor extends UIDialog {
    
    public static final int USER_CANCELED = 0;
    /**
     * getResult returns one of these codes; it starts as USER_CANCELED and only openWorkspace
     * changes it to WORKSPACE_OPENED.
     */
    public static final int WORKSPACE_OPENED = USER_CANCELED + 1;
    
    /**
     * Static, so it is resolved once when the class is loaded, not per dialog.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTRepository repository;
    private final JPanel workspaceView;
    private final JPanel snapshotView;
    private final UIProgressBar progressBar;
    /**
     * Day-precision format used for default snapshot titles and for the Created labels.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final JSplitPane split;
    
    private MTWorkspaceHeader openedWorkspace;
    
    private int result = USER_CANCELED;
    /**
     * The all lists hold everything loaded or created, split by lock state; the current lists hold
     * the subset shown under the active filter, rebuilt by refreshViews.
     */
    private List<MTWorkspace> allWorkspaces = new ArrayList<>();
    private List<MTWorkspace> allSnapshots = new ArrayList<>();
    private List<MTWorkspace> currentWorkspaces = new ArrayList<>();
    private List<MTWorkspace> currentSnapshots = new ArrayList<>();
    /**
     * Holds the model counts that each WorkspaceView looks up by workspace equality.
     */
    private List<WorkspaceInfo> workspaceInfos = new ArrayList<>();
    /**
     * Created only for the pane with a non-empty title, the snapshot pane; updateWorkspaceView and
     * setActive use it, so it must exist before the first refresh.
     */
    private JLabel archiveLabel;
    /**
     * When true, only active entries are listed; the toggle buttons switch it.
     */
    private boolean showActive = true;

    public WorkspaceEditor(Frame parent, boolean modal, MTRepository repository) {
        super(parent, modal);
        setSize(new Dimension(700, 550));
        this.repository = repository;
        progressBar = new UIProgressBar(this);
        setTitle(repository.getTitle());
        setLayout(new BorderLayout());
        
        final JPanel filterPanel = new JPanel(new FlowLayout());
        add(filterPanel, BorderLayout.NORTH);
        final ButtonGroup bg = new ButtonGroup();
        final JToggleButton activeButton = new JToggleButton(langBundle.getString("WorkspaceEditor.showActive"), true);
        filterPanel.add(activeButton);
        bg.add(activeButton);
        final JToggleButton allButton = new JToggleButton(langBundle.getString("WorkspaceEditor.showAll"), false);
        filterPanel.add(allButton);
        bg.add(allButton);
        // Item events fire for deselection too; acting only on SELECTED means one click on the
        // toggle group causes a single refresh.
        final ItemListener il = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                showActive = evt.getItem() == activeButton;
                refreshViews();
            }
        };
        activeButton.addItemListener(il);
        allButton.addItemListener(il);
        
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The divider starts at 250 pixels, and the loader callback moves it lower when there are
        // no snapshots to show.
        split.setDividerLocation(250);
        add(split, BorderLayout.CENTER);
        // The empty title gives the top pane no heading. The panel returned is the inner row list,
        // not the container placed in the split.
        workspaceView = addWorkspaceView("", comp -> split.setTopComponent(comp));
        snapshotView = addWorkspaceView(langBundle.getString("WorkspaceEditor.snapshots"), comp -> split.setBottomComponent(comp));
        
        // The loader queries off the event thread; its callback runs from done() on the event
        // thread and replaces the master lists wholesale.
        new WorkspaceLoader(repository, wsInfos -> {
            workspaceInfos = wsInfos;
            allWorkspaces = new ArrayList<>();
            allSnapshots = new ArrayList<>();
            // locked workspaces are snapshots
            wsInfos.stream().map(WorkspaceInfo::getWorkspace).forEach(ws -> {
                if (ws.isLocked()) {
                    allSnapshots.add(ws);
                } else {
                    allWorkspaces.add(ws);
                }
            });
            refreshViews();
            if (currentSnapshots.isEmpty()) {
                // A proportional location of 0.7 hands 70 percent of the height to workspaces when
                // the filtered snapshot list is empty.
                split.setDividerLocation(.7d);
            }
        }).execute();
    }
    
    public int getResult() {
        return result;
    }
    
    public MTWorkspaceHeader getOpenedWorkspace() {
        return openedWorkspace;
    }
    
    /**
     * Asks the store's current user on every call, so privilege changes show up the next time rows
     * are built; this gates the snapshot link and the activate button.
     */
    private boolean canCreateSnapshot() {
        return ExtensionFramework.getStore()
            .getCurrentUser()
            .hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.SNAPSHOT_LOCK);
    }
    
    /**
     * Also checked on every call; this gates the branch link on locked rows and the activate
     * button.
     */
    private boolean canCreateWorkspace() {
        return ExtensionFramework.getStore()
            .getCurrentUser()
            .hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.SNAPSHOT_CREATE);
    }
    
    /**
     * Wraps an optional hidden heading and a scroll pane in a padded container, passes the
     * container to the consumer for placement, and returns the inner vertical panel that rows are
     * added to.
     */
    private JPanel addWorkspaceView(String title, Consumer<JComponent> consumer) {
        final JPanel container = new JPanel(new BorderLayout());
        container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        if (!title.isEmpty()) {
            archiveLabel = new JLabel(title);
            archiveLabel.setHorizontalAlignment(JLabel.LEADING);
            archiveLabel.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
            archiveLabel.setFont(archiveLabel.getFont().deriveFont(Font.BOLD, 20f));
            container.add(archiveLabel, BorderLayout.NORTH);
            // Hidden until updateWorkspaceView finds snapshots to list.
            archiveLabel.setVisible(false);
        }
        final JScrollPane sp = new JScrollPane();
        // Each scroll-arrow or wheel step moves 20 pixels.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.setBorder(null);
        final JPanel panel = new JPanel(new VerticalLayout());
        sp.setViewportView(panel);
        container.add(sp, BorderLayout.CENTER);
        consumer.accept(container);
        return panel;
    }
    
    /**
     * Reached from a row's title link or its created-from link, so the opened workspace may be a
     * parent. Disposing closes the dialog so a modal caller resumes and reads the result.
     */
    private void openWorkspace(MTWorkspaceHeader workspace) {
        this.openedWorkspace = workspace;
        result = WORKSPACE_OPENED;
        dispose();
    }
    
    private void createSnapshot(MTWorkspace parentWorkspace) {
        // The default title is the parent's title, a space, and today's date in yyyy-MM-dd form.
        final String title = UIInputDialog.showInputDialog(getOwner(), 
                langBundle.getString("WorkspaceEditor.createSnapshot"), parentWorkspace.getTitle() + " " + dateFormat.format(new Date()), false);
        // A null result from the prompt or a blank title creates nothing.
        if (title != null && !title.trim().isEmpty()) {
            new SwingWorker<WorkspaceInfo, Void>() {
                @Override
                protected WorkspaceInfo doInBackground() throws Exception {
                    // Progress is shown from the worker thread; the snapshot and its counts are
                    // created in the background.
                    WorkspaceEditor.this.progressBar.showProgress(langBundle.getString("[Copying_models_and_objects_to_new_view.]"), -1);
                    final MTWorkspace ws = parentWorkspace.createSnapshot(title);
                    return WorkspaceInfo.create(ws);
                }

                @Override
                protected void done() {
                    WorkspaceEditor.this.progressBar.hideProgress();
                    try {
                        final WorkspaceInfo wsInfo = get();
                        // The new entry goes straight into allSnapshots, and the refresh reapplies
                        // the active filter before it is shown.
                        allSnapshots.add(wsInfo.getWorkspace());
                        workspaceInfos.add(wsInfo);
                        refreshViews();
                    } catch (ExecutionException | InterruptedException ex) {
                        // On failure the error is only logged, and no row is added.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.execute();
        }
    }
    
    private void createWorkspace(MTWorkspace parentWorkspace) {
        final String title = UIInputDialog.showInputDialog(getOwner(), 
                langBundle.getString("WorkspaceEditor.createWorkspace"), parentWorkspace.getTitle(), false);
        if (title != null && !title.trim().isEmpty()) {
            new SwingWorker<WorkspaceInfo, Void>() {
                @Override
                protected WorkspaceInfo doInBackground() throws Exception {
                    WorkspaceEditor.this.progressBar.showProgress(langBundle.getString("[Copying_models_and_objects_to_new_view.]"), -1);
                    final MTWorkspace ws = parentWorkspace.createChild(title);
                    return WorkspaceInfo.create(ws);
                }

                @Override
                protected void done() {
                    WorkspaceEditor.this.progressBar.hideProgress();
                    try {
                        final WorkspaceInfo wsInfo = get();
                        // The child is filed under allWorkspaces, so it appears in the top pane
                        // after the refresh.
                        allWorkspaces.add(wsInfo.getWorkspace());
                        workspaceInfos.add(wsInfo);
                        refreshViews();
                    } catch (ExecutionException | InterruptedException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.execute();
        }
    }
    
    private void setActive(MTWorkspace workspace, boolean active) {
        // The flag is set immediately so the caller's button label, read right after this returns,
        // already reflects the new state; the worker sets it again and saves.
        workspace.setActive(active);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                workspace.setActive(active);
                workspace.save();
                return null;
            }

            @Override
            protected void done() {
                WorkspaceEditor.this.progressBar.hideProgress();
                try {
                    get();
                    // After a successful save in active-only mode, a deactivated entry leaves the
                    // current lists. If it was not a workspace it must be a snapshot, so the
                    // snapshot heading is rechecked. The row itself was already removed by the
                    // button handler.
                    if (showActive && !active) {
                        if (!currentWorkspaces.remove(workspace)) {
                            currentSnapshots.remove(workspace);
                            archiveLabel.setVisible(!currentSnapshots.isEmpty());
                        }
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }
    
    /**
     * The current lists are fresh lists in both branches, so removals in setActive never touch the
     * master lists.
     */
    private void refreshViews() {
        if (showActive) {
            currentWorkspaces = allWorkspaces.stream().filter(ws -> ws.isActive()).collect(Collectors.toList());
            currentSnapshots = allSnapshots.stream().filter(ws -> ws.isActive()).collect(Collectors.toList());
        } else {
            currentWorkspaces = new ArrayList<>(allWorkspaces);
            currentSnapshots = new ArrayList<>(allSnapshots);
        }
        updateWorkspaceView(workspaceView, currentWorkspaces);
        updateWorkspaceView(snapshotView, currentSnapshots);
    }
    
    private void updateWorkspaceView(JPanel view, List<MTWorkspace> workspaces) {
        // Runs for both panes, but visibility depends only on currentSnapshots, so both current
        // lists must be assigned before this is called.
        archiveLabel.setVisible(!currentSnapshots.isEmpty());
        // Copied so that sorting does not reorder the caller's list.
        workspaces = new ArrayList<>(workspaces);
        // The negated comparison sorts newest first; creation dates ordered A before B end up
        // listed as B, A.
        Collections.sort(workspaces, (w1, w2) -> -w1.getCreationDate().compareTo(w2.getCreationDate()));
        // Rows are rebuilt from scratch on every refresh, and revalidate/repaint are needed for
        // the changed children to lay out and draw.
        view.removeAll();
        workspaces.stream().forEach(workspace -> {
            view.add(new WorkspaceView(workspace));
        });
        view.revalidate();
        view.repaint();
    }
    
    private static class WorkspaceLoader extends SwingWorker<List<WorkspaceInfo>, Void> {

        private final Consumer<List<WorkspaceInfo>> consumer;
        private final MTRepository repository;
        
        public WorkspaceLoader(MTRepository repository, Consumer<List<WorkspaceInfo>> consumer) {
            this.repository = repository;
            this.consumer = consumer;
            
        }
        
        @Override
        protected List<WorkspaceInfo> doInBackground() throws Exception {
            // Builds one WorkspaceInfo per workspace, each running two model queries, all on the
            // worker thread.
            return repository.findWorkspaces().stream().map(WorkspaceInfo::create).collect(Collectors.toList());
        }

        @Override
        protected void done() {
             try {
                // get() rethrows any background failure as an ExecutionException; the failure is
                // then only logged, the consumer is never called, and both panes stay empty.
                consumer.accept(get());
            } catch (ExecutionException | InterruptedException ex) {
                Logger.getLogger(WorkspaceLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
    }
    
    /**
     * Model counts captured when the info is created; they are not updated afterwards.
     */
    private static class WorkspaceInfo {
        private final MTWorkspace workspace;
        private final int totalNumberOfModels;
        private final int numberOfApprovedModels;
        
        public static WorkspaceInfo create(MTWorkspace ws) {
            // Selects only models in the APPROVED workflow state.
            final MTQueryResult qr = ws.createQuery()
                .models().selectAll()
                .withWorkflowStates(WorkflowState.APPROVED).execute();
            // The total is the workspace's model ID count, and the approved count is the number of
            // complete-model IDs in the query result.
            return new WorkspaceInfo(ws, ws.findModelIDs().size(), qr.getIDs(MTCompleteModel.class).size());
        }

        public WorkspaceInfo(MTWorkspace workspace, int totalNumberOfModels, int numberOfAcceptedModels) {
            this.workspace = workspace;
            this.totalNumberOfModels = totalNumberOfModels;
            this.numberOfApprovedModels = numberOfAcceptedModels;
        }

        public MTWorkspace getWorkspace() {
            return workspace;
        }

        public int getTotalNumberOfModels() {
            return totalNumberOfModels;
        }

        public int getNumberOfApprovedModels() {
            return numberOfApprovedModels;
        }
    }
    
    private class WorkspaceView extends JPanel {
        
        private final MTWorkspace workspace;

        public WorkspaceView(MTWorkspace workspace) {
            this.workspace = workspace;

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

            final JPanel wsPanel = new JPanel(new VerticalLayout());
            add(wsPanel, BorderLayout.CENTER);
            
            final JPanel actionsPanel = new JPanel(new VerticalLayout());
            add(actionsPanel, BorderLayout.EAST);
            
            final JPanel titlePanel = new JPanel(new HorizontalLayout());
            wsPanel.add(titlePanel);
            final UIHyperlinkLabel titleLabel = new UIHyperlinkLabel(workspace.getTitle());
            titleLabel.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openWorkspace(workspace);
                }
            });
            titleLabel.setFont(titleLabel.getFont().deriveFont(16f));
            if (workspace.isLocked()) {
                titleLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/clock_back.png")));
            } else {
                titleLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/elements_branch.png")));
            }
            titlePanel.add(titleLabel);
            
            
            // If no info matches this workspace, no count label is added.
            workspaceInfos.stream().filter(wsInfo -> wsInfo.getWorkspace().equals(workspace)).findAny().ifPresent(wsInfo -> {
                // Both patterns receive the approved count and the remainder; for example, 10
                // models with 4 approved are formatted with 4 and 6.
                final String pattern = wsInfo.getWorkspace().isLocked() ?
                        langBundle.getString("WorkspaceEditor.numModels") :
                        langBundle.getString("WorkspaceEditor.numModelsAndApproved");
                    final String s = String.format(
                        pattern,
                        wsInfo.getNumberOfApprovedModels(), 
                        wsInfo.getTotalNumberOfModels() - wsInfo.getNumberOfApprovedModels());
                final JLabel numLabel = new JLabel(s);
                numLabel.setFont(numLabel.getFont().deriveFont(14f));
                numLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
                numLabel.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM.darker());
                titlePanel.add(numLabel);
            });
            
            // Uses the same lookup with a default of 0, so a workspace without info never offers
            // the snapshot link.
            final int numApproved = workspaceInfos.stream()
                    .filter(wsInfo -> wsInfo.getWorkspace().equals(workspace))
                    .findAny()
                    .map(wsInfo -> wsInfo.getNumberOfApprovedModels())
                    .orElse(0);
            
            final JLabel createdLabel = new JLabel(langBundle.getString("WorkspaceEditor.created") + " " + dateFormat.format(workspace.getCreationDate()));
            createdLabel.setFont(createdLabel.getFont().deriveFont(14f));
            createdLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            createdLabel.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM.darker());
            wsPanel.add(createdLabel);
            
            // This link opens the parent workspace, not this one, through openWorkspace.
            if (workspace.getParent() != null) {
                final UIHyperlinkLabel fromLabel = new UIHyperlinkLabel(langBundle.getString("WorkspaceEditor.createdFrom") + " " + workspace.getParent().getTitle());
                fromLabel.setAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openWorkspace(workspace.getParent());
                    }
                });
                // The font is derived from the title label's font, resized to 14.
                fromLabel.setFont(titleLabel.getFont().deriveFont(14f));
                fromLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
                fromLabel.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM.darker());
                wsPanel.add(fromLabel);
            }
            
            // A snapshot can only be taken from an unlocked workspace that has at least one
            // approved model, and only with the privilege.
            if (!workspace.isLocked() && numApproved > 0 && canCreateSnapshot()) {
                final UIHyperlinkLabel createSnapshotLabel = new UIHyperlinkLabel(langBundle.getString("WorkspaceEditor.createSnapshot"));
                createSnapshotLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
                createSnapshotLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/clock_back.png")));
                createSnapshotLabel.setAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        createSnapshot(workspace);
                    }
                });
                actionsPanel.add(createSnapshotLabel);
            }
            
            // New workspaces are branched only from locked entries, which are the snapshots.
            if (workspace.isLocked() && canCreateWorkspace()) {
                final UIHyperlinkLabel createWorkspaceLabel = new UIHyperlinkLabel(langBundle.getString("WorkspaceEditor.createWorkspace"));
                createWorkspaceLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
                createWorkspaceLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/elements_branch.png")));
                createWorkspaceLabel.setAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        createWorkspace(workspace);
                    }
                });
                actionsPanel.add(createWorkspaceLabel);
            }
            
            if (canCreateSnapshot() || canCreateWorkspace()) {
            // The supplier rereads isActive each time, so the label always names the action that
            // the next click performs.
            Supplier<String> title = () -> langBundle.getString(workspace.isActive() ? "WorkspaceEditor.deactivate" : "WorkspaceEditor.activate");
            final JButton button = new JButton(new AbstractAction(title.get()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // setActive flips the flag synchronously, so title.get() just below already
                    // returns the opposite action.
                    final boolean active = !workspace.isActive();
                    WorkspaceEditor.this.setActive(workspace, active);
                    putValue(NAME, title.get());
                    if (showActive && !active) {
                        // AbstractAction has no getParent, so this resolves to the WorkspaceView's
                        // container. The row is removed at once, without waiting for the save to
                        // finish.
                        final Container parent = getParent();
                        parent.remove(WorkspaceView.this);
                        parent.revalidate();
                        parent.repaint();
                    }
                }
            });
            actionsPanel.add(button);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            final Graphics2D g2 = (Graphics2D) g;
                g2.setColor(UIColorScheme.PELRABEX_BORDER_COLOR);
                g2.setStroke(new BasicStroke(1));
                // Draws a one-pixel separator along the bottom edge, inset 5 pixels from each
                // side.
                g2.drawLine(5, getHeight()-1, getWidth()-5, getHeight()-1);
        }
        
    }
    
}
