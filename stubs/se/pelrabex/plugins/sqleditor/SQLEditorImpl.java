/*
 * Stand-in for the product's SQL editor plug-in, for administrators.
 */
package se.pelrabex.plugins.sqleditor;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.SQLEditor;

/**
 * Runs the statement typed in its window on the open repository through {@code MTStore.runUnsafeSQL} and shows the
 * rows returned (the first row holds the column names) or the error.
 */
public class SQLEditorImpl implements SQLEditor {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void show(JFrame parent, boolean modal) {
        JDialog dialog = new JDialog(parent, langBundle.getString("SQLEditor.title"), modal);
        JTextArea statement = new JTextArea(6, 60);
        JTable table = new JTable();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JLabel status = new JLabel(" ");
        JButton run = new JButton(langBundle.getString("SQLEditor.run"));
        run.addActionListener(e -> {
            try {
                table.setModel(run(statement.getText()));
                status.setForeground(Color.DARK_GRAY);
                status.setText(table.getColumnCount() == 0 ? langBundle.getString("Done")
                        : MessageFormat.format(langBundle.getString("SQLEditor.rows"), table.getRowCount()));
            } catch (RuntimeException ex) {
                status.setForeground(Color.RED);
                status.setText(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
            }
        });
        JPanel top = new JPanel(new BorderLayout(6, 6));
        top.add(new JScrollPane(statement), BorderLayout.CENTER);
        top.add(run, BorderLayout.EAST);
        dialog.add(top, BorderLayout.NORTH);
        dialog.add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.add(status, BorderLayout.SOUTH);
        dialog.setSize(900, 600);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** Runs the statement on the open repository; a statement that returns no rows gives an empty table. */
    private static DefaultTableModel run(String sql) {
        List<List<Object>> rows = ExtensionFramework.getStore().runUnsafeSQL(sql);
        DefaultTableModel model = new DefaultTableModel();
        if (!rows.isEmpty()) {
            rows.get(0).forEach(model::addColumn);
            rows.subList(1, rows.size()).forEach(row -> model.addRow(row.toArray()));
        }
        return model;
    }
}
