package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A small progress window over a window, for work that runs in the background. Its methods may be
 * called from any thread.
 */
public class UIProgressBar {

    private final Window owner;
    private JDialog dialog;
    private JLabel text;
    private JProgressBar bar;

    public UIProgressBar(Window owner) {
        this.owner = owner;
    }

    /**
     * Shows the window, or updates it.
     *
     * @param message what is being done
     * @param percent 0 to 100, or -1 when the progress is unknown
     */
    public void showProgress(String message, int percent) {
        SwingUtilities.invokeLater(() -> {
            if (dialog == null) {
                create();
            }
            text.setText(message);
            bar.setIndeterminate(percent < 0);
            if (percent >= 0) {
                bar.setValue(percent);
            }
            if (!dialog.isVisible()) {
                dialog.pack();
                dialog.setLocationRelativeTo(owner);
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Closes the window.
     */
    public void hideProgress() {
        SwingUtilities.invokeLater(() -> {
            if (dialog != null) {
                dialog.setVisible(false);
            }
        });
    }

    private void create() {
        dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
        dialog.setUndecorated(true);
        text = new JLabel(" ");
        bar = new JProgressBar(0, 100);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        panel.add(text, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        bar.setPreferredSize(new java.awt.Dimension(320, bar.getPreferredSize().height));
        dialog.setContentPane(panel);
    }
}
