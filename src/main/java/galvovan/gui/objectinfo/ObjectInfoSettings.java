/*
 * Lets the user reorder the tabs of the object information panel and tick which ones are shown.
 * The editor works on a new list built from the profile's tabs and sorted by their stored order.
 * The up and down buttons move the selected row, and the check column sets visibility on the tab
 * objects themselves. saveSettings renumbers each tab's order from its row position before passing
 * the list to the profile.
 */
package galvovan.gui.objectinfo;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Edits the order and visibility of the tabs of the object information
 * panel; {@link #saveSettings()} stores them in the application profile.
 */
public class ObjectInfoSettings extends JComponent {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final List<OrderedObjectTabType> tabs;
    private final TabTableModel tableModel = new TabTableModel();
    private final JTable table = new JTable(tableModel);

    public ObjectInfoSettings() {
        // A new ArrayList, so rows can be removed and inserted without changing the list the
        // profile returned.
        tabs = new ArrayList<>(ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes());
        // Sorting by the stored order makes the rows start out in the order the panel last used.
        tabs.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));

        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 holds only the visibility check box, so it is kept narrow.
        table.getColumnModel().getColumn(0).setMaxWidth(25);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(220, 180));

        // JComponent is abstract, hence the empty anonymous subclass used as a plain button
        // container.
        JComponent buttons = new JComponent() {
        };
        buttons.setLayout(new VerticalLayout(5));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        // Step -1 moves the selected row up and +1 moves it down.
        buttons.add(new JButton(createMoveAction("navigate_up.png", -1)));
        buttons.add(new JButton(createMoveAction("navigate_down.png", 1)));

        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
    }

    /**
     * Stores the order and visibility shown in the editor.
     */
    public void saveSettings() {
        // The row index becomes the order, so the saved orders always run 0..n-1 even if the
        // stored ones had gaps or duplicates.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setOrder(i);
        }
        ApplicationProfileDudemeister.instance().setOrderedObjectTabTypes(tabs);
    }

    private Action createMoveAction(String iconName, int step) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                int to = row + step;
                // Does nothing when no row is selected (row -1) or when the move would leave the
                // table; for example, moving row 0 up gives to = -1.
                if (row < 0 || to < 0 || to >= tabs.size()) {
                    return;
                }
                // Removing and reinserting at to swaps two neighbours, because step is ±1: moving
                // row 2 down removes it and inserts it at 3.
                tabs.add(to, tabs.remove(row));
                // Only the two rows between row and to changed, so only they are repainted.
                tableModel.fireTableRowsUpdated(Math.min(row, to), Math.max(row, to));
                // The selection follows the moved row, so repeated clicks keep moving the same
                // tab.
                table.getSelectionModel().setSelectionInterval(to, to);
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/" + iconName)));
        return action;
    }

    private class TabTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return tabs.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean makes JTable draw and edit column 0 as a check box.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only visibility can be edited; the title column is read-only.
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            OrderedObjectTabType tab = tabs.get(row);
            // The title is looked up in the language bundle with the tab type's key.
            return column == 0 ? tab.isVisible() : langBundle.getString(tab.getType().getResourceBundleKey());
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // Any value other than Boolean.TRUE, including null, hides the tab.
                tabs.get(row).setVisible(Boolean.TRUE.equals(value));
                fireTableCellUpdated(row, column);
            }
        }
    }
}
