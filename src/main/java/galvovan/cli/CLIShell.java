/*
 * Lets code that expects the application shell run from the command line. Requests to show, open
 * or edit something become INFO log lines, status icons and the busy state are ignored, and
 * getShellFrame returns null, so callers that place dialogs over the frame get no parent. The one
 * real effect on the repository is switchWorkspace, which works through the store given to the
 * constructor.
 */
package galvovan.cli;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

/**
 * The shell of a command line run: there is no window, so what would be shown
 * is written to the log, and there are never unsaved changes to ask about.
 */
public class CLIShell implements Shell {

    private static final Logger LOG = Logger.getLogger(CLIShell.class.getName());

    private final MTStore store;

    public CLIShell(MTStore store) {
        this.store = store;
    }

    @Override
    public JFrame getShellFrame() {
        return null;
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public void addNotification(ShellNotification notification) {
        LOG.log(Level.INFO, "{0}: {1}", new Object[]{notification.getTitle(), notification.getMessage()});
    }

    @Override
    public void showProgress(StatusProgress progress) {
        LOG.log(Level.INFO, progress.getText());
    }

    @Override
    public void showProgress(Future<?> future, String text) {
        // The future is neither waited on nor watched. Only the text is logged, once, at the time
        // of the call.
        LOG.log(Level.INFO, text);
    }

    @Override
    public void showIcon(StatusIcon icon) {
    }

    @Override
    public void removeIcon(StatusIcon icon) {
    }

    @Override
    public void open(MTModelHeader model) {
        LOG.log(Level.INFO, "Models are not opened on the command line: {0}", model.getTitle());
    }

    @Override
    public void open(MTSymbolHeader symbol) {
        LOG.log(Level.INFO, "Symbols are not opened on the command line: {0}", symbol.getTitle());
    }

    @Override
    public void open(MTDocumentHeader document) {
        LOG.log(Level.INFO, "Documents are not opened on the command line: {0}", document);
    }

    @Override
    public void edit(Object object, int x, int y, String tab) {
        // A screen position means nothing without a window, so the call falls through to the
        // two-argument edit.
        edit(object, tab);
    }

    @Override
    public void edit(Object object, String tab) {
        LOG.log(Level.INFO, "Objects are not edited on the command line: {0}", object);
    }

    @Override
    public void runWithCheckForUnsavedChanges(String reason, Runnable task) {
        // No unsaved edits can exist here, so the task runs at once on the caller's thread and the
        // reason goes unused.
        task.run();
    }

    @Override
    public void switchWorkspace(MTWorkspace workspace) {
        // The ID is set on the connection first and updateWorkspace is called afterwards, so the
        // update sees the new workspace ID.
        store.getRepositoryConnection().setWorkspaceID(workspace.getID());
        store.getRepositoryConnection().updateWorkspace();
    }

    @Override
    public void highlightComponent(JComponent component, String message, int duration) {
        LOG.log(Level.INFO, message);
    }
}
