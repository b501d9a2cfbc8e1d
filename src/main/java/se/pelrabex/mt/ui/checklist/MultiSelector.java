/*
 * Swing panel with a checkbox table of items from a data source, drawn through a viewer, and a
 * search field that filters the rows. The constructor builds the layout and starts a SwingWorker
 * that loads all IDs, the selected IDs and the items off the event thread. Its done() hands them
 * to loaded(), which fills the items list and, unless a selection was already given, the selected
 * map. The table model, renderer, row filter and public setters all work on these two collections,
 * and every change to them is followed by a model event.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import se.pelrabex.mt.ui.table.UISelectAllTableHeader;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * A titled checklist of items with a search field. The items load in the background when the
 * selector is made ({@link #getLoadWorker()}); the checked items are its result
 * ({@link #getSelectedContent()}). A selection given with {@link #setPreSelected} or
 * {@link #setNoneSelected()} wins over the data source's selected IDs, even while loading.
 *
 * @param <K> the ID of an item
 * @param <V> the item
 */
public class MultiSelector<K, V> extends JPanel {

    private static final Logger LOG = Logger.getLogger(MultiSelector.class.getName());

    /**
     * Carries both loaded results from the background thread to done() as one value.
     */
    private record Loaded<K, V>(List<V> items, Set<K> selectedIDs) {
    }

    private final UIChecklistDataSource<K, V> dataSource;
    private final UIChecklistItemViewer<V> viewer;
    private final List<V> items = new ArrayList<>();
    /**
     * Keyed by item ID. Insertion order gives getSelectedContent its order of checking, and
     * checking an item again does not move it.
     */
    private final Map<K, V> selected = new LinkedHashMap<>();
    private final ItemModel model = new ItemModel();
    private final JTable table = new JTable(model);
    private final JTextField searchField = new JTextField();
    private final SwingWorker<Loaded<K, V>, Void> loadWorker;
    /**
     * Set by setPreSelected and setNoneSelected. Once true, loaded() leaves selected alone, so a
     * selection given before the load finishes is not overwritten.
     */
    private boolean selectionGiven;

    /**
     * A selector over a source that also shows its items, such as a {@link GroupSelector}.
     */
    public <S extends UIChecklistDataSource<K, V> & UIChecklistItemViewer<V>> MultiSelector(S source, String title,
            Icon icon) {
        // The intersection bound guarantees the source also implements the viewer, so it fills
        // both roles.
        this(source, source, title, icon);
    }

    public MultiSelector(UIChecklistDataSource<K, V> dataSource, UIChecklistItemViewer<V> viewer, String title,
            Icon icon) {
        super(new BorderLayout(0, 4));
        this.dataSource = dataSource;
        this.viewer = viewer;
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JLabel titleLabel = new JLabel(title, icon, JLabel.LEADING);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        JPanel north = new JPanel(new BorderLayout(0, 4));
        north.setOpaque(false);
        north.add(titleLabel, BorderLayout.NORTH);
        north.add(searchField, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);

        // Both columns are unsortable, so view order matches model order; the sorter is there only
        // to carry the search filter.
        TableRowSorter<ItemModel> sorter = new TableRowSorter<>(model);
        sorter.setSortable(0, false);
        sorter.setSortable(1, false);
        table.setRowSorter(sorter);
        table.setRowHeight(28);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 is the narrow checkbox column; column 1 shows the item through ItemRenderer.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));
        table.getColumnModel().getColumn(1).setCellRenderer(new ItemRenderer());
        add(new JScrollPane(table), BorderLayout.CENTER);

        searchField.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                String pattern = searchField.getText().trim();
                // A blank search clears the filter (null shows every row). Otherwise each row is
                // tested with the data source's in-memory filter rather than loadFilteredIDs.
                // Every edit builds a new filter that captures the trimmed text.
                sorter.setRowFilter(pattern.isEmpty() ? null : new RowFilter<ItemModel, Integer>() {
                    @Override
                    public boolean include(Entry<? extends ItemModel, ? extends Integer> entry) {
                        // The entry identifier is the model row index, which indexes items
                        // directly.
                        return dataSource.filter(items.get(entry.getIdentifier()), pattern);
                    }
                });
            }
        });

        loadWorker = new SwingWorker<>() {
            @Override
            protected Loaded<K, V> doInBackground() throws Exception {
                // Runs off the event thread, so the data source is called from a background
                // thread. Any exception surfaces in done() through get().
                List<K> ids = dataSource.loadAllIDs();
                Set<K> selectedIDs = dataSource.loadSelectedIDs();
                return new Loaded<>(dataSource.loadItemsFromIDs(ids), selectedIDs);
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event thread, so loaded() can change items, selected and
                    // the model without locking. A failed load is only logged and leaves the table
                    // empty.
                    loaded(get());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Could not load the items of " + title, ex);
                }
            }
        };
        loadWorker.execute();
    }

    /** The background load of the items; it is done when its {@code get()} returns. */
    public SwingWorker<?, ?> getLoadWorker() {
        return loadWorker;
    }

    /** Checks exactly the given items; {@link #getSelectedContent()} returns these same objects. */
    public void setPreSelected(Collection<? extends V> preSelected) {
        // Setting the flag first means a load that finishes later will not add its own selected
        // IDs.
        selectionGiven = true;
        selected.clear();
        for (V item : preSelected) {
            // Items absent from the loaded list are kept and returned by getSelectedContent even
            // though no row shows them. An item whose ID repeats replaces the earlier object but
            // keeps its place.
            selected.put(dataSource.getIDFromItem(item), item);
        }
        model.fireTableDataChanged();
    }

    /** Unchecks every item. */
    public void setNoneSelected() {
        selectionGiven = true;
        selected.clear();
        model.fireTableDataChanged();
    }

    /** The checked items, in the order they were checked. */
    public List<V> getSelectedContent() {
        // Returns a copy, so callers cannot change the internal map through it.
        return new ArrayList<>(selected.values());
    }

    private void loaded(Loaded<K, V> result) {
        // Replaces the rows rather than appending to them.
        items.clear();
        items.addAll(result.items());
        if (!selectionGiven) {
            // Indexes the loaded items by ID so each selected ID finds its item in one lookup. IDs
            // with no loaded item are dropped, e.g. selected IDs {a, x} over items [a, b] check
            // only a.
            Map<K, V> byID = new HashMap<>();
            for (V item : items) {
                byID.put(dataSource.getIDFromItem(item), item);
            }
            for (K id : result.selectedIDs()) {
                if (byID.containsKey(id)) {
                    selected.put(id, byID.get(id));
                }
            }
        }
        // A full data change is fired because the row count may have changed.
        model.fireTableDataChanged();
    }

    private class ItemModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return " ";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting Boolean for column 0 makes JTable use its checkbox renderer and editor.
            return column == 0 ? Boolean.class : Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            V item = items.get(row);
            // The checked state is worked out from the ID on every call, so selected is the only
            // record of it.
            return column == 0 ? selected.containsKey(dataSource.getIDFromItem(item)) : item;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            V item = items.get(row);
            K id = dataSource.getIDFromItem(item);
            if (Boolean.TRUE.equals(value)) {
                // putIfAbsent keeps the original position and object of an item that is already
                // checked.
                selected.putIfAbsent(id, item);
            } else {
                selected.remove(id);
            }
            fireTableRowsUpdated(row, row);
        }
    }

    private class ItemRenderer extends DefaultTableCellRenderer {

        @Override
        @SuppressWarnings("unchecked")
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Passes null as the value so the base renderer sets no text of its own; text, icon
            // and tooltip are set below.
            super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            V item = (V) value;
            String description = viewer.getDescription(item);
            String tooltip = viewer.getTooltip(item);
            // Without a description the plain title is shown. Otherwise HTML shows the title
            // followed by the description in gray, with both escaped so & and < appear literally.
            setText(description == null || description.isEmpty() ? viewer.getTitle(item)
                    : "<html>" + escape(viewer.getTitle(item)) + " <font color=gray>" + escape(description)
                            + "</font></html>");
            setIcon(viewer.getIcon(item));
            // An empty tooltip becomes null, so no tooltip is shown.
            setToolTipText(tooltip == null || tooltip.isEmpty() ? null : tooltip);
            return this;
        }

        private String escape(String text) {
            // A null title or description becomes an empty string.
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
        }
    }
}
