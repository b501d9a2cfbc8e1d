/*
 * Asks for one line of text in a JOptionPane with its own OK and Cancel buttons, shows it as a
 * modal dialog, and returns the text only when OK ended it. OK stays disabled while the trimmed
 * text is empty unless allowEmpty is set. The buttons and Enter all end the dialog by setting the
 * pane's value.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks the user for one line of text.
 */
public final class UIInputDialog {

    private UIInputDialog() {
    }

    /**
     * @param title the question, shown as the dialog title
     * @param initialValue the text to start with, selected
     * @param allowEmpty whether OK may be pressed while the text is blank
     * @return the text, or null when the user cancelled
     */
    public static String showInputDialog(Component parent, String title, String initialValue, boolean allowEmpty) {
        JTextField field = new JTextField(initialValue, 30);
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        JOptionPane pane = new JOptionPane(field, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                null, new Object[]{ok, cancel}, ok);
        // Custom option buttons do not close the pane themselves; setting the pane's value makes
        // the dialog from createDialog close.
        ok.addActionListener(e -> pane.setValue(ok));
        cancel.addActionListener(e -> pane.setValue(cancel));
        // Enter confirms only while OK is enabled, so it cannot get past the blank check.
        field.addActionListener(e -> {
            if (ok.isEnabled()) {
                pane.setValue(ok);
            }
        });
        // For example "   " trims to empty and disables OK, unless allowEmpty is set.
        Runnable validate = () -> ok.setEnabled(allowEmpty || !field.getText().trim().isEmpty());
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validate.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validate.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validate.run();
            }
        });
        // Runs once up front so the initial value sets OK's state before the dialog appears.
        validate.run();
        var dialog = pane.createDialog(parent, title);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                // Deferred until after the window has opened, so the field ends up with the focus
                // and its initial text selected, and typing replaces it.
                SwingUtilities.invokeLater(() -> {
                    field.requestFocusInWindow();
                    field.selectAll();
                });
            }
        });
        dialog.setVisible(true);
        // setVisible blocks until the modal dialog closes, so the value is final here.
        dialog.dispose();
        // Compared by identity: closing the window leaves a value other than the OK button, which
        // gives null.
        return pane.getValue() == ok ? field.getText() : null;
    }
}
