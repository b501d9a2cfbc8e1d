/*
 * Builds a popup that shows a model's workflow status and can move the model to its next workflow
 * state. The title names the current state, or the send action for an editable model. Below it
 * comes a scrollable history of revision log messages, oldest first. When the workspace is
 * unlocked, the user can write and a next state exists, it adds an optional message box and,
 * unless the model is NEW, a transition button. The button's action calls setState, which closes
 * the popup and runs the save, lock and revision work in a SwingWorker, posting any failure to the
 * model's default error handler on the event thread.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.text.UIBoundedPlainDocument;
import se.pelrabex.mt.ui.text.UITextArea;

import static se.pelrabex.extensions.store.WorkflowState.NEW;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_APPROVAL;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVIEW;

public class WorkflowTransitionPopup extends UIPopup {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final int POPUP_WIDTH = 400;
    /**
     * Starting column width of the history panel (400 - 26 = 374); updateMessagesPanelWidth later
     * replaces it with a fixed width.
     */
    private final int MESSAGES_PANEL_INITIAL_WIDTH = POPUP_WIDTH - 26;
    private final int GAP_BETWEEN_MESSAGES_AND_SCROLLBAR = 10;
    private final Shell shell;
    private final String optionalMessage = langBundle.getString("WorkflowTransitionPopup.optionalMessage");
    private final MTCompleteModel model;
    private final MTRemoteChangeHandler errorHandler;

    /**
     * A third of the screen height, or 500 when no device is found; the history scroll pane never
     * grows taller than this.
     */
    private final int messagesPanelMaxHeight;
    private final JPanel container;
    /**
     * Assigned only in addWorkflowComponents, when WorkflowTransitionModel asks for a text box;
     * getMessageText reads it.
     */
    private UITextArea messageArea;
    private JScrollPane messageScrollPane;
    /**
     * Stays null when the revision log is empty, which updateMessagesPanelWidth takes as the sign
     * that there is nothing to size.
     */
    private JPanel messagesPanel = null;

    public WorkflowTransitionPopup(Shell shell, ModelingModel model, MTUserHeader user) {
        super(false, true);

        this.shell = shell;
        this.model = model.getModelData();
        this.errorHandler = model.getDefaultErrorHandler();
        this.container = new JPanel();
        container.setLayout(new MigLayout("insets 0, gapy 10"));

        MTStore store = ExtensionFramework.getStore();
        Optional<WorkflowState> nextState;
        // A locked workspace leaves nextState empty, so no message box or button is added further
        // down.
        if (store.getCurrentWorkspace().isLocked()) {
            //locked => read only
            nextState = Optional.empty();
        } else {
            nextState = WorkflowTransitionModel.getNextState(this.model, user);
        }

        JLabel label = new JLabel(getStateTitle(this.model.getWorkflowState(), nextState.orElse(null)));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 18));
        label.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        label.setHorizontalAlignment(JLabel.CENTER);
        container.add(label, "growx, wrap");

        // Computed before the history is added because the layout constraint below embeds it as
        // the maximum height.
        messagesPanelMaxHeight = getMessageScrollPaneMaxHeight();
        if (!this.model.getRevisionLog().isEmpty()) {
            messageScrollPane = createMessageScrollPane();
            messageScrollPane.setViewportView(messagesPanel = createMessagesPanel(this.model.getRevisionLog()));
            // "width 400!" fixes the width, and "height ::max" caps the height so longer histories
            // scroll instead of stretching the popup.
            container.add(messageScrollPane, "grow, width " + POPUP_WIDTH + "!, height ::" + messagesPanelMaxHeight + ", wrap");
        }

        // The next state is dropped when the user cannot write, leaving a read-only popup with
        // just the title and history.
        nextState
                .map(workflowState -> this.model.canUserWrite() ? workflowState : null)
                .ifPresent(workflowState -> addWorkflowComponents(workflowState, this.model.getWorkflowState(), label));
        getContentPane().add(container);
        pack();

        // Deferred until after the first pack so the vertical scrollbar has its real width when
        // the history width is recalculated, and packed again to apply it.
        SwingUtilities.invokeLater(() -> {
            updateMessagesPanelWidth();
            pack();
        });

    }

    private static Icon getStateIcon(WorkflowState state) {
        // Loads the 24-pixel variant of the state's large icon through the icon: URL scheme.
        return new HiDpiIcon(URLS.createURL("icon:t24/" + state.getLargeIconName()));
    }

    private void addWorkflowComponents(WorkflowState nextState, WorkflowState currentState, JLabel label) {
        // The action gets two callbacks, one that performs the transition through setState and one
        // that opens the approval page in a browser; WorkflowTransitionModel decides which one
        // fires.
        Action action = WorkflowTransitionModel.createWorkflowAction(nextState, currentState, model,
                () -> setState(nextState),
                () -> openApproveInBrowser(model));
        if (WorkflowTransitionModel.shouldAddTextBox(currentState, nextState, model)) {
            JScrollPane sp = new JScrollPane();
            sp.setViewportView(messageArea = new UITextArea());
            // Input is bounded to 500 characters; the placeholder text is what getMessageText
            // treats as "no message".
            messageArea.setDocument(new UIBoundedPlainDocument(500));
            messageArea.setPlaceholder(optionalMessage);
            messageArea.setFont(label.getFont().deriveFont(Font.PLAIN, 12));
            messageArea.setWrapStyleWord(true);
            messageArea.setLineWrap(true);
            messageArea.selectAll();
            container.add(sp, "grow, width " + POPUP_WIDTH + "!, height 125!, wrap");
        }

        // A NEW model gets no button here, only the message box if one was requested.
        if (currentState != NEW) {
            JButton button = new JButton();
            button.setAction(action);
            // For review-to-approval the button keeps the under-review icon; every other
            // transition shows the icon of the target state.
            button.setIcon(nextState == UNDER_APPROVAL && currentState == UNDER_REVIEW
                    ? getStateIcon(currentState)
                    : getStateIcon(nextState));
            button.setFont(button.getFont().deriveFont(14f));
            container.add(button, "grow");
        }
    }

    private void openApproveInBrowser(MTCompleteModel model) {
        MTServer server = ExtensionFramework.getStore().getServer();
        // Without a server connection the call does nothing.
        if (server != null) {
            OpenApproveInWebBrowser.open(model.getRepositoryID(), model.getID(), model.getWorkspaceID(), server);
        }
    }

    private void updateMessagesPanelWidth() {
        if (messagesPanel == null) {
            //no messages to show to user
            return;
        }
        // Taller content means the vertical scrollbar will show, so the column is narrowed by its
        // width plus a 10 pixel gap; for example a 15 pixel scrollbar gives 400 - 15 - 10 = 375.
        if (messagesPanel.getPreferredSize().getHeight() > messagesPanelMaxHeight) {
            int messagesPanelWidth = POPUP_WIDTH
                    - messageScrollPane.getVerticalScrollBar().getWidth()
                    - GAP_BETWEEN_MESSAGES_AND_SCROLLBAR;
            ((MigLayout) messagesPanel.getLayout()).setColumnConstraints(new AC().size(messagesPanelWidth + "!"));
        } else {
            ((MigLayout) messagesPanel.getLayout()).setColumnConstraints(new AC().size(POPUP_WIDTH + "!"));
        }
        // Revalidating applies the new column constraint; scrolling to the maximum afterwards
        // shows the last row, which is the newest message since entries are sorted oldest first.
        messagesPanel.revalidate();
        messagesPanel.repaint();
        //call invokeLater to ensure the maximum value of the scrollbar is the final/correct one
        SwingUtilities.invokeLater(() -> messageScrollPane.getVerticalScrollBar().setValue(messageScrollPane.getVerticalScrollBar().getMaximum()));
    }

    private JPanel createMessagesPanel(List<MTRevisionLogEntry> logs) {
        JPanel content = new JPanel(new MigLayout("insets 0", "[" + MESSAGES_PANEL_INITIAL_WIDTH + "]", "[grow, fill]"));
        // Single-element array so the lambda can advance the row counter, as captured locals must
        // be effectively final.
        int[] row = {0};
        // Ascending timestamp order puts each message in its own row, oldest at the top.
        logs.stream().sorted(Comparator.comparing(MTRevisionLogEntry::getTimestamp))
                .forEach(log -> {
                    content.add(new WorkflowMessage(log, false), new CC().cell(0, row[0]).growX());
                    row[0]++;
                });
        return content;
    }

    private JScrollPane createMessageScrollPane() {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }

    private int getMessageScrollPaneMaxHeight() {
        GraphicsDevice dm = getGraphicsConfiguration().getDevice();
        // Divisor for the screen height; a 1080 pixel display gives 1080 / 3 = 360.
        int relation = 3;
        return dm != null ? dm.getDisplayMode().getHeight() / relation : 500;
    }

    /**
     * The popup has no confirm, cancel or hide behaviour of its own; all work starts from the
     * transition button.
     */
    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }

    private void setState(final WorkflowState state) {
        // The message is read on the event thread before the popup closes and the worker starts,
        // because doInBackground runs off that thread.
        final String msg = getMessageText();
        close(false);
        shell.setBusy(true);
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // Three paths: a locked revision gets a new revision carrying the message,
                // APPROVED saves and locks the revision before setting the state, and any other
                // state is set and saved directly. Each path returns false when the operation
                // holds no locks.
                if (model.isRevisionLocked()) {
                    MTRevisionOperation op = model.createRevision();
                    if (op.hasLocks()) {
                        op.performOperation(msg);
                        return true;
                    }
                } else if (state == WorkflowState.APPROVED) {
                    model.save();
                    MTRevisionOperation op = model.lockRevision();
                    if (op.hasLocks()) {
                        WorkflowState oldState = model.getWorkflowState();
                        model.setWorkflowState(state);
                        try {
                            op.performOperation(msg);
                        } catch (Exception ex) {
                            // Restores the previous state in memory so a failed approval does not
                            // leave the model showing APPROVED.
                            model.setWorkflowState(oldState);
                            throw ex;
                        }
                        return true;
                    }
                } else {
                    model.setWorkflowState(state);
                    // Moving back to NEW also resets the model's permissions to the defaults
                    // before saving.
                    if (state == WorkflowState.NEW)
                    	model.setPermissions(MTPermissions.getDefault());
                    model.save();
                    // With no message the save alone completes the transition; only a message
                    // needs a revision change, after which the lock is released.
                    if (msg == null) {
                        return  true;
                    } else {
                        MTRevisionOperation op = model.changeRevision();
                        if (op.hasLocks()) {
                            op.performOperation(msg);
                            model.releaseLock();
                            return true;
                        }
                    }
                }
                // Reached only when an operation could not get its locks; done() reports this as a
                // failed-lock notification.
                return false;
            }

            @Override
            protected void done() {
                try {
                    // Busy is cleared before get() so the shell is not left busy when the worker
                    // failed.
                    shell.setBusy(false);
                    if (!get()) shell.addNotification(ShellNotification.newShellNotification(
                            ShellNotification.Category.INFO,
                            langBundle.getString("WorkflowTransitionPopup.failedLockTitle"),
                            langBundle.getString("WorkflowTransitionPopup.failedLockMessage")));
                } catch (ExecutionException | InterruptedException ex) {
                    // A remote change thrown by the store is passed to the error handler
                    // unchanged.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        throwRemoteChangeExceptionInvokeLater((MTRemoteChangeException) ex.getCause());
                        return;
                    }
                    MTStore store = ExtensionFramework.getStore();
                    // Lock and out-of-date errors wrapped in a RuntimeException are turned into
                    // remote change exceptions, with code 1 for a lock and 0 for out of date,
                    // naming the object in the current language.
                    if (ex.getCause() instanceof RuntimeException rt) {
                        if (rt.getCause() instanceof LockException lock) {
                            String objectName = lock.getObjectName(store.getCurrentLanguage().getID());
                            throwRemoteChangeExceptionInvokeLater(new MTRemoteChangeException(1, lock.getUserID(), lock.getUserFullName(), objectName, lock.getId(), lock.isModel()));
                            return;
                        } else if (rt.getCause() instanceof OutOfDateException ood) {
                            String objectName = ood.getObjectName(store.getCurrentLanguage().getID());
                            throwRemoteChangeExceptionInvokeLater(new MTRemoteChangeException(0, ood.getUserID(), ood.getUserFullName(), objectName, ood.getId(), ood.isModel()));
                            return;
                        }
                    }
                    // Any other failure is reported as an unknown error and then rethrown on the
                    // event thread.
                    SwingUtilities.invokeLater(() -> {
                        errorHandler.unknownError(ex);
                        throw new RuntimeException(ex);
                    });
                }
            }
        };
        worker.execute();
        // The progress display is tied to the worker, alongside the busy flag set above.
        shell.showProgress(worker, langBundle.getString("WorkflowTransitionPopup.updatingVersions"));
    }

    private void throwRemoteChangeExceptionInvokeLater(MTRemoteChangeException ex) {
        SwingUtilities.invokeLater(() -> errorHandler.remoteChangeException(ex));
    }

    private String getMessageText() {
        String text = messageArea.getText();
        // Text that matches the placeholder after trimming counts as no message and becomes null;
        // an empty box returns an empty string, so setState still goes through changeRevision.
        if (text.trim().equals(optionalMessage)) {
            text = null;
        }
        return text;
    }

    /**
     * The title normally names the current state; only EDITABLE looks at nextState, so the popup
     * offers "send for approval" or "send for review". UNDER_REVISION uses the rejected text, and
     * an unmatched state gives an empty title.
     */
    private String getStateTitle(WorkflowState state, WorkflowState nextState) {
        switch (state) {
            case APPROVED:
                return langBundle.getString("WorkflowState.approved");
            case ARCHIVED:
                return langBundle.getString("WorkflowState.archived");
            case DRAFT:
                return langBundle.getString("WorkflowState.draft");
            case EDITABLE:
                if (nextState == UNDER_APPROVAL) {
                    return langBundle.getString("WorkflowTransitionPopup.sendForApproval");
                }
                if (nextState == UNDER_REVIEW) {
                    return langBundle.getString("WorkflowTransitionPopup.sendForReview");
                }
                return langBundle.getString("WorkflowState.maintenance");
            case NEW:
                return langBundle.getString("WorkflowState.new");
            case UNDER_REVIEW:
                return langBundle.getString("WorkflowState.underReview");
            case UNDER_APPROVAL:
                return langBundle.getString("WorkflowState.underApproval");
            case UNDER_REVISION:
                return langBundle.getString("WorkflowState.rejected");
            default:
                return "";
        }
    }

}
