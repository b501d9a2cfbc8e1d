/*
 * Keeps the dialog's title, text, progress, indeterminate flag and button visibility in fields and
 * mirrors them onto a non-modal Swing dialog. Every public method moves its work to the event
 * dispatch thread through onEDT, so fields and components are touched only there. Setters called
 * before showDialog only store their values, and build and update apply them when the dialog is
 * first shown. hideDialog with dispose drops the Swing dialog, and the next showDialog builds a
 * fresh one from the stored fields.
 */
package galvovan.util.progressbar;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The progress dialog: a title, a text, a progress bar and OK and Cancel
 * buttons that call the mediator. It does not block its caller. The Swing
 * dialog is made when first shown, on the event dispatch thread.
 */
public class ProgressBarDialog implements IProgressBarDialog {

    private final IProgressBarMediator mediator;
    private final Component owner;

    private String title = "";
    /**
     * A single space rather than an empty string keeps the label's height when there is no text,
     * so the packed dialog does not change size; update applies the same rule to null or empty
     * text.
     */
    private String text = " ";
    private int progress;
    private boolean indeterminate;
    private boolean okVisible = true;
    private boolean cancelVisible = true;

    /**
     * Null until the first showDialog and again after a disposing hideDialog; update and
     * hideDialog check for this.
     */
    private JDialog dialog;
    private JLabel label;
    private JProgressBar bar;
    private JButton okButton;
    private JButton cancelButton;

    private ProgressBarDialog(IProgressBarMediator mediator, Component owner) {
        this.mediator = mediator;
        this.owner = owner;
    }

    /**
     * Creates the dialog for an operation and hands it to the mediator.
     *
     * @param mediator the operation
     * @return the dialog
     */
    public static ProgressBarDialog createDialog(IProgressBarMediator mediator) {
        return createDialog(mediator, null);
    }

    /**
     * Creates the dialog for an operation, centered on a component, and
     * hands it to the mediator.
     *
     * @param mediator the operation
     * @param owner    the component the dialog belongs to, may be null
     * @return the dialog
     */
    public static ProgressBarDialog createDialog(IProgressBarMediator mediator, Component owner) {
        ProgressBarDialog dialog = new ProgressBarDialog(mediator, owner);
        // The mediator receives the dialog before the caller does, so its forwarding calls work as
        // soon as createDialog returns.
        mediator.setProgressBarDialog(dialog);
        return dialog;
    }

    @Override
    public void setDialogTitle(String title) {
        onEDT(() -> {
            this.title = title;
            update();
        });
    }

    @Override
    public void setProgressText(String text) {
        onEDT(() -> {
            this.text = text;
            update();
        });
    }

    @Override
    public void setProgress(int percent) {
        onEDT(() -> {
            // Clamped to the bar's 0 to 100 range: 150 becomes 100 and -5 becomes 0.
            this.progress = Math.max(0, Math.min(100, percent));
            update();
        });
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        onEDT(() -> {
            this.indeterminate = indeterminate;
            update();
        });
    }

    @Override
    public void setOkButtonVisible(boolean visible) {
        onEDT(() -> {
            this.okVisible = visible;
            update();
        });
    }

    @Override
    public void setCancelButtonVisible(boolean visible) {
        onEDT(() -> {
            this.cancelVisible = visible;
            update();
        });
    }

    @Override
    public void showDialog() {
        onEDT(() -> {
            if (dialog == null) {
                build();
            }
            update();
            // The location is set only when the dialog becomes visible, so a repeated showDialog
            // while it is shown refreshes it without moving it.
            if (!dialog.isVisible()) {
                dialog.setLocationRelativeTo(owner);
                dialog.setVisible(true);
            }
        });
    }

    @Override
    public void hideDialog(boolean dispose) {
        onEDT(() -> {
            if (dialog != null) {
                dialog.setVisible(false);
                if (dispose) {
                    dialog.dispose();
                    // Clearing the reference makes the next showDialog build a new dialog, which
                    // still shows the last values stored in the fields.
                    dialog = null;
                }
            }
        });
    }

    private void build() {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // A Window owner is used as is; any other component is replaced by its window ancestor,
        // which is null when the component is in no window.
        Window window = owner == null ? null
                : owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner);
        dialog = new JDialog(window);
        dialog.setModal(false);
        // The title bar's close button does nothing, so the dialog closes only through the
        // mediator's OK or Cancel or through hideDialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        label = new JLabel();
        bar = new JProgressBar(0, 100);
        bar.setPreferredSize(new Dimension(360, bar.getPreferredSize().height));
        okButton = new JButton(langBundle.getString("OK"));
        okButton.addActionListener(e -> mediator.doOk());
        cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> mediator.doCancel());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(label, BorderLayout.NORTH);
        content.add(bar, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Runs update before pack so that the packed size fits the real title, text and button
        // visibility.
        update();
        dialog.pack();
        dialog.setResizable(false);
    }

    private void update() {
        if (dialog == null) {
            return;
        }
        dialog.setTitle(title);
        label.setText(text == null || text.isEmpty() ? " " : text);
        bar.setIndeterminate(indeterminate);
        bar.setValue(progress);
        okButton.setVisible(okVisible);
        cancelButton.setVisible(cancelVisible);
    }

    /**
     * On the event dispatch thread the work runs at once, so calls made there take effect
     * immediately and in order. On any other thread it is queued and the call returns without
     * waiting.
     */
    private static void onEDT(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
