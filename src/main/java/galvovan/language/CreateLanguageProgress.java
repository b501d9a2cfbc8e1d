package galvovan.language;

import galvovan.util.ExceptionHandler;

import java.awt.Window;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the progress of creating a language, which copies the texts of another language. The dialog
 * appears when the progress starts and closes when the work ends; then it runs the given task, on the
 * event dispatch thread. The callbacks may come from any thread.
 */
public class CreateLanguageProgress extends UIDialog implements ProgressCallback {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Logger LOG = Logger.getLogger(CreateLanguageProgress.class.getName());
    private final JLabel text = new JLabel(langBundle.getString("Creating_language..."));
    private final JProgressBar bar = new JProgressBar();
    private final Runnable onDone;
    private volatile int step;

    /**
     * Creates the progress dialog.
     *
     * @param parent the parent window
     * @param modal the modality
     * @param onDone run when the work has ended, successfully or not
     */
    public CreateLanguageProgress(Window parent, boolean modal, Runnable onDone) {
        super(parent, modal);
        this.onDone = onDone;
        setTitle(langBundle.getString("Create_language"));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new MigLayout("fillx, wrap 1", "[grow, fill, 320]"));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(text);
        panel.add(bar);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public void startProgress(int steps) {
        SwingUtilities.invokeLater(() -> {
            bar.setMaximum(steps * 100);
            bar.setValue(0);
            setVisible(true);
        });
    }

    @Override
    public void startStep(int aStep, String description, boolean indeterminate) {
        step = aStep;
        SwingUtilities.invokeLater(() -> {
            if (description != null) {
                text.setText(description);
            }
            bar.setIndeterminate(indeterminate);
            bar.setValue(aStep * 100);
        });
    }

    @Override
    public void stepProgress(int percent) {
        int value = step * 100 + percent;
        SwingUtilities.invokeLater(() -> {
            bar.setIndeterminate(false);
            bar.setValue(value);
        });
    }

    @Override
    public void stepDescription(String description) {
        SwingUtilities.invokeLater(() -> text.setText(description));
    }

    @Override
    public void finished() {
        end();
    }

    /** There is no way to abort creating a language. */
    @Override
    public boolean isUserAborting() {
        return false;
    }

    @Override
    public void aborted() {
        end();
    }

    @Override
    public void exception(Exception ex) {
        end();
        ExceptionHandler.show(ex);
    }

    @Override
    public void log(String msg) {
        LOG.fine(msg);
    }

    @Override
    public void logWarning(String msg) {
        LOG.warning(msg);
    }

    @Override
    public boolean isGUI() {
        return true;
    }

    private void end() {
        SwingUtilities.invokeLater(() -> {
            dispose();
            onDone.run();
        });
    }
}
