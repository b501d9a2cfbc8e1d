/*
 * Shows, in a Swing panel, a table of attribute values for every object of the type chosen in a
 * combo box, plus a footer row with one aggregated value per visible column. The constructor
 * registers listeners on the modeling model, the shared selection model and the attribute event
 * handler, and setFilter later supplies the filter that decides which attribute columns appear.
 * Cells are drawn through presenter plugins and edited through editor plugins; both prepare values
 * on SwingWorker threads and cache the result per cell until the table model reports that cell as
 * updated. SelectionHelper keeps the table selection and the shared selection in step in both
 * directions. visibilityMap records which symbols have a visible vertex, and the combo box's row
 * filter reads it.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.AttributeWidget.WidgetType;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.AttributeTableModel.Cell;
import se.pelrabex.mt.shell.modeling.impl.AttributeTableModel.Row;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Fields fall into three groups: Swing components created once in initComponents, plugin sets
 * changed only through the add and remove methods, and model data fixed at construction except for
 * the filter.
 */
public class AttributeView extends JPanel {
    /**
     * Keyed by a symbol row object: true when at least one of its vertices is in
     * model.getVisibleVertices(). A missing key means not yet known. Model rows are never stored
     * here.
     */
    private final Map<MTSymbol, Boolean> visibilityMap = new HashMap<>();
    /**
     * Held true around table events that need no visibility rebuild, so the table model listener's
     * call to recalculateVisibilityCache returns at once; every setter puts it back to false.
     */
    private boolean ignoreCacheRecalc = false;
    /**
     * Components
     */
    private JButton             buttonAttributeChooser;
    private JToggleButton       buttonSort;
    private JButton             buttonToClipboard;
    private JComboBox<Type>     comboBoxSymbolType;
    private JScrollPane         scrollPane;
    private JTable              tableAttributes;
    /**
     * Second JTable below the scroll pane; its column model is built from the main table's column
     * model, so it follows the columns laid out by resetColumns.
     */
    private JTable              footer;
    /**
     * Plugins
     */
    private final Set<AttributePresenter>   presenters  = new HashSet<>();
    private final Set<AttributeEditor>      editors     = new HashSet<>();
    private final Set<AttributeDataType>    dataTypes   = new HashSet<>();


    /**
     * Model data
     */
    private AttributeFilter attributeFilter;
    private final ModelingModel         model;
    private final SelectionModel        selectionModel;
    private final DrawableIconFactory   icons;
    private final ResourceBundle        langBundle;

    private final AttributeTableModel   tableModel;
    private final TableRowSorter<AttributeTableModel>       rowSorter;
    private final SelectionHelper       selectionHelper;

    private final AttributeEventHandler eventHandler;
    private final AttributeFilter.FilterListener filterListener;

    private final AttributeFooterTableModel footerModel;
    /**
     * Starts with the footer model's default aggregator; FooterEditor offers from this list only
     * those that support the column's data type.
     */
    private final List<AttributeAggregator> aggregators;

    /**
     * Constructs a view of the MT attributes in this ModelingModel.
     * @param model the model to use
     */
    public AttributeView(
            ModelingModel model,
            AttributeEventHandler eventHandler,
            final DefaultSelectionModel selectionModel,
            DrawableIconFactory icons,
            ResourceBundle resources) {
        this.model = model;
        this.selectionModel = selectionModel;
        this.icons = icons;
        tableModel = new AttributeTableModel(model, resources);
        // Reads the attributeFilter field when it runs, so it always uses the filter currently
        // set: it reloads every attribute type that filter knows into the table model and then
        // rebuilds the visible columns for the selected type.
        filterListener = () -> {
            tableModel.setAttributeTypes(
                    new ArrayList<>(attributeFilter.getAllAttributeTypes())
            );
            resetColumns();
        };
        // Header clicks cannot change the order; sorting happens only through the sort keys that
        // setFilter and initializeRowSorter set (column 0, ascending) and the comparator installed
        // on column 0.
        rowSorter = new TableRowSorter<AttributeTableModel>(tableModel) {
            @Override
            public boolean isSortable(int column) {
                return false;
            }
        };
        // The helper keeps the concrete DefaultSelectionModel because valueChanged brackets its
        // writes with startMutation and endMutation.
        selectionHelper = new SelectionHelper(selectionModel);
        langBundle = resources;
        this.eventHandler = eventHandler;

        footerModel = new AttributeFooterTableModel(tableModel, rowSorter);
        aggregators = new ArrayList<>();
        // The default aggregator is the first entry, and FooterEditor adds it to every column's
        // choices even if it was removed from this list.
        aggregators.add(footerModel.getDefaultAggregator());

        // These three registrations and the filter listener added in setFilter are what dispose
        // removes.
        model.addModelingModelListener(changeListener);
        selectionModel.addSelectionListener(selectionHelper);
        eventHandler.addAttributeListener(tableModel);

        // Runs before any component exists; it reads only the table model and the modeling model.
        recalculateVisibilityCache();

        initComponents();
    }

    /**
     * Creates a table model view of the current table and puts it on the clipboard.
     */
    private void putTableOnClipboard() {
        // Read-only adapter over the table as the user sees it. Row 0 holds the header texts, and
        // row n+1 maps to view row n, so the current sort order, the rows of the chosen type and
        // only the visible columns are copied. With 3 visible rows it reports 4. Writes and
        // listener registration are ignored.
        TableModel tm = new TableModel() {
            @Override
            public int getRowCount() {
                return tableAttributes.getRowCount() + 1;
            }

            @Override
            public int getColumnCount() {
                return tableAttributes.getColumnCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (rowIndex == 0) {
                    // Header values go through toString, so String headers are looked up in the
                    // language bundle and attribute types give their titles.
                    return AttributeView.this.toString(tableAttributes.getColumnModel().getColumn(columnIndex).getHeaderValue());
                }
                return tableAttributes.getValueAt(rowIndex - 1, columnIndex);
            }

            @Override
            public String getColumnName(int columnIndex) {
                return "";
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex > 0 ? Cell.class : String.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            }

            @Override
            public void addTableModelListener(TableModelListener l) {
            }

            @Override
            public void removeTableModelListener(TableModelListener l) {
            }
        };

        /*
         * The printed text is put on the clipboard on the EDT.
         */
        AttributePrinter.print(
                tm,
                presenters,
                dataTypes,
                this.model.getLanguage()
        ).thenAcceptAsync((content) -> {
            // The same StringSelection is passed as both the content and the clipboard owner.
            StringSelection clipboardContent = new StringSelection(content);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    clipboardContent,
                    clipboardContent
            );
        }, SwingUtilities::invokeLater);
    }

    /**
     * Bridges the shared selection and the table's list selection. selfReaction is true while one
     * side writes to the other, so the echoed event from that write is ignored instead of being
     * passed back. tableSelectedIndex holds the last table selection as a model row, so
     * reselecting the same row does not rewrite the shared selection.
     */
    private class SelectionHelper implements SelectionListener,
            ListSelectionListener {

        private final DefaultSelectionModel selectionModel;
        private boolean selfReaction = false;
        private int tableSelectedIndex = -1;

        public SelectionHelper(DefaultSelectionModel selectionModel) {
            this.selectionModel = selectionModel;
        }

        /**
         * Mirrors the current shared selection into the table after the displayed type changes.
         * With a lead vertex, the table shows its symbol's row only if the vertex type matches the
         * combo box; with no lead, it shows the model's own row. selfReaction is not set here, so
         * the resulting table event goes through valueChanged, which writes back only when the
         * model row differs from tableSelectedIndex.
         */
        public void setToModelSelection() {
            MTCompleteVertex lead = selectionModel.getCurrentSelection().getLeadSelection();
            int rowIndex = -1;

            // A lead vertex whose type differs from the displayed type leaves rowIndex at -1, so
            // the table selection is cleared.
            if (lead != null) {
                if (lead.getType().equals(comboBoxSymbolType.getSelectedItem())) {
                    Row row = tableModel.getRow(lead.getSymbol());
                    if (row != null) {
                        rowIndex = row.getIndex();
                        // convertRowIndexToView gives -1 for a row the row filter hides, and that
                        // also clears the selection.
                        rowIndex = rowIndex == -1 ? -1 : tableAttributes.convertRowIndexToView(rowIndex);
                    }
                }
            } else {
                Row row = tableModel.getRow(
                        selectionModel.getCurrentSelection().getModel()
                );
                if (row != null) {
                    rowIndex = row.getIndex();
                    rowIndex = rowIndex == -1 ? -1 : tableAttributes.convertRowIndexToView(rowIndex);
                }
            }

            if (rowIndex != -1) {
                tableAttributes.getSelectionModel().setSelectionInterval(
                        rowIndex,
                        rowIndex
                );
            }
            else {
                tableAttributes.getSelectionModel().clearSelection();
            }
        }


        @Override
        public void selectionChanged(SelectionEvent evt) {
            if (selfReaction) {
                return;
            }
            int row = -1;
            // A lead vertex whose symbol has no row is logged, and the code then falls back to the
            // model's row just as when there is no lead. If the model has no row either, the table
            // selection is left as it is.
            MTCompleteVertex lead = evt.getSource().getCurrentSelection().getLeadSelection();
            if (lead != null) {
                MTCompleteSymbol symbol = lead.getSymbol();
                Row r = tableModel.getRow(symbol);
                if (r != null) {
                    row = r.getIndex();
                } else {
                    Logger.getLogger(SelectionHelper.class.getName())
                            .log(Level.SEVERE, "Got an event that a vertex was added, but could not find it");
                }
            }
            if (row == -1) {
                Row tableRow = tableModel.getRow(
                        evt.getSource().getCurrentSelection().getModel()
                );
                if (tableRow == null) {
                    return;
                }
                row = tableRow.getIndex();
            }

            Type displayedType = (Type) comboBoxSymbolType.getSelectedItem();
            int viewRow;

            // Rows of a type other than the displayed one are not in the view, so the table
            // selection is cleared. selfReaction is false here, but valueChanged then finds no
            // selected row and only resets tableSelectedIndex to -1.
            if (tableModel.getType(row).equals(displayedType)) {
                viewRow = tableAttributes.convertRowIndexToView(row);
            } else {
                tableAttributes.getSelectionModel().clearSelection();
                viewRow = -1;
            }

            // viewRow is also -1 when the row is of the displayed type but filtered out as
            // invisible; the previous table selection then stays.
            if (viewRow >= 0) {
                selfReaction = true;
                tableAttributes.getSelectionModel().setSelectionInterval(viewRow, viewRow);
                selfReaction = false;
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events, such as those during a mouse drag, are skipped so that only the
            // final row is pushed. The start and end mutation calls wrap the clear and add, and
            // selfReaction makes selectionChanged ignore the resulting event.
            if (!selfReaction && !e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                if (index >= 0) {
                    // reverse sorting
                    index = tableAttributes.convertRowIndexToModel(index);
                    if (index != tableSelectedIndex) {
                        List<MTCompleteVertex> toSelect
                                = tableModel.getVertices(tableModel.getRow(index));
                        selfReaction = true;
                        selectionModel.startMutation();
                        selectionModel.clearSelection();
                        selectionModel.addToSelection(toSelect, Collections.EMPTY_LIST);
                        selectionModel.endMutation();
                        selfReaction = false;
                    }
                }
            }
            // Runs even during selfReaction, so tableSelectedIndex always reflects the current
            // table selection in model coordinates, whichever side started the change.
            if (!e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                tableSelectedIndex = index;
                if (tableSelectedIndex >= 0) {
                    tableSelectedIndex
                            = tableAttributes.convertRowIndexToModel(tableSelectedIndex);
                }
            }
        }
    }

    /**
     * Expects a non-null filter. The cache is rebuilt first while the flag is still false; the
     * flag is then raised so that any table events raised by setAttributeTypes skip a second
     * rebuild. Editing is cancelled before resetColumns so that no editor stays on a column that
     * is removed.
     */
    public void setFilter(AttributeFilter filter) {
        recalculateVisibilityCache();
        ignoreCacheRecalc = true;
        if (attributeFilter != null) {
            attributeFilter.removeFilterListener(filterListener);
        }
        attributeFilter = filter;
        attributeFilter.addFilterListener(filterListener);
        tableModel.setAttributeTypes(new ArrayList<>(filter.getAllAttributeTypes()));
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        cancelEditing();
        resetColumns();
        ignoreCacheRecalc = false;
    }

    /**
     * Clearing the renderer's caches makes each attribute cell look up its presenter again on the
     * next paint; fireTableDataChanged repaints every row without a visibility rebuild.
     */
    public void addPresenter(AttributePresenter presenter) {
        presenters.add(presenter);
        cancelEditing();
        ((AttributeCellRenderer)
                tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class))
                .presentersChanged();
        ignoreCacheRecalc = true;
        tableModel.fireTableDataChanged();
        ignoreCacheRecalc = false;
    }
    /**
     * Besides clearing the renderer caches, this installs a fresh AttributeCellEditor, which drops
     * every prepared attribute cached by the old one.
     */
    public void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
        cancelEditing();
        ((AttributeCellRenderer)
                tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class))
                .presentersChanged();
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor());
        ignoreCacheRecalc = true;
        tableModel.fireTableDataChanged();
        ignoreCacheRecalc = false;
    }

    /**
     * An editor that does not list CELL among its widget types is ignored entirely and never
     * reaches the editors set.
     */
    public void addEditor(AttributeEditor e) {
        // Should only do this if the editor supports cell
        if (e.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.CELL)) {
            editors.add(e);
            cancelEditing();
            ignoreCacheRecalc = true;
            tableModel.fireTableDataChanged();
            ignoreCacheRecalc = false;
        }
    }

    public void removeEditor(AttributeEditor e) {
        // Should only do this if the editor supports cell
        if (e.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.CELL)) {
            // Replacing both the default renderer and the default editor with new instances
            // discards all of their cached prepared components and attributes.
            editors.remove(e);
            cancelEditing();
            tableAttributes.setDefaultRenderer(AttributeTableModel.Cell.class, new AttributeCellRenderer());
            tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor());
        }
    }

    public void addAttributeDataType(AttributeDataType type) {
        // The footer model gets the same data type so its aggregation can use it; editing is
        // cancelled because getDataTypeFor results may now differ.
        dataTypes.add(type);
        footerModel.addDataType(type);
        cancelEditing();
    }
    public void removeAttributeDataType(AttributeDataType type) {
        dataTypes.remove(type);
        footerModel.removeDataType(type);
        cancelEditing();
    }

    /**
     * Aggregators are read only when a footer cell editor opens, so a change takes effect on the
     * next footer edit.
     */
    public void addAttributeAggregator(AttributeAggregator aggregator) {
        aggregators.add(aggregator);
    }
    public void removeAttributeAggregator(AttributeAggregator aggregator) {
        aggregators.remove(aggregator);
    }

    /**
     * Undoes the registrations made by the constructor and setFilter; attributeFilter is
     * dereferenced, so setFilter must have been called before this.
     */
    public void dispose() {
        model.removeModelingModelListener(changeListener);
        selectionModel.removeSelectionListener(selectionHelper);
        eventHandler.removeAttributeListener(tableModel);
        attributeFilter.removeFilterListener(filterListener);
        tableModel.dispose();
    }

    /*
     * Rebuilds the cache of which symbols have at least one visible vertex
     * in the model.
     */
    private void recalculateVisibilityCache() {
        /*
         * Skipped while an attribute edit is in progress; the cache is
         * assumed to be correct then.
         */
        if (ignoreCacheRecalc) {
            return;
        }

        // Clearing first leaves only symbols that are current rows in the map.
        visibilityMap.clear();

        AttributeTableModel tableModel = this.tableModel;
        // Copied into a HashSet so that each vertex check is a hash lookup rather than a scan of
        // the list.
        Set<MTCompleteVertex> vertices = new HashSet<>(model.getVisibleVertices());

        rowLoop:
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            MTDataObject dao = tableModel.getRow(i).getRowObject();

            // Model rows are skipped because the row filter accepts model types before it reads
            // the map; every other row object is cast to MTSymbol.
            if (dao instanceof MTModel) {
                continue;
            }

            // Stored as false first, so a symbol with no visible vertex, or no vertex at all, is
            // cached as false rather than left unknown. For a symbol with vertices A and B where
            // only B is visible: false is stored, the loop reaches B, true is stored and the outer
            // loop moves to the next row.
            visibilityMap.put((MTSymbol) dao, false);

            for (MTCompleteVertex v : tableModel.getVertices(tableModel.getRow(i))) {
                if (vertices.contains(v)) {
                    visibilityMap.put((MTSymbol) dao, true);
                    continue rowLoop;
                }
            }
        }
    }

    /**
     * Order matters: the table gets its model before the first sort, the combo box is filled by
     * initializeTypes before its renderer and action listener are attached, and
     * setSelectedIndex(0) then fires the action listener, which installs the first row filter. The
     * model type is always added to the type set, so index 0 exists.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Row 0 holds the three fixed-size buttons and the combo box in the growing fourth column;
        // row 1 holds the table and row 2 the footer, with no gap between them.
        setLayout(new MigLayout("hidemode 3", "[][][][grow]", "[][fill, grow]0[fill, grow]"));

        buttonAttributeChooser = new JButton(getIcon("table_options.png"));
        buttonAttributeChooser.setBorderPainted(false);
        buttonToClipboard = new JButton(getIcon("copy.png"));
        buttonToClipboard.setBorderPainted(false);
        buttonSort = new JToggleButton(getIcon("sort_az_descending.png"));
        buttonSort.setBorderPainted(false);
        comboBoxSymbolType = new JComboBox<>();
        tableAttributes = new JTable();
        scrollPane = new JScrollPane(tableAttributes);

        // Lists the selected type's natural attribute types, each checked when it is among the
        // type's current connections. A callback reporting selected calls removeFilter, and one
        // reporting not selected calls addFilter.
        buttonAttributeChooser.addActionListener((e) -> {
            AttributeFilterPopup popup = new AttributeFilterPopup(
                    SwingUtilities.getWindowAncestor(this)
            );
            Type selectedType = getSelectedObjectType();
            List<MTAttributeType> orderedHeaders =
                    attributeFilter.getNaturalConnections(selectedType);
            for (MTAttributeType header : orderedHeaders) {
                popup.addEntry(
                        toString(header),
                        attributeFilter.getConnections(selectedType).contains(header),
                        (selected) -> {
                            if (selected) {
                                attributeFilter.removeFilter(selectedType, header);
                            } else {
                                attributeFilter.addFilter(selectedType, header);
                            }
                        }
                );
            }
            // The popup is 300 wide and as tall as its content plus 30, but no taller than the
            // panel minus 10 and never under 100. A 400-tall panel with content of 500 gives
            // min(390, 530) = 390; a 50-tall panel gives 100.
            int height = Math.max(100, this.getHeight() - 10);
            popup.setPreferredSize(new Dimension(
                    300,
                    Math.min(
                            height,
                            popup.getPreferredContentHeight() + 30
                    )
            )
            );
            // The popup opens at the middle of the button's bottom edge.
            popup.show(
                    buttonAttributeChooser,
                    buttonAttributeChooser.getWidth() / 2,
                    buttonAttributeChooser.getHeight());
        });
        buttonToClipboard.addActionListener((e) -> putTableOnClipboard());

        // With automatic column creation off, changes to the model's structure do not replace the
        // filtered column set; columns come only from resetColumns.
        tableAttributes.setAutoCreateColumnsFromModel(false);
        tableAttributes.setModel(tableModel);
        tableAttributes.getTableHeader().setReorderingAllowed(false);
        tableAttributes.setDefaultRenderer(Cell.class, new AttributeCellRenderer());
        tableAttributes.setDefaultEditor(Cell.class, new AttributeCellEditor());
        // SelectionHelper reads getSelectedRow, which matches a single-row selection.
        tableAttributes.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        toggleSort();
        tableAttributes.getSelectionModel().addListSelectionListener(selectionHelper);
        // Every table event rebuilds the visibility cache unless ignoreCacheRecalc is set. A
        // header-row event covering all columns reinstalls the column 0 comparator later, after
        // JTable has handled the structure change itself.
        tableModel.addTableModelListener((e) -> {
            recalculateVisibilityCache();
            if (e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() == e.HEADER_ROW) {
                SwingUtilities.invokeLater(() -> initializeRowSorter());
            }
            /* Unless this is an insert */
            if (e.getType() == TableModelEvent.UPDATE) {
                // For an update of one known cell, row and col are model indices, and both the
                // renderer and the editor drop their cached preparation for that cell so that it
                // is prepared again.
                int row = e.getFirstRow();
                int col = e.getColumn();
                if (col >= 0 && row >= 0) {
                    ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(Cell.class)).valueChanged(row, col);
                    ((AttributeCellEditor) tableAttributes.getDefaultEditor(Cell.class)).valueChanged(row, col);
                }
            }
        });

        footer = new JTable(footerModel);
        footer.setDefaultEditor(AttributeAggregator.class, new FooterEditor());
        footer.setDefaultRenderer(AttributeAggregator.class, new FooterRenderer());
        footer.setAutoCreateColumnsFromModel(false);
        footer.setShowHorizontalLines(false);
        footer.setColumnModel(new AttributeFooterColumnModel(tableAttributes.getColumnModel()));
        footer.setRowSelectionAllowed(false);

        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(footer, BorderLayout.CENTER);
        // The footer panel copies the scroll pane's border so the two parts look joined.
        footerPanel.setBorder(scrollPane.getBorder());

        initializeTypes();
        // Symbol types show the icon of their first variant, model types their own icon, and any
        // other value shows a blank entry without an icon.
        comboBoxSymbolType.setRenderer(new UIComboBoxRenderer() {
            private final Dimension dimension = new Dimension(24, 24);
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                String text = "";
                Icon icon = null;
                if (value instanceof SymbolType) {
                    SymbolVariant v
                            = (SymbolVariant) ((SymbolType) value).getVariants().get(0);
                    icon = icons.createDrawableIcon(v, dimension);
                    text = ((SymbolType) value).getName();
                } else if (value instanceof ModelType) {
                    icon = icons.createDrawableIcon((ModelType) value, dimension);
                    text = ((ModelType) value).getName();
                }
                label.setText(text);
                label.setIcon(icon);
            }
        });
        // Each type change installs a new row filter. The filter reads the selected type each time
        // it runs, keeps only rows of that type, accepts every model row, and reads symbol
        // visibility from visibilityMap. On a miss it computes visibility from the row's vertices
        // and caches it only when the symbol belongs to a vertex of the model, so a symbol outside
        // the model is worked out again on every filter pass.
        comboBoxSymbolType.addActionListener((e) -> {
            rowSorter.setRowFilter(new RowFilter<AttributeTableModel, Integer>() {
                @Override
                public boolean include(javax.swing.RowFilter.Entry<? extends AttributeTableModel, ? extends Integer> entry) {
                    final AttributeTableModel tableModel = entry.getModel();
                    if (!tableModel.getType(entry.getIdentifier()).equals(getSelectedObjectType())) {
                        return false;
                    }
                    if ((getSelectedObjectType() instanceof ModelType)) {
                        return true;
                    }

                    Row row = tableModel.getRow(entry.getIdentifier());
                    Boolean visible = visibilityMap.get(row.getRowObject());

                    if (visible == null) {
                        boolean isInModel = model.getVertices()
                                .stream()
                                .map((v) -> v.getSymbol())
                                .anyMatch((s) -> s.equals(row.getRowObject()));

                        boolean isVisibleInModel = false;

                        for (MTCompleteVertex v : tableModel.getVertices(tableModel.getRow(entry.getIdentifier()))) {
                            if (model.getVisibleVertices().contains(v)) {
                                isVisibleInModel = true;
                                break;
                            }
                        }

                        if (isInModel) {
                            visibilityMap.put(
                                    (MTSymbol) row.getRowObject(),
                                    isVisibleInModel
                            );
                        }
                        return isVisibleInModel;
                    }
                    return visible;
                }
            });
            // Columns are rebuilt for the new type, and the selection is synced last because view
            // row indices depend on the filter just installed.
            resetColumns();
            selectionHelper.setToModelSelection();
        });
        comboBoxSymbolType.setSelectedIndex(0);
        buttonSort.addActionListener((e) -> toggleSort());

        add(buttonAttributeChooser, "cell 0 0, left, w 32!, h 32!");
        add(buttonSort, "cell 1 0, w 32!, h 32!");
        add(buttonToClipboard, "cell 2 0, w 32!, h 32!");
        add(comboBoxSymbolType, "cell 3 0, right");
        add(scrollPane, "cell 0 1, span 4, growx");
        add(footerPanel, "cell 0 2, span 4, growx");
    }

    /**
     * With the sort button selected, rows are ordered by their title values as Strings; otherwise
     * by the vertex nearest the origin, measured from each vertex's bounds location. Vertices at
     * (3,4) and (6,8) give distances 5 and 10, so the row's key is 5 and it sorts before a row
     * whose only vertex is at (0,10). A row with no vertices compares equal to every other row.
     */
    private void initializeRowSorter() {
        rowSorter.setComparator(0, new Comparator<Cell>() {
            @Override
            public int compare(Cell c1, Cell c2) {
                if (buttonSort.isSelected()) {
                    String val1 = (String) c1.getValue();
                    String val2 = (String) c2.getValue();
                    return val1.compareTo(val2);
                } else {
                    List<MTCompleteVertex> vertices1 = tableModel.getVertices(c1.getRow());
                    List<MTCompleteVertex> vertices2 = tableModel.getVertices(c2.getRow());

                    if (vertices1.isEmpty() || vertices2.isEmpty()) {
                        return 0;
                    }

                    Double closestDist1 = getClosestToOrigo(vertices1);
                    Double closestDist2 = getClosestToOrigo(vertices2);
                    return closestDist1.compareTo(closestDist2);
                }
            }

            private Double getClosestToOrigo(List<MTCompleteVertex> vertices) {
                double minDistance = Double.MAX_VALUE;
                for (int i = 0; i < vertices.size(); i++) {
                    double distance = vertices.get(i).getBounds().getLocation().distance(0, 0);
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
                return minDistance;
            }
        });

        // The comparator reads the button state at comparison time, so toggleSort only needs to
        // sort again to switch orders.
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        rowSorter.sort();
    }

    /**
     * Collects the model type and the type of every vertex. If the combo box already holds exactly
     * that set, nothing changes, including columns and the sorter. Otherwise the entries are
     * rebuilt sorted by name, with a null type first; for example Task and Actor become Actor,
     * Task. The previous choice is selected again if it is still present.
     */
    private void initializeTypes() {
        Set<Type> typesUsedInModel = new HashSet<>();

        typesUsedInModel.add(model.getModelType());
        for (MTCompleteVertex vertex : model.getVertices()) {
            typesUsedInModel.add(vertex.getType());
        }

        Set<Type> typesInCombo = new HashSet<>();
        for (int i = 0; i < comboBoxSymbolType.getItemCount(); i++) {
            typesInCombo.add(comboBoxSymbolType.getItemAt(i));
        }

        if (typesInCombo.equals(typesUsedInModel)) {
            return;
        }

        Type selected = (Type) comboBoxSymbolType.getSelectedItem();

        List<Type> comboBoxEntries = new ArrayList<>(typesUsedInModel);
        Collections.sort(comboBoxEntries, (Type o1, Type o2) -> {
            if (o1 == null || o2 == null) {
                return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            }

            return o1.getName().compareTo(o2.getName());
        });
        comboBoxSymbolType.setModel(
                new DefaultComboBoxModel(comboBoxEntries.toArray(new Type[0]))
        );

        if (selected != null && typesUsedInModel.contains(selected)) {
            comboBoxSymbolType.setSelectedItem(selected);
        }

        resetColumns();
        // The row sorter is attached again after every rebuild of the type list.
        tableAttributes.setRowSorter(rowSorter);
    }

    /**
     * Matches the attribute type's data type ID against the registered data types; a null
     * attribute type or no match gives null.
     */
    private AttributeDataType getDataTypeFor(MTAttributeType attributeType) {
        if (attributeType != null) {
            for (AttributeDataType dataType : dataTypes) {
                if (dataType.getID().equals(attributeType.getDataType())) {
                    return dataType;
                }
            }
        }
        return null;
    }

    private AttributePresenter getPresenterFor(AttributeDataType dataType) {
        if (dataType != null) {
            for (AttributePresenter presenter : presenters) {
                if (presenter.isSupported(dataType)) {
                    return presenter;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: when no plugin supports the data type, including a null data type, the
     * property dialog editor is returned.
     */
    private AttributeEditor getEditorFor(AttributeDataType dataType) {
        for (AttributeEditor editor : editors) {
            if (editor.isSupported(dataType)) {
                return editor;
            }
        }
        return propertyDialogAttributeEditor;
    }

    private Type getSelectedObjectType() {
        return (Type) comboBoxSymbolType.getSelectedItem();
    }

    /**
     * Builds an "icon:t24/" URL for the file name; a malformed URL is logged and yields a null
     * icon, leaving the button without an icon.
     */
    private Icon getIcon(String iconPath) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + iconPath));
        } catch (MalformedURLException ex) {
            Logger.getLogger(AttributeView.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        return null;
    }

    private void toggleSort() {
        rowSorter.sort();
    }

    /**
     * Removes every view column by always taking index 0 while the list shrinks, then adds the
     * title column for model column 0. Then, for each attribute type in the filter's connections
     * for the selected type, it adds every model column with that header, so view order follows
     * the filter. Connections [Cost, Owner] over model columns [title, Owner, Cost] give view
     * columns for model indices 0, 2, 1.
     */
    private void resetColumns() {
        TableColumnModel tcm = tableAttributes.getColumnModel();
        int columnCount = tcm.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            tcm.removeColumn(tcm.getColumn(0));
        }

        // Builds a new centered label for each header paint.
        TableCellRenderer headerRenderer = (table, value, isSelected, hasFocus, row, column) -> {
            JLabel result
                    = new JLabel();
            result.setText(toString(value));
            result.setHorizontalAlignment(JLabel.CENTER);
            return result;
        };

        TableColumn titleColumn = new TableColumn(0);

        Object header = tableModel.getHeaderObject(0);
        titleColumn.setHeaderValue(header);
        titleColumn.setHeaderRenderer(headerRenderer);
        tableAttributes.addColumn(titleColumn);

        if (attributeFilter == null) {
            // init stage done
            return;
        }

        // Iterate over header items
        for (MTAttributeType attributeType : attributeFilter.getConnections(getSelectedObjectType())) {
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                header = tableModel.getHeaderObject(i);
                if (attributeType.equals(header)) {
                    TableColumn column = new TableColumn(i);
                    column.setHeaderValue(header);
                    column.setHeaderRenderer(headerRenderer);
                    tableAttributes.addColumn(column);
                }
            }
        }
    }

    /**
     * Cancels any edit in the current default Cell editor.
     */
    private void cancelEditing() {
        tableAttributes.getDefaultEditor(Cell.class).cancelCellEditing();
    }

    /**
     * String values are resource keys looked up in the language bundle, and ResourceBundle throws
     * MissingResourceException for an unknown key; attribute types show their titles; anything
     * else uses toString.
     */
    private String toString(Object value) {
        if (value instanceof MTAttributeType) {
            return ((MTAttributeType) value).getTitle();
        } else if (value instanceof String) {
            return langBundle.getString((String) value);
        }
        return value.toString();
    }

    /* Sets own stuff up on the EDT */
    private ModelingModelListener changeListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            edt(() -> {
                if (evt.getID() == 1) {
                    Object oldSelection = comboBoxSymbolType.getSelectedItem();
                    initializeTypes();
                    recalculateVisibilityCache();
                    // setSelectedItem fires the combo box's action listener, which installs a new
                    // row filter, rebuilds the columns and syncs the selection.
                    comboBoxSymbolType.setSelectedItem(oldSelection);
                } else if (evt.getID() == 6) {
                    recalculateVisibilityCache();
                    rowSorter.sort();
                } else if (evt.getID() == 13
                        || evt.getID() == 4 || evt.getID() == 5
                        || evt.getID() == 3) {
                    recalculateVisibilityCache();
                    rowSorter.sort();
                } else if (evt.getID() == 11) {
                    if (!evt.isValueAdjusting()) {
                        recalculateVisibilityCache();
                        rowSorter.sort();
                    }
                } else if (evt.getID() == 2
                        || evt.getID() == 8) {
                    initializeTypes();
                    recalculateVisibilityCache();
                }
            });
        }

        @Override
        public void languageChanged(ModelingModelEvent evt) {
            // Clearing the renderer caches makes each cell build its presenter component again on
            // the next paint.
            edt(() -> ((AttributeCellRenderer)
                    tableAttributes.getDefaultRenderer(Cell.class))
                    .presentersChanged()
            );
        }
        private void edt(Runnable r) {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
    };

    private class FooterRenderer implements TableCellRenderer {
        /**
         * This renderer just puts out a label with the aggregator name and
         * value(s).
         */
        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            // The view column is converted to a model index before the footer model is asked for
            // its aggregator and text; an aggregator named Sum with result 42 shows as "Sum: 42".
            column = footer.convertColumnIndexToModel(column);
            AttributeAggregator agg = footerModel.getAggregator(column);
            String aggregated = footerModel.aggregate(column);
            JLabel label = new JLabel(agg.getName() + ": " + aggregated);
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            return label;
        }
    }

    /**
     * Offers the aggregators valid for one footer column and applies a pick at once. column holds
     * the model index stored by getTableCellEditorComponent, and the combo box's action listener
     * reads it.
     */
    private class FooterEditor
            extends AbstractCellEditor
            implements TableCellEditor {
        private final JComboBox combo;
        private int column;

        public FooterEditor() {
            this.combo = new JComboBox();
            combo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof AttributeAggregator) {
                        label.setText(((AttributeAggregator) value).getName());
                    }
                }
            });
            combo.addActionListener((e) -> {
                AttributeAggregator selected
                        = (AttributeAggregator) combo.getSelectedItem();
                footerModel.setAttributeAggregator(column, selected);
                fireEditingStopped();
            });
        }

        @Override
        public Object getCellEditorValue() {
            return combo.getSelectedItem();
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column
        ) {
            // What aggregators are available?
            List<AttributeAggregator> supported = new ArrayList<>();
            column = footer.convertColumnIndexToModel(column);
            for (AttributeAggregator agg : aggregators) {
                // When the column's attribute type has no registered data type, only the default
                // aggregator, added below, is offered.
                MTAttributeType attributeType = footerModel.getAttributeType(column);

                AttributeDataType dataType = getDataTypeFor(attributeType);
                if (dataType != null && agg.isSupported(dataType)) {
                    supported.add(agg);
                }
            }
            if (!supported.contains(footerModel.getDefaultAggregator())) {
                supported.add(footerModel.getDefaultAggregator());
            }

            this.column = column;
            Object[] items = supported.toArray();
            combo.setModel(new DefaultComboBoxModel(items));
            return combo;
        }
    }

    /**
     * Editing needs a prepared attribute. The first attempt on a cell starts background
     * preparation and refuses to edit; when preparation ends, the result is cached and a click is
     * simulated at the cell, so the table asks again and this time gets the plugin's editor
     * component. Cells without an attribute type are edited with a checkbox.
     */
    private class AttributeCellEditor
            extends AbstractCellEditor
            implements TableCellEditor {
        /*
         * Prepared attributes are cached per cell until the cell's value changes.
         */
        private final Map<Cell, PreparedAttribute> preparedAttributes;
        /**
         * Records which editor produced each prepared attribute; it is filled and cleared together
         * with preparedAttributes.
         */
        private final Map<PreparedAttribute, AttributeEditor> preparedEditors;
        /**
         * The CellEdit handed to the most recent plugin editor; getCellEditorValue returns its
         * cell.
         */
        private CellEdit editing;
        /**
         * The cell passed to the latest getTableCellEditorComponent call; the checkbox listener
         * writes into it.
         */
        private Cell cellToEdit;
        private final JCheckBox checkBox;

        public AttributeCellEditor() {
            this.preparedAttributes = new HashMap<>();
            this.preparedEditors = new HashMap<>();
            checkBox = new JCheckBox();
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(JCheckBox.CENTER);
            // A checkbox toggle writes a Boolean into the cell and ends editing straight away.
            checkBox.addActionListener((ActionEvent e) -> {
                cellToEdit.setValue(checkBox.isSelected());
                stopCellEditing();
            });
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object object,
                boolean isSelected,
                int row,
                int column) {
            if (object instanceof Cell) {
                cellToEdit = (Cell) object;
                if (cellToEdit.getAttributeType() == null) {
                    checkBox.setSelected((Boolean) cellToEdit.getValue());
                    return checkBox;
                }

                AttributeEditor editor = getEditor(cellToEdit);
                if (editor == null) {
                    return new JLabel();
                }

                PreparedAttribute attr = preparedAttributes.get(cellToEdit);

                // While preparation is running, an empty label stands in for the editor.
                if (attr == null) {
                    prepare(cellToEdit, editor);
                    return new JLabel();
                } else {
                    return getEditorComponent(attr, cellToEdit, editor);
                }
            }

            return null;
        }

        /**
         * The property dialog editor needs no preparation: the row object's dialog is opened
         * through the event handler, with the section chosen from the attribute's data type ID,
         * and nothing is cached. Each attempt to edit such a cell therefore opens the dialog
         * again.
         */
        private void prepare(final Cell cell, final AttributeEditor editor) {
            if (editor == propertyDialogAttributeEditor) {
                eventHandler.edit(
                        cell.getRow().getRowObject(),
                        cell.getAttributeType().getDataType()
                                .equals("se.pelrabex.rich.text") ?
                                "description" :
                                "attributes"
                );
                return;
            }

            final String value = (String) cell.getValue();
            final MTAttributeType type = cell.getAttributeType();
            final String refinement = type.getRefinement();
            final AttributeDataType dataType = getDataTypeFor(type);
            // Taken on the EDT before the worker starts, because it stops the cell's current edit.
            // It is empty when a different cell is being edited, and then no click is simulated,
            // so editing does not start on its own.
            Optional<Point> cellPoint = getCenteredCellPoint(cell);
            final SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {
                @Override
                protected PreparedAttribute doInBackground() {
                    // Runs off the EDT on the value, refinement, data type and UUID captured
                    // beforehand on the EDT.
                    return editor.prepare(
                            value,
                            refinement,
                            dataType,
                            cell.getRow().getRowObject().getUUID()
                    );
                }

                @Override
                protected void done() {
                    // done runs on the EDT. A failure is logged and nothing is cached, so the next
                    // click starts preparation again; a null result is cached but still reads as
                    // unprepared.
                    try {
                        PreparedAttribute prepared = get();
                        preparedAttributes.put(cell, prepared);
                        preparedEditors.put(prepared, editor);
                        // Force the table cell editor to set everything up
                        // as if the mouse was clicked again on the cell.
                        if (cellPoint.isPresent()) {
                            int x = cellPoint.get().x;
                            int y = cellPoint.get().y;
                            tableAttributes.dispatchEvent(
                                    new MouseEvent(
                                            tableAttributes,
                                            MouseEvent.MOUSE_PRESSED,
                                            System.currentTimeMillis(),
                                            0,
                                            x,
                                            y,
                                            1,
                                            false,
                                            MouseEvent.BUTTON1
                                    )
                            );
                            tableAttributes.dispatchEvent(
                                    new MouseEvent(
                                            tableAttributes,
                                            MouseEvent.MOUSE_RELEASED,
                                            System.currentTimeMillis(),
                                            0,
                                            x,
                                            y,
                                            1,
                                            false,
                                            MouseEvent.BUTTON1
                                    )
                            );
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(AttributeView.class.getName())
                                .log(Level.SEVERE, null, ex);
                    }
                }
            };
            // For a revision-locked row, preparation waits for revisionWorker, and the fallback
            // point is the location of the editor component's bounds.
            if(cell.getRow().isRevisionLocked()) {
                revisionWorker(cell,cellPoint.orElseGet(() -> tableAttributes.getEditorComponent().getBounds().getLocation()),preparer);
            } else {
                preparer.execute();
            }

        }

        /**
         * Uses model coordinates from the table model, converts them to view coordinates, stops
         * the editor at that cell, which commits any edit in progress, and returns the cell's
         * center. A cell rectangle at (100,40) sized 80×20 gives (140,50).
         */
        private Optional<Point> getCenteredCellPoint(Cell cell) {
            int editingCol = tableAttributes.getEditingColumn();
            int editingRow = tableAttributes.getEditingRow();
            int myCol = tableModel.getColumn(cell);
            int myRow = tableModel.getRow(cell);

            // Only when this cell, or no cell at all, is being edited
            if ((editingCol == myCol && editingRow == myRow)
                    || editingCol == -1 || editingRow == -1) {
                int viewRow = tableAttributes.convertRowIndexToView(myRow);
                int viewCol = tableAttributes.convertColumnIndexToView(myCol);
                tableAttributes.getCellEditor(viewRow, viewCol)
                        .stopCellEditing();
                int x = (int) tableAttributes.getCellRect(
                        viewRow,
                        viewCol,
                        true
                ).getCenterX();
                int y = (int) tableAttributes.getCellRect(
                        viewRow,
                        viewCol,
                        true
                ).getCenterY();
                return Optional.of(new Point(x, y));
            }
            return Optional.empty();
        }

        /**
         * Creates a revision for the row object off the EDT; only complete models and complete
         * symbols are handled, and any other object makes done throw. On the EDT it builds the
         * matching transition popup, where approved revisions are editable only when the
         * repository setting is on and the user holds the EDIT_APPROVED privilege. Preparation
         * runs only when the option read from the popup is EDIT_APPROVED.
         */
        private void revisionWorker(AttributeTableModel.Cell cell, Point cellPoint, SwingWorker<PreparedAttribute, Void> preparer) {
            new SwingWorker<Map.Entry<MTRevisionOperation, MTDataObject>, Void>() {

                @Override
                protected Map.Entry<MTRevisionOperation, MTDataObject> doInBackground() throws Exception {
                    MTDataObject dataObject = cell.getRow().getRowObject();

                    if (dataObject instanceof MTCompleteModel mtModel) {
                        return new AbstractMap.SimpleEntry<>(mtModel.createRevision(), mtModel);
                    } else if (dataObject instanceof MTCompleteSymbol mtSymbol) {
                        return new AbstractMap.SimpleEntry<>(mtSymbol.createRevision(), mtSymbol);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        Map.Entry<MTRevisionOperation, MTDataObject> resultEntry = this.get();
                        if (resultEntry == null) {
                            throw new RuntimeException("Could not create new revision");
                        }
                        MTStore store = ExtensionFramework.getStore();
                        boolean canEditApproved = ExtensionFramework.getService(RepositoryConfiguration.class).isEditLockedRevisionsEnabled() &&
                                store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);

                        MTRevisionOperation op = resultEntry.getKey();
                        MTDataObject dataObject = resultEntry.getValue();
                        UIRevisionTransitionPopup ui = null;

                        if (dataObject instanceof MTCompleteModel mtModel) {
                            UIRevisionTransitionPopup.Models lockedModels = new UIRevisionTransitionPopup.Models(Map.of(op, mtModel), (Shell) Application.getShell().get(), store, false);
                            ui = new UIRevisionTransitionPopup(((Shell) Application.getShell().get()).getShellFrame(), lockedModels, canEditApproved, false, false);
                        } else if (dataObject instanceof MTCompleteSymbol mtSymbol) {
                            UIRevisionTransitionPopup.Symbols lockedSymbols =
                                    new UIRevisionTransitionPopup.Symbols(Map.of(op, mtSymbol), Set.of(mtSymbol), (Shell) Application.getShell().get(), store, false);
                            ui = new UIRevisionTransitionPopup(((Shell) Application.getShell().get()).getShellFrame(), lockedSymbols, canEditApproved, false, false);
                        }

                        if (ui != null) {

                            ui.show(tableAttributes, cellPoint.x, cellPoint.y);

                            UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();
                            if (pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
                                preparer.execute();
                            }
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } catch (ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.execute();
        }

        // NOTE: we expect that the editor is done on the EDT, exclusively.
        // Also, the prepared attribute is not null.
        private Component getEditorComponent(
                PreparedAttribute attr,
                Cell cell,
                AttributeEditor editor) {
            // Model coordinates are captured now so that the callback can later tell whether this
            // cell is still the one being edited.
            int row = tableModel.getRow(cell);
            int col = tableModel.getColumn(cell);
            this.editing = new CellEdit(attr, cell);
            return editor.createSwingEditor(
                    this.editing,
                    callback(this, row, col),
                    WidgetType.CELL
            );
        }

        private AttributeEditor getEditor(Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getEditorFor(dataType);
        }

        /**
         * Returns the Cell itself; JTable passes it to the table model's setValueAt, while the new
         * value has already been written into the cell by CellEdit.setValue or the checkbox.
         */
        @Override
        public Object getCellEditorValue() {
            if (this.editing == null) {
                return cellToEdit;
            }
            return this.editing.getCellValue();
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            boolean result = super.shouldSelectCell(anEvent);

            return result;
        }

        /**
         * The target is the cell under the mouse, or the selected cell for key events and for a
         * null event from a programmatic editCellAt. Cells whose attribute type has no registered
         * data type never edit. An unprepared cell starts preparation and answers false; the
         * simulated click then comes back here. Otherwise editing requires the model to be
         * editable or revision-locked.
         */
        @Override
        public boolean isCellEditable(java.util.EventObject e) {
            int row = -1;
            int column = -1;

            if (e instanceof MouseEvent) {
                MouseEvent event = (MouseEvent) e;

                row = tableAttributes.rowAtPoint(event.getPoint());
                column = tableAttributes.columnAtPoint(event.getPoint());
            } else if (e instanceof KeyEvent || e == null) {
                column = tableAttributes.getSelectedColumn();
                row = tableAttributes.getSelectedRow();
            }

            if (row >= 0 && column >= 0) {
                column = tableAttributes.convertColumnIndexToModel(column);
                row = tableAttributes.convertRowIndexToModel(row);
                Cell value = (Cell) tableModel.getValueAt(row, column);
                MTAttributeType type = value.getAttributeType();
                if (getDataTypeFor(type) != null) {
                    AttributeEditor editor = getEditorFor(getDataTypeFor(type));
                    if (editor != null) {
                        if (preparedAttributes.get(value) == null) {
                            // Prepare first; editing starts once preparation is done.
                            prepare(value, editor);
                            return false;
                        }
                    }
                    return editor != null && (model.getEditState().isEditable() || model.getEditState().isRevisionLocked());
                }
            }
            return false;
        }

        /**
         * Dropping the prepared attribute and its editor entry makes the next edit of this model
         * cell prepare it again; a missing entry leaves both maps unchanged.
         */
        private void valueChanged(int row, int col) {
            Cell cell = tableModel.getRow(row).getCell(col);
            PreparedAttribute prep = preparedAttributes.remove(cell);
            preparedEditors.remove(prep);
        }
    }

    /**
     * Caches per cell: the presenter's finished component, a loading animation, the cells whose
     * preparation is running, and the cells for which no presenter exists. The preparing set
     * matters because paint calls this renderer often, and it stops a second worker from starting
     * for the same cell.
     */
    private class AttributeCellRenderer extends UITableCellRenderer {

        private final Map<Cell, Component> preparedComponents;
        private final Map<Cell, UIBarsLoadIcon> tickerMap;
        private final Set<Cell> preparing;
        private final Set<Cell> presenterlessCells;
        private final JCheckBox checkBox;
        private final JComboBox statusCombo;

        public AttributeCellRenderer() {
            this.preparedComponents = new HashMap<>();
            this.preparing = new HashSet<>();
            this.presenterlessCells = new HashSet<>();
            tickerMap = new HashMap<>();
            checkBox = new JCheckBox();
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(JCheckBox.CENTER);

            statusCombo = new JComboBox();
            statusCombo.setModel(new DefaultComboBoxModel(new Object[]{langBundle.getString("No_status")}));
            statusCombo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof String) {
                        label.setText((String) value);
                    }
                }
            });
        }

        /**
         * Forgets built components and no-presenter marks; running preparations and animations are
         * kept.
         */
        public void presentersChanged() {
            presenterlessCells.clear();
            preparedComponents.clear();
        }

        /**
         * Creates one 16×16 animation per cell the first time that cell is painted and reuses it
         * afterwards.
         */
        private UIBarsLoadIcon getTicker(Cell cell) {
            UIBarsLoadIcon result = tickerMap.get(cell);
            if (result == null) {
                result = new UIBarsLoadIcon(new Dimension(16, 16), 3);
                tickerMap.put(cell, result);
            }
            return result;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {

            if (object instanceof Cell) {
                final Cell cell = (Cell) object;
                String valueType = cell.getValueType();
                Object value = cell.getValue();
                MTAttributeType type = cell.getAttributeType();
                UIBarsLoadIcon ticker = getTicker(cell);
                // Cells look enabled when the model is editable or revision-locked.
                boolean shouldEnable = model.getModelData().getEditState().isEditable() || model.getModelData().isRevisionLocked();

                // A value of type "loading" shows only the running animation; a cell without an
                // attribute type shows its value as plain text and stops its animation.
                if (valueType.equals("loading")) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(
                            table,
                            object,
                            isSelected,
                            hasFocus,
                            row,
                            column
                    );
                    label.setText("");
                    if (!ticker.isRunning()) {
                        ticker.start();
                    }
                    label.setIcon(new UIAnimatedIcon(ticker));
                    return label;
                } else if (type == null) {
                    ticker.stop();
                    JLabel label = (JLabel) super.getTableCellRendererComponent(
                            table,
                            object,
                            isSelected,
                            hasFocus,
                            row,
                            column
                    );
                    label.setText((String) value);
                    return label;
                }

                // A built component is returned itself on every paint of that cell; without one,
                // the cell shows "no presenter" or an animation while preparation starts.
                Component preparedComponent = preparedComponents.get(cell);

                if (preparedComponent == null) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(
                            table,
                            object,
                            isSelected,
                            hasFocus,
                            row,
                            column
                    );

                    if (presenterlessCells.contains(cell)) {
                        ticker.stop();
                        label.setText("no presenter");
                        label.setIcon(null);
                    } else {
                        if (!ticker.isRunning()) {
                            ticker.start();
                        }
                        prepare(cell);
                        label.setText("");
                        label.setIcon(new UIAnimatedIcon(ticker));
                    }
                    label.setEnabled(shouldEnable);
                    return label;
                }

                preparedComponent.setEnabled(shouldEnable);
                return preparedComponent;
            }

            return super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
        }

        /**
         * A cell with a running worker is skipped, and a cell without a presenter is marked so
         * later paints show the text without retrying. When done, it removes the cell from
         * preparing, builds and caches the component, and repaints only that cell's rectangle
         * after converting model coordinates to view coordinates. On failure nothing is cached, so
         * a later paint starts again.
         */
        private void prepare(final Cell cell) {
            if (preparing.contains(cell)) {
                return;
            }
            final String value = (String) cell.getValue();
            final MTAttributeType type = cell.getAttributeType();
            final String refinement = type.getRefinement();
            final AttributeDataType dataType = getDataTypeFor(type);
            final AttributePresenter presenter = getPresenter(cell);
            if (presenter == null) {
                presenterlessCells.add(cell);
                return;
            } else {
                presenterlessCells.remove(cell);
            }

            preparing.add(cell);
            final SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {
                @Override
                protected PreparedAttribute doInBackground() throws Exception {
                    return presenter.prepare(
                            value,
                            refinement,
                            dataType,
                            cell.getRow().getRowObject().getUUID()
                    );
                }

                @Override
                protected void done() {
                    try {
                        preparing.remove(cell);
                        PreparedAttribute result = get();
                        Component c = presenter.createSwingPresenter(result, WidgetType.CELL);
                        preparedComponents.put(cell, c);
                        int row = tableModel.getRow(cell);
                        int column = tableModel.getColumn(cell);
                        row = tableAttributes.convertRowIndexToView(row);
                        column = tableAttributes.convertColumnIndexToView(column);
                        Rectangle rect = tableAttributes.getCellRect(row, column, true);
                        tableAttributes.repaint(rect);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };
            preparer.execute();
        }

        private AttributePresenter getPresenter(Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getPresenterFor(dataType);
        }

        /**
         * The next paint of this model cell prepares its component again.
         */
        private void valueChanged(int row, int col) {
            Cell cell = tableModel.getRow(row).getCell(col);
            preparedComponents.remove(cell);
        }
    }

    /**
     * The Edit given to plugin editors: it exposes the prepared attribute and writes each string
     * value straight into the cell, before editing ends.
     */
    private class CellEdit implements Edit {
        private final PreparedAttribute prepared;
        private final Cell cell;

        public CellEdit(PreparedAttribute preparedAttribute, Cell cell) {
            this.prepared = preparedAttribute;
            this.cell = cell;
        }

        @Override
        public PreparedAttribute getPreparedAttribute() {
            return prepared;
        }

        @Override
        public void setValue(String value) {
            cell.setValue(value);
        }

        @Override
        public void setInvalid(String cause) {
        }

        public Cell getCellValue() {
            return cell;
        }
    }

    /**
     * Binds plugin stop and cancel signals to the model cell the editor was created for. The
     * current editing cell is converted to model coordinates and compared with row and column, so
     * a late signal does nothing once another cell is being edited: an editor made for (5,2) is
     * ignored while (7,2) is being edited.
     */
    private EditCallback callback(final TableCellEditor tce, final int row, final int column) {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1) {
                    if (tableAttributes.isEditing() && editCol == column && editRow == row) {
                        tce.stopCellEditing();
                    }
                }
            }

            @Override
            public void cancelled() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1) {
                    if (tableAttributes.isEditing() && editCol == column && editRow == row) {
                        tce.cancelCellEditing();
                    }
                }
            }

            private int getRow() {
                int editingViewRow = tableAttributes.getEditingRow();
                if (editingViewRow == -1) {
                    return -1;
                } else {
                    return tableAttributes.convertRowIndexToModel(editingViewRow);
                }
            }

            private int getCol() {
                int editingViewCol = tableAttributes.getEditingColumn();
                if (editingViewCol == -1) {
                    return -1;
                } else {
                    return tableAttributes.convertColumnIndexToModel(editingViewCol);
                }
            }
        };
    }

    /**
     * Fallback returned by getEditorFor when no plugin supports a data type.
     * AttributeCellEditor.prepare recognizes it by identity and opens the property dialog instead;
     * it supports no data type and builds no component.
     */
    private AttributeEditor propertyDialogAttributeEditor = new AttributeEditor() {
        @Override
        public JComponent createSwingEditor(Edit edit, EditCallback callback, WidgetType type) {
            return null;
        }

        @Override
        public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
            return null;
        }

        @Override
        public boolean isSupported(AttributeDataType type) {
            return false;
        }

        @Override
        public String getName() {
            return "internal editor showing the property dialog";
        }

        @Override
        public String getID() {
            return "se.pelrabex.internal.propdialog.attreditor";
        }

        @Override
        public Set<WidgetType> getSupportedWidgetTypes() {
            return new HashSet<>();
        }
    };
}
