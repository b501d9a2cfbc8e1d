/*
 * Shows the given languages in a single-selection list with the first one preselected and waits
 * modally. OK, Enter through the default button, or a double-click on a selected entry closes with
 * status 0; Cancel closes with status 1. After the dialog closes, callers read getExitStatus or
 * getSelectedLanguage. With an empty list OK starts disabled and nothing can be chosen, so the
 * status stays 1.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.language.LanguageListCellRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * A modal dialog that lets the user choose one of the languages of a file
 * to import. The exit status is 0 when a language was chosen and 1 when the
 * dialog was cancelled.
 */
public class LanguageDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JList<MTLanguage> languageList;
    /**
     * Starts at 1, so a dialog closed any way other than OK or a double-click reports cancelled.
     */
    private int exitStatus = 1;

    public LanguageDialog(Frame parent, List<MTLanguage> languages) {
        super(parent, true);
        setTitle(langBundle.getString("Language"));

        // The list gets its own array, so its entries are fixed when the dialog is built.
        languageList = new JList<>(languages.toArray(new MTLanguage[0]));
        languageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        languageList.setCellRenderer(new LanguageListCellRenderer());
        // Preselecting the first entry lets OK or Enter work without a click; an empty list gets
        // no selection.
        if (!languages.isEmpty()) {
            languageList.setSelectedIndex(0);
        }

        JButton okButton = new JButton(langBundle.getString("OK"));
        okButton.addActionListener(e -> close(0));
        // OK is enabled exactly when an entry is selected; the listener below keeps this in step,
        // for example when a Ctrl-click clears the selection.
        okButton.setEnabled(!languages.isEmpty());
        languageList.addListSelectionListener(e -> okButton.setEnabled(languageList.getSelectedValue() != null));
        languageList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selection check keeps status 0 always paired with a selected language.
                if (e.getClickCount() == 2 && languageList.getSelectedValue() != null) {
                    close(0);
                }
            }
        });
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> close(1));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel(langBundle.getString("Languages")), BorderLayout.NORTH);
        content.add(new JScrollPane(languageList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        setSize(320, 280);
        setLocationRelativeTo(parent);
    }

    private void close(int status) {
        // The status is stored before hiding because, for a modal dialog, setVisible(false)
        // returns control to the code that showed it, which then reads the status.
        exitStatus = status;
        setVisible(false);
        dispose();
    }

    /**
     * @return 0 when a language was chosen, 1 when the dialog was cancelled
     */
    public int getExitStatus() {
        return exitStatus;
    }

    /**
     * @return the chosen language, or null when the dialog was cancelled
     */
    public MTLanguage getSelectedLanguage() {
        // Returns null whenever the status is 1, even if an entry is still selected.
        return exitStatus == 0 ? languageList.getSelectedValue() : null;
    }
}
