/*
 * Final page, which names the .xls file and the two content options and then writes the workbook.
 * The text field, Browse and the document listener all feed updateState, which enables Next
 * whenever the field holds non-blank text. doNext receives the models and excluded description
 * types gathered on the earlier pages. It adds the suffix if it is needed, asks before overwriting
 * an existing file and runs PublishExcel on a background worker while the wizard shows its loading
 * state; the wizard is closed only when publish returns true.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.publish.excel.PublishExcel;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;

/**
 * Last page of the Excel export: the .xls file to write and what it holds
 * (a sheet per model with its picture and RACI matrix; the model column of
 * the summary). Next writes the workbook with {@link PublishExcel}.
 */
public class ExcelPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(ExcelPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    /**
     * Compared against file names ignoring case, so "Report.XLS" keeps its name while "Report"
     * becomes "Report.xls".
     */
    private static final String SUFFIX = ".xls";

    private final PublishWizard wizard;
    private final JTextField txtFile = new JTextField(30);
    private final JCheckBox cbIncludeModels = new JCheckBox(BUNDLE.getString("ExcelPanel.includeModels"), true);
    private final JCheckBox cbExtendedSummary = new JCheckBox(BUNDLE.getString("ExcelPanel.extendedSummary"), true);
    private final JButton btnBrowse = new JButton(BUNDLE.getString("Browse..."));

    public ExcelPanel(PublishWizard wizard) {
        // Three columns: the label, the file field that grows, and the button; each checkbox spans
        // all three.
        super(new MigLayout("insets dialog", "[][grow,fill][]"));
        this.wizard = wizard;
        btnBrowse.addActionListener(e -> chooseFile());
        // Every kind of document change, including each keystroke, refreshes Next at once.
        txtFile.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateState();
            }
        });
        add(new JLabel(BUNDLE.getString("ExcelPanel.file")));
        add(txtFile);
        add(btnBrowse, "wrap");
        add(cbIncludeModels, "span 3, wrap");
        add(cbExtendedSummary, "span 3, wrap");
    }

    /**
     * Called each time the page is shown.
     */
    public void init() {
        wizard.setTitle(BUNDLE.getString("ExcelPanel.title"));
        wizard.setPreviousEnabled(true);
        updateState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        txtFile.setEnabled(enabled);
        btnBrowse.setEnabled(enabled);
        cbIncludeModels.setEnabled(enabled);
        cbExtendedSummary.setEnabled(enabled);
    }

    /** Enables Next when a file is named; the file field keeps the focus while the user types. */
    private void updateState() {
        // Focus ownership is read before setNextEnabled runs, so it can be handed back to the
        // field afterwards.
        boolean typing = txtFile.isFocusOwner();
        // isBlank means a field holding only spaces keeps Next off.
        wizard.setNextEnabled(!txtFile.getText().isBlank());
        if (typing) {
            txtFile.requestFocusInWindow();
        }
    }

    private void chooseFile() {
        File file = UISwingUtils.selectFile(this, JFileChooser.SAVE_DIALOG, null,
                BUNDLE.getString("ExcelPanel.chooseFile"), BUNDLE.getString("Ok"),
                BUNDLE.getString("ExcelPanel.fileType"), new String[]{SUFFIX});
        // When selectFile gives null, the field is left as it was.
        if (file != null) {
            // Setting the text fires the document listener, so Next is updated without a separate
            // call.
            txtFile.setText(withSuffix(file).getAbsolutePath());
        }
    }

    private static File withSuffix(File file) {
        return file.getName().toLowerCase().endsWith(SUFFIX) ? file : new File(file.getPath() + SUFFIX);
    }

    /**
     * Writes the workbook in the background. On success the wizard closes;
     * when the user cancels or it fails, the page stays.
     *
     * @param models the models to export
     * @param excludedDescriptionTypes UUIDs of the description types to leave out
     */
    public void doNext(Set<Long> models, Set<String> excludedDescriptionTypes) {
        // The typed path is trimmed and given the suffix here as well, so a name typed without
        // .xls is written with it.
        File file = withSuffix(new File(txtFile.getText().trim()));
        if (file.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(this,
                    BUNDLE.getString("Overwrite_existing_file?"),
                    BUNDLE.getString("File_already_exists"),
                    JOptionPane.YES_NO_OPTION);
            // Any answer other than Yes, including closing the dialog, returns before the loading
            // state is set, so the page stays as it was.
            if (overwrite != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The checkbox values are read now on the event thread, so the worker uses the options as
        // they were when Next was pressed.
        final PublishExcel excel = new PublishExcel(file.getAbsolutePath(), models,
                cbIncludeModels.isSelected(), cbExtendedSummary.isSelected(), excludedDescriptionTypes);
        wizard.setLoadingState(true);
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return excel.publish();
            }

            @Override
            protected void done() {
                // The loading state is cleared in every outcome, before the result is examined, so
                // the page is usable again after a failure or a false result.
                wizard.setLoadingState(false);
                wizard.setPreviousEnabled(true);
                updateState();
                try {
                    // A false result leaves the wizard open and shows no message.
                    if (get()) {
                        JOptionPane.showMessageDialog(ExcelPanel.this,
                                BUNDLE.getString("Export_completed_successfully."),
                                BUNDLE.getString("Done"), JOptionPane.INFORMATION_MESSAGE);
                        wizard.dispose();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // An exception thrown by publish reaches this point wrapped in
                    // ExecutionException by get().
                    LOG.log(Level.SEVERE, "The Excel export failed", ex);
                    JOptionPane.showMessageDialog(ExcelPanel.this,
                            BUNDLE.getString("could_not_write_excel"),
                            BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
