/*
 * Builds a read-only two-column table with one row per KeyboardShortcut constant, in declaration
 * order. Each row holds a readable name derived from the constant's name and its keystroke text. A
 * Close button disposes the dialog.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the keyboard shortcuts of the application with their keys.
 */
public class ShortcutsDialog extends UIDialog {

    /**
     * Static, so the bundle is read once when the class loads; a language chosen later does not
     * change the title or button text.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ShortcutsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(langBundle.getString("ShortcutsDialog.title"));

        // Column names are empty because the header is removed below; isCellEditable is overridden
        // so every cell stays read-only.
        DefaultTableModel model = new DefaultTableModel(new Object[] { "", "" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (KeyboardShortcut shortcut : KeyboardShortcut.values()) {
            model.addRow(new Object[] { describe(shortcut), shortcut.getKeystrokeString() });
        }
        JTable table = new JTable(model);
        table.setTableHeader(null);
        table.setRowHeight(24);
        table.setShowGrid(false);

        JButton close = new JButton(langBundle.getString("Close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(close);
        setSize(460, 520);
    }

    /** "OPEN_MODEL_IN_WINDOW" becomes "Open model in window". */
    private static String describe(KeyboardShortcut shortcut) {
        // For example, ZOOM_IN gives "zoom in", and then the first letter is capitalized to give
        // "Zoom in". Locale.ROOT keeps the lowering free of locale rules such as the Turkish
        // dotless i.
        String text = shortcut.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
