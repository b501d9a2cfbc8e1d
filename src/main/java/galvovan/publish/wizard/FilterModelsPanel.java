package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;

/**
 * Second page of the Excel export: which descriptions (attribute types) of
 * the objects to put in the workbook. Every type is ticked at first.
 */
public class FilterModelsPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(FilterModelsPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final TypeTableModel tableModel = new TypeTableModel();
    private final JTable table = new JTable(tableModel);
    private boolean loaded = false;
    private Set<Long> selectedModels = Collections.emptySet();
    private Set<String> excludedDescriptionTypes = Collections.emptySet();

    public FilterModelsPanel(PublishWizard wizard) {
        super(new BorderLayout(0, 5));
        this.wizard = wizard;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        add(new JLabel(BUNDLE.getString("FilterModelsPanel.description")), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Called each time the page is shown; loads the description types of the repository the first time.
     */
    public void init() {
        wizard.setTitle(BUNDLE.getString("FilterModelsPanel.title"));
        wizard.setPreviousEnabled(true);
        if (loaded) {
            wizard.setNextEnabled(true);
            return;
        }
        wizard.setNextEnabled(false);
        new SwingWorker<List<MTAttributeTypeHeader>, Void>() {
            @Override
            protected List<MTAttributeTypeHeader> doInBackground() {
                return ExtensionFramework.getStore().getCurrentRepository().findAttributeTypeHeaders();
            }

            @Override
            protected void done() {
                try {
                    tableModel.setTypes(get());
                    loaded = true;
                    wizard.setNextEnabled(true);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not load the description types", ex);
                }
            }
        }.execute();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /**
     * Applies the choices of this page to the chosen models: the start model
     * comes first, and the unticked description types are left out.
     *
     * @param models the models chosen on the previous page
     * @param startModelID the start model chosen there, or -1
     */
    public void calculateFilters(Set<Long> models, long startModelID) {
        Set<Long> ordered = new LinkedHashSet<>();
        if (models.contains(startModelID)) {
            ordered.add(startModelID);
        }
        ordered.addAll(models);
        selectedModels = ordered;
        excludedDescriptionTypes = tableModel.getUnticked();
    }

    /**
     * @return the models to export, in order
     */
    public Set<Long> getSelectedModels() {
        return selectedModels;
    }

    /**
     * @return the UUIDs of the description types to leave out
     */
    public Set<String> getExcludedDescriptionTypes() {
        return excludedDescriptionTypes;
    }

    /**
     * The description types, each with a tick box.
     */
    private static class TypeTableModel extends AbstractTableModel {

        private final List<MTAttributeTypeHeader> types = new ArrayList<>();
        private final List<Boolean> ticked = new ArrayList<>();

        void setTypes(List<MTAttributeTypeHeader> newTypes) {
            types.clear();
            ticked.clear();
            types.addAll(newTypes);
            newTypes.forEach(t -> ticked.add(Boolean.TRUE));
            fireTableDataChanged();
        }

        Set<String> getUnticked() {
            Set<String> result = new HashSet<>();
            for (int i = 0; i < types.size(); i++) {
                if (!ticked.get(i)) {
                    result.add(types.get(i).getUUID());
                }
            }
            return result;
        }

        @Override
        public int getRowCount() {
            return types.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return column == 0 ? ticked.get(row) : types.get(row).getTitle();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                ticked.set(row, Boolean.TRUE.equals(value));
                fireTableCellUpdated(row, column);
            }
        }
    }
}
