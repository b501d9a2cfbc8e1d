/*
 * A modal dialog that lists the repository's variables as name and value rows, sorted by name when
 * opened. The rows are edited in the table and written back as one Properties text only when OK is
 * pressed; Cancel and closing the window discard the changes. The static read and write methods
 * convert between that text and the entries. read tolerates missing or unreadable text by logging
 * it and returning what it could load.
 */
package se.pelrabex.variables;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The administrator's editor of the variables of the open repository: named
 * values kept in the repository connection's property "variables" (in the
 * java.util.Properties text form).
 */
public class VariablesDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(VariablesDialog.class.getName());
    /**
     * Package-visible so other classes in this package can use the same property key.
     */
    static final String PROPERTY = "variables";

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTRepositoryConnection connection;
    private final DefaultTableModel tableModel;
    private final JTable table;

    /**
     * @param parent the owner of the dialog
     * @param repository the open repository whose variables are edited
     */
    public VariablesDialog(Frame parent, MTRepositoryHeader repository) {
        super(parent, repository.getTitle(), true);
        // Variables are read from and written to the global store's open connection; the
        // repository parameter only supplies the title.
        this.connection = ExtensionFramework.getStore().getRepositoryConnection();
        this.tableModel = new DefaultTableModel(new Object[]{langBundle.getString("Name"),
            langBundle.getString("VariablesDialog.value")}, 0);
        this.table = new JTable(tableModel);
        load();

        JButton add = new JButton(langBundle.getString("VariablesDialog.add"));
        add.addActionListener(e -> {
            // The new row starts blank, and save skips rows whose name is empty, so an added row
            // left unfilled is dropped.
            tableModel.addRow(new Object[]{"", ""});
            int row = tableModel.getRowCount() - 1;
            table.changeSelection(row, 0, false, false);
            table.editCellAt(row, 0);
            table.requestFocusInWindow(); // typing goes into the new name, Tab on to its value
        });
        JButton remove = new JButton(langBundle.getString("Remove"));
        remove.addActionListener(e -> {
            // Commits any edit in progress first, so it is not left on a row that is removed or
            // moved.
            stopEditing();
            int[] rows = table.getSelectedRows();
            // Removes rows from the highest index down, because the selected rows are in ascending
            // order. With rows 1 and 3 selected, removing 1 first would shift old row 3 to index
            // 2.
            for (int i = rows.length - 1; i >= 0; i--) {
                tableModel.removeRow(rows[i]);
            }
        });
        JButton ok = new JButton(langBundle.getString("OK"));
        ok.addActionListener(e -> {
            // Without this, a value still being typed in a cell would be missing from the save.
            stopEditing();
            save();
            dispose();
        });
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dispose());

        JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
        edit.add(add);
        edit.add(remove);
        JPanel close = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        close.add(ok);
        close.add(cancel);
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(edit, BorderLayout.WEST);
        buttons.add(close, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    private void stopEditing() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    private void load() {
        Properties variables = read(connection.getStringProperty(PROPERTY));
        // The TreeSet sorts the names.
        for (String name : new TreeSet<>(variables.stringPropertyNames())) {
            tableModel.addRow(new Object[]{name, variables.getProperty(name)});
        }
    }

    /** Stores the rows with a name; a later row wins over an earlier one of the same name. */
    private void save() {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // Names are trimmed, but values are stored exactly as typed.
            String name = String.valueOf(tableModel.getValueAt(i, 0)).trim();
            Object value = tableModel.getValueAt(i, 1);
            if (!name.isEmpty()) {
                rows.add(new String[]{name, value == null ? "" : value.toString()});
            }
        }
        connection.setStringProperty(PROPERTY, write(rows));
    }

    static Properties read(String text) {
        Properties variables = new Properties();
        if (text != null) {
            try {
                variables.load(new StringReader(text));
            } catch (IOException | IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "Unreadable repository variables", ex);
            }
        }
        return variables;
    }

    static String write(List<String[]> rows) {
        Properties variables = new Properties();
        rows.forEach(row -> variables.setProperty(row[0], row[1]));
        StringWriter out = new StringWriter();
        try {
            // A StringWriter does no real I/O, so the checked exception is only wrapped.
            variables.store(out, null);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toString();
    }
}
