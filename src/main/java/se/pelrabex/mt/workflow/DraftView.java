/*
 * Swing panel that imports a draft in two steps. First the user picks a repository and a
 * workspace, which are loaded in the background; Next connects a DraftImporter. Then the user
 * chooses a model type and role members and presses Import, or goes Back. Throughout both steps
 * the view shares the two repository combos, the paintWorkspace flag, the importer field and the
 * two bottom buttons, whose actions are swapped at each step. topSouthPanel and pnlBottom are
 * emptied and rebuilt at every step change. Long work runs on SwingWorkers, wrapped in
 * busyConsumer calls, and the outcome is reported through draftHandledCallback.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A component that supports to import a {@link Draft}.
 */
public class DraftView extends JPanel {

    /**
     * Fetched once in the constructor and handed to the three role actions; loadRepositories asks
     * ExtensionFramework for the store again rather than reading this field.
     */
    private MTStore store;
    private Shell shell;
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Source of the title, preview image, optional log entry and model type, and the object passed
     * to the importer on import or reject.
     */
    private final Draft draft;
    /**
     * Passed unchanged to DraftImporter.importDraft; nothing else in this class reads it.
     */
    private final String code;
    /**
     * Callback that is invoked after the draft has been imported or
     * rejected. The callback function is also provided with a boolean
     * value that indicates if the action succeeded without any problems.
     */
    private final Consumer<Boolean> draftHandledCallback;
    /**
     * Callback function to handle if this draft view is busy with something.
     */
    private final Consumer<Boolean> busyConsumer;

    /**
     * Prefilled with the draft title; whatever text it holds when Import is pressed becomes the
     * imported model's title.
     */
    private final JTextField tfTitle;
    /**
     * Empty until loadRepositories fills it with repositories that have at least one usable
     * workspace; the same instance is reused when the user goes Back.
     */
    private JComboBox comboRepo;
    /**
     * Refilled with the selected repository's workspaces each time the repository selection
     * changes.
     */
    private JComboBox comboWorkspace;
    /**
     * Stays null until importView builds it, so it may only be read during the import step.
     */
    private JComboBox comboModelType;

    /**
     * Created once in the constructor, so the same three instances serve every visit to the import
     * step; importDraft reads their members through getMembers.
     */
    private WorkflowRoleAction.Maintainers maintainer;
    private WorkflowRoleAction.Reviewers reviewer;
    private WorkflowRoleAction.Approvers approver;
    /**
     * Captured from the reject button right after the first repositoryView call, so the relabelled
     * buttons in the import step keep the size of the first step.
     */
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Decides whether repositoryTopPanel adds the workspace row; it is true only when the selected
     * repository offers more than one workspace.
     */
    private boolean paintWorkspace;
    /**
     * Recreated by every repositoryView call; importView only replaces its action.
     */
    private JButton btnNext;
    private JButton btnReject;

    /**
     * Holds the selection controls of the current step and is cleared and refilled by
     * repositoryTopPanel and importView.
     */
    private final JPanel topSouthPanel;
    /**
     * Button row holding Next and Reject in that order, rebuilt on every step change.
     */
    private final JPanel pnlBottom;
    /**
     * Null until connectToRepository succeeds, and set back to null by a successful import;
     * dispose(Runnable) checks it.
     */
    private DraftImporter importer;

    /**
     * Creates a new view component for importing a draft.
     * 
     * @param draft the draft that should be imported through this component
     */
    public DraftView(Draft draft, String code, Consumer<Boolean> draftHandledCallback, Consumer<Boolean> busyConsumer) {

        this.draft = draft;
        this.code = code;
        this.draftHandledCallback = draftHandledCallback;
        this.busyConsumer = busyConsumer;

        // Both the store and the shell must be ready before the role actions below are built from
        // them.
        this.store = ExtensionFramework.getStore();
        this.shell = ExtensionFramework.getService(Shell.class);

        // Starts false so the first repositoryTopPanel call shows only the repository row while
        // the data is still loading.
        paintWorkspace = false;
        setLayout(new BorderLayout());

        maintainer = new WorkflowRoleAction.Maintainers(store, shell);
        approver = new WorkflowRoleAction.Approvers(store, shell);
        reviewer = new WorkflowRoleAction.Reviewers(store, shell); 

        JPanel top = new JPanel(new BorderLayout());
        JPanel right = new JPanel(new BorderLayout());
        JPanel center = new JPanel(new BorderLayout());

        JPanel rightSouthPanel = new JPanel(new BorderLayout());
        JPanel textNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            pnlBottom = new JPanel(new FlowLayout(FlowLayout.TRAILING));

        topSouthPanel = new JPanel(new BorderLayout());
        
        top.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 5));
        JLabel modelName = new JLabel(langBundle.getString("Model_name"));
        modelName.setPreferredSize(new Dimension(100, 19));
        modelName.setFont(new Font("Arial", Font.PLAIN, 18));
        tfTitle = new JTextField(draft.getTitle());
        tfTitle.setFont(tfTitle.getFont().deriveFont(18f));
        tfTitle.setColumns(25);
        
        JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // The preview panel reports the logical image size as its preferred size, so the scroll
        // pane shows scrollbars only when the image is larger than the viewport.
        sp.setViewportView(createModelView(draft.getImage(), draft.getImageLogicalWidth(), draft.getImageLogicalHeight()));

        // Moves 20 pixels per arrow click or wheel notch instead of the default single pixel.
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.getVerticalScrollBar().setUnitIncrement(20);

        comboRepo = new JComboBox();
        comboRepo.setPreferredSize(new Dimension(200, comboRepo.getPreferredSize().height));
        comboWorkspace = new JComboBox();
        // Takes its height from the repository combo so the two rows line up.
        comboWorkspace.setPreferredSize(new Dimension(200, comboRepo.getPreferredSize().height));

        // Must run before the button size is read below, because it creates btnReject. It also
        // starts loading the repositories.
        repositoryView();

        // Get Width from reject button to get uniform widths for all buttons
        buttonWidth = btnReject.getPreferredSize().width;
        buttonHeight = btnReject.getPreferredSize().height;

        add(top, BorderLayout.NORTH);
        add(right, BorderLayout.EAST);
        add(center, BorderLayout.CENTER);

        top.add(topSouthPanel, BorderLayout.SOUTH);
        top.add(textNamePanel, BorderLayout.CENTER);
        top.add(Box.createVerticalStrut(20), BorderLayout.NORTH);

        // add log message
        draft.getLogEntry().ifPresent(entry -> {

            // Only present when the draft carries a log entry; without one the right column holds
            // nothing but the button area.
            WorkflowMessage workflowMessage = new WorkflowMessage(entry, true);

            JPanel logPanelWithPadding = new JPanel(new BorderLayout());
            logPanelWithPadding.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            logPanelWithPadding.add(workflowMessage, BorderLayout.CENTER);
            right.add(logPanelWithPadding, BorderLayout.CENTER);
        });
        
        right.add(rightSouthPanel, BorderLayout.SOUTH);
        // Caps the right column at the width the button row needs at this moment, with both
        // first-step buttons already added.
        right.setMaximumSize(new Dimension(pnlBottom.getPreferredSize().width, Integer.MAX_VALUE));
        center.add(sp, BorderLayout.CENTER);
        // Reserves room under the image equal to the button row's height plus 10 pixels, so the
        // bottom of the image lines up above the buttons in the right column.
        center.add(Box.createVerticalStrut(10 + pnlBottom.getPreferredSize().height), BorderLayout.SOUTH);
        center.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
        center.add(Box.createHorizontalStrut(5), BorderLayout.WEST);

        textNamePanel.add(modelName);
        textNamePanel.add(tfTitle);
        rightSouthPanel.add(pnlBottom, BorderLayout.SOUTH);
        // The 255-pixel strut keeps the right column at least that wide even when no log entry is
        // shown.
        rightSouthPanel.add(Box.createHorizontalStrut(255), BorderLayout.WEST);

        // Initial size only; an enclosing layout manager may still resize the panel.
        setSize(1200, 650);
    }

    /**
     * Disposes this view component. It must not be used anymore after this
     * method has been called.
     * 
     * @param whenDone Will be run after this view has been disposed. May be null
     */
    public void dispose(Runnable whenDone) {
        
        // The importer is null if Next never succeeded or if an import already disposed it. In
        // that case whenDone runs at once on the caller's thread.
        if (importer != null) {
            
            // dispose the importer in a background thread
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Runs off the event thread, while done() and whenDone run back on it.
                    importer.dispose();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        // A failed dispose is only logged; because of the finally block below,
                        // whenDone still runs.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        if (whenDone != null) {
                            whenDone.run();
                        }
                    }
                }
            }.execute();
        } else {
            if (whenDone != null) {
                whenDone.run();
            }
        }
    }

    /**
     * Paints the whole panel white, then draws the image at the top-left corner scaled to its
     * logical size. For example, a 2400x1600 pixel image with a logical size of 1200x800 is drawn
     * into 1200x800, and any viewport area beyond that stays white.
     */
    private Component createModelView(BufferedImage image, int logicalWidth, int logicalHeight) {
        return new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(image, 0, 0, logicalWidth, logicalHeight, null);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(logicalWidth, logicalHeight);
            }
        };
    }

    /**
     * Fills the localized message pattern with the full name carried by the exception and shows it
     * as a modal warning.
     */
    private void handleRemoteChangeException(MTRemoteChangeException ex) {
        
        String title = langBundle.getString("DraftView.remoteChangeTitle");
        String msg = String.format(langBundle.getString("DraftView.remoteChangeMessage"), ex.getUserFullName());
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    private void loadRepositories() {
        // Queries the server in the background. For each repository it keeps only workspaces that
        // are active and not locked, and it drops repositories left with none. LinkedHashMap keeps
        // the server's order for the combo.
        new SwingWorker<Map<MTRepository, List<MTWorkspaceHeader>>, Void>() {

            @Override
            protected Map<MTRepository, List<MTWorkspaceHeader>> doInBackground() throws Exception {
                Map<MTRepository, List<MTWorkspaceHeader>> result = new LinkedHashMap<>();
                for (MTRepository repository : ExtensionFramework.getStore().getServer().findRepositories(false)) {
                    List<MTWorkspaceHeader> workspaces = repository.findWorkspaceHeaders()
                            .stream()
                            .filter(ws -> (!ws.isLocked() && ws.isActive()))
                            .collect(Collectors.toList());
                    if (!workspaces.isEmpty()) {
                        result.put(repository, workspaces);
                    }
                }
                return result;
            }

            @Override
            protected void done() {
                try {

                    // update the UI content
                    Map<MTRepository, List<MTWorkspaceHeader>> repos = get();
                    // With an empty map the combos stay empty and Next stays disabled, so the user
                    // can only reject.
                    if (!repos.isEmpty()) {
                        // The earlier selection is remembered so that a reload after Back restores
                        // it, provided it equals an item in the new model.
                        MTRepository selectedRepository = comboRepo.getSelectedItem() != null ? (MTRepository) comboRepo.getSelectedItem() : null;
                        DefaultComboBoxModel reposModel = new DefaultComboBoxModel<>(repos.keySet().toArray());
                        comboRepo.setModel(reposModel);
                        comboRepo.setRenderer(new UIListCellRenderer() {

                            @Override
                            public void updateRendererComponent(JLabel label, Object value) {
                                label.setText(((MTRepository) value).getTitle());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/object_cube.png")));
                            }
                        });
                        comboRepo.setEnabled(true);
                        if (selectedRepository != null) {
                            comboRepo.setSelectedItem(selectedRepository);
                        }
                        // The listener is added after the restored selection is set, so that
                        // selection change does not trigger it; this is why updateWorkspaces is
                        // also called directly below.
                        comboRepo.addItemListener((ItemEvent evt) -> {
                            updateWorkspaces(repos);
                        });

                        updateWorkspaces(repos);
                        // Next becomes usable only once repositories with at least one usable
                        // workspace exist.
                        btnNext.setEnabled(true);
                    }
                } catch (Exception ex) {
                    // On a load failure the error is logged and Next stays disabled.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Every map key has a non-empty list, so the workspace model always gets at least one
            // item, and DefaultComboBoxModel preselects the first. With one workspace the row is
            // hidden but that workspace is still used; with three the row is shown.
            private void updateWorkspaces(Map<MTRepository, List<MTWorkspaceHeader>> repos) {
                MTRepository repo = (MTRepository) comboRepo.getSelectedItem();
                DefaultComboBoxModel wsModel = new DefaultComboBoxModel<>(repos.get(repo).toArray());
                comboWorkspace.setModel(wsModel);
                comboWorkspace.setRenderer(new UIListCellRenderer() {

                    @Override
                    public void updateRendererComponent(JLabel label, Object value) {
                        if (value instanceof MTWorkspaceHeader) {
                            label.setText(((MTWorkspaceHeader) value).getTitle());
                            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/elements_branch.png")));
                        }
                    }
                });
                paintWorkspace = wsModel.getSize() > 1;
                // Rebuilds the top panel so the workspace row appears or disappears to match
                // paintWorkspace.
                repositoryTopPanel();
            }
        }.execute();
    }

    private void rejectDraft() {
        
        // Assumes the view sits inside a JDialog; any other window ancestor makes this cast throw
        // ClassCastException.
        RejectDialog dialog = new RejectDialog((JDialog) SwingUtilities.getWindowAncestor(this), true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        // Any other result leaves the view unchanged.
        if (dialog.getResult() == JOptionPane.OK_OPTION) {
            
            String message = dialog.getMessage();
            setBusy(true);
            
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Uses a fresh importer instead of the connected one, so rejecting works in
                    // either step without connecting first.
                    DraftImporter imp = new DraftImporter();
                    imp.rejectDraft(draft, message);
                    return null;
                }

                @Override
                protected void done() {

                    // Busy is cleared before the outcome is reported, whether the rejection
                    // succeeded or failed.
                    setBusy(false);

                    try {
                        get();

                        if (draftHandledCallback != null) {
                            draftHandledCallback.accept(true);
                        }
                    }    catch (Exception ex) {
                        if (draftHandledCallback != null) {
                            draftHandledCallback.accept(false);
                        }
                        // SwingWorker.get wraps failures in an ExecutionException, so the cause is
                        // inspected. A remote change shows a warning, and any other failure is
                        // rethrown on the event thread after the callback has received false.
                        if (ex.getCause() instanceof MTRemoteChangeException) {
                            handleRemoteChangeException((MTRemoteChangeException)ex.getCause());
                        } else {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }.execute();
        }
    }

    private void connectToRepository() {
        
        setBusy(true);
        // The selections are read on the event thread before the worker starts, not inside
        // doInBackground.
        final MTRepository repo = (MTRepository) comboRepo.getSelectedItem();
        final MTWorkspaceHeader workspace = (MTWorkspaceHeader) comboWorkspace.getSelectedItem();
        new SwingWorker<DraftImporter, Void>() {

            @Override
            protected DraftImporter doInBackground() throws Exception {
                DraftImporter imp = new DraftImporter();
                imp.connectToRepository(repo, workspace);

                return imp;
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    // On success the field is set before the view switches. On failure the error
                    // is logged and the view stays in the repository step with busy cleared.
                    importer = get();
                    importView(importer);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Overrides only the preferred width and keeps the component's own preferred height.
     */
    private void constrainWidth(JComponent component, int width) {
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }

    private static void selectDefaultModel(JComboBox comboModelType) {
        
        // try to select the general model type by default
        ComboBoxModel cbm = comboModelType.getModel();
        // Selects the first type whose ID is GENERAL_MODEL. If none matches, the combo keeps its
        // existing selection, which is the first item of a non-empty DefaultComboBoxModel.
        for (int i = 0; i < cbm.getSize(); i++) {
            Object obj = cbm.getElementAt(i);
            if (obj instanceof ModelType) {
                ModelType type = (ModelType) obj;
                if ("GENERAL_MODEL".equals(type.getID())) {
                    comboModelType.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    private MTUserHeader getSelectedUser(JComboBox userCombo) {
        // Index 0 counts as no selection, just like -1 or a null combo, so only entries from index
        // 1 onward return a user.
        if (userCombo != null && userCombo.getSelectedIndex() > 0) {
            return (MTUserHeader) userCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    private void importDraft() {
        
        setBusy(true);

        // The title, type and role members are captured on the event thread so the worker never
        // touches Swing components.
        final String title = tfTitle.getText();
        final ModelType modelType = (ModelType) comboModelType.getSelectedItem();

        final Set<MTUserHeader> maintainers = maintainer.getMembers();
        final Set<MTUserHeader> reviewers = reviewer.getMembers();
        final Set<MTUserHeader> approvers = approver.getMembers();

        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Requires the importer that connectToRepository created. If importDraft throws,
                // the dispose and the reset below are skipped, and the importer stays for
                // dispose(Runnable).
                importer.importDraft(draft, code, modelType, title, maintainers,
                        reviewers, approvers);
                importer.dispose();

                importer = null;
                return null;
            }

            @Override
            protected void done() {
                
                // Busy is cleared before the result is inspected, so the caller leaves the busy
                // state even on failure.
                setBusy(false);

                try {
                    get();

                    if (draftHandledCallback != null) {
                        draftHandledCallback.accept(true);
                    }
                } catch (Exception ex) {
                    if (draftHandledCallback != null) {
                        draftHandledCallback.accept(false);
                    }
                    // Failures are handled the same way as in rejectDraft: a remote change shows a
                    // warning, and anything else is rethrown after the callback has received
                    // false.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        handleRemoteChangeException((MTRemoteChangeException)ex.getCause());
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }.execute();
    }

    private void setBusy(boolean b) {
        // A null busyConsumer is allowed and simply ignored.
        if (busyConsumer != null) {
            busyConsumer.accept(b);
        }
    }

    /**
     * Shows only the query action's icon, with its name as the tooltip, and copies its enabled
     * state once at creation. A click looks up the button stored under invoker and opens the
     * action at that button's bottom centre; a button 32 wide and 32 tall gives the point (16,
     * 32).
     */
    private static Action createSwingAction(MTQueryActionProvider.QueryAction action) {

        return new AbstractAction("", action.getIcon()) {

            {
                setEnabled(action.isEnabled());
                putValue(SHORT_DESCRIPTION, action.getName());
            }

            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) getValue("invoker");
                Point p = new Point(button.getWidth() / 2, button.getHeight());
                action.performAction(button, p, null);
            }
        };
    }

    private void repositoryView() {
        
        // Called from the constructor and by Back, and recreates both buttons each time, so it
        // always returns the view to the repository step.
        pnlBottom.removeAll();

        btnReject = new JButton();
        btnReject.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.reject")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                rejectDraft();
            }
        });

        btnNext = new JButton();
        // Next copies the reject button's preferred size so both buttons match.
        btnNext.setPreferredSize(new Dimension(btnReject.getPreferredSize().width, btnReject.getPreferredSize().height));
        btnNext.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 2));
        btnNext.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.next")) {

            {
               // Disabled until loadRepositories finds at least one repository.
               setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Reset so that a later Back starts with only the repository row until the
                // workspaces are reloaded.
                paintWorkspace = false;
                connectToRepository();
            }
        });

        // Shows the repository row at once, before any data has arrived.
        repositoryTopPanel();

        pnlBottom.add(btnNext);
        pnlBottom.add(btnReject);
        pnlBottom.revalidate();
        pnlBottom.repaint();

        // Reloads on every call, so Back also refreshes the repository list.
        loadRepositories();
    }

    private void importView(DraftImporter importer) {
        
        // Both panels are emptied so the repository controls are replaced by the import controls.
        pnlBottom.removeAll();
        topSouthPanel.removeAll();

        JPanel chooserPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        JLabel modelTypeLabel = new JLabel(langBundle.getString("ViewDraftPopup.modelType"));
        modelTypeLabel.setPreferredSize(new Dimension(73, 19));
        chooserPanel.add(modelTypeLabel);

        comboModelType = new JComboBox();
        // Offers only the model types that the connected importer allows for the draft's own type;
        // this list may be empty.
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(
                importer.getAllowedModelTypes(draft.getModelType()).toArray());
        comboModelType.setModel(comboModel);
        comboModelType.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof ModelType) {
                    label.setText(((ModelType) value).getName());
                    // The icon URL is built from the type ID.
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:model/16/" + ((ModelType) value).getID())));
                }
            }
        });
        constrainWidth(comboModelType, 200);
        selectDefaultModel(comboModelType);
        chooserPanel.add(comboModelType);
        chooserPanel.add(Box.createHorizontalStrut(5));
        // Each role action is wrapped, and its button is stored under invoker, which
        // createSwingAction reads on click to anchor its popup; the property has to be set before
        // the user can click.
        final Action maintainerAction = createSwingAction(maintainer);
        final Action approverAction = createSwingAction(approver);
        final Action reviewerAction = createSwingAction(reviewer);
        final JButton maintainerButton = new JButton(maintainerAction);
        setMaintenanceRoleSize(maintainerButton);
        final JButton approverButton = new JButton(approverAction);
        setMaintenanceRoleSize(approverButton);
        final JButton reviewerButton = new JButton(reviewerAction);
        setMaintenanceRoleSize(reviewerButton);
        maintainerAction.putValue("invoker", maintainerButton);
        approverAction.putValue("invoker", approverButton);
        reviewerAction.putValue("invoker", reviewerButton);
        chooserPanel.add(maintainerButton);
        chooserPanel.add(reviewerButton);
        chooserPanel.add(approverButton);
        
        topSouthPanel.add(chooserPanel, BorderLayout.CENTER);

        topSouthPanel.revalidate();
        topSouthPanel.repaint();

        // Next becomes Import. Because the allowed list can be empty, a null selection shows an
        // error instead of starting the import.
        btnNext.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.import")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (comboModelType.getSelectedItem() != null) {
                    importDraft();
                } else {
                    JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(DraftView.this),
                            langBundle.getString("ViewDraftPopup.noModelTypeChosen.message"),
                            langBundle.getString("ViewDraftPopup.noModelTypeChosen.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        }
        );

        // Reject becomes Back, which rebuilds the repository step; the connected importer remains
        // in the field until a new connection replaces it.
        btnReject.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.back")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                repositoryView();
            }
        });

        //Set to correct width
        btnNext.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
        btnReject.setPreferredSize(new Dimension(buttonWidth, buttonHeight));

        pnlBottom.add(btnNext);
        pnlBottom.add(btnReject);
        pnlBottom.revalidate();
        pnlBottom.repaint();
    }

    /**
     * Rebuilt from scratch on every call, but it reuses the same two combos, so their models and
     * selections survive.
     */
    private void repositoryTopPanel() {
        
        // Top of draft view, choose repository and workspace
        topSouthPanel.removeAll();
        JPanel repoPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel repoLabel = new JLabel(langBundle.getString("ViewDraftPopup.repository"));
        repoLabel.setPreferredSize(new Dimension(126, 19));
        repoPanel.add(repoLabel);
        repoPanel.add(comboRepo);
        topSouthPanel.add(repoPanel, BorderLayout.CENTER);

        if (paintWorkspace) {
            JPanel workspacePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            JLabel workspaceLabel = new JLabel(langBundle.getString("ViewDraftPopup.workspace"));
            workspaceLabel.setPreferredSize(new Dimension(130, 19));
            workspacePanel.add(workspaceLabel);
            workspacePanel.add(comboWorkspace);
            topSouthPanel.add(workspacePanel, BorderLayout.SOUTH);
        }
        
        topSouthPanel.revalidate();
        topSouthPanel.repaint();
    }

    /**
     * Applies a 4-pixel margin and turns off border and focus painting, so the role buttons appear
     * as flat icons.
     */
    private void setMaintenanceRoleSize(JButton b) {
        b.setMargin(new Insets(4, 4, 4, 4));
        b.setSize(new Dimension(32, 32));
        b.setBorderPainted(false);
        b.setFocusPainted(false);
    }
}
