/*
 * Backs the layer sidebar's two-column table: column 0 holds each layer's TriBoolean visibility
 * and column 1 holds the layer type itself. Visibility lists are kept per ModelType in one map,
 * and the table shows the list of the current context type. A context is registered with
 * initContext, later synced with contextChanged, and switched with setContext; contextChanged
 * throws for a type that has no list in the map. The lists are kept sorted by descending z-order.
 * The model listens to store language events until clear detaches it.
 */
package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.type.ModelType;

class LayerModel extends AbstractTableModel implements MTLanguageListener {
   
   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    private MTStore store;
    
    /**
     * There is one visibility list per model type. A list may be empty when setContext registered
     * the type without any layers.
     */
    private Map<ModelType, List<Visibility>> visibilityMap = new HashMap<>();
    /**
     * This is the type whose list the rows show. While it is null, the table has no rows and
     * layerTypeAtRow and rowForLayerType return null or -1.
     */
    private ModelType currentContextType;
    
    /**
     * Pairs a layer type with its state. Both TRUE and TRULSE count as visible in getVisibleTypes.
     */
    private class Visibility {
        private MTLayerType type;
        private TriBoolean visible;
        
        public Visibility(MTLayerType type, TriBoolean visible) {
            this.type = type;
            this.visible = visible;
        }
    }
    
    private class LayerComparator implements Comparator<Visibility> {
        
        @Override
        public int compare(Visibility o1, Visibility o2) {
            int z1 = o1.type.getZOrder();
            int z2 = o2.type.getZOrder();
            
            // Higher z-order sorts first, so the topmost layer is row 0. For z-orders 5 and 2,
            // compare returns -1 and the 5 comes first.
            return (z1 == z2) ? 0 : (z2 < z1 ? -1 : 1);
        }
    }
    
    /**
     * Registers on the shared store as a language listener; clear unregisters it.
     */
    public LayerModel() {
        super();
        store = ExtensionFramework.getStore();
        store.addLanguageListener(this);
    }
    
    public void setVisibility(MTLayerType type, boolean visible) {
        // An unknown model type is ignored without firing a change.
        List<Visibility> visibilities = visibilityMap.get(type.getModelType());
        if (visibilities == null) {
            return;
        }
        for (Visibility v : visibilities) {
            if (v.type.equals(type)) {
                // A TRULSE entry stays TRULSE when asked to be visible and becomes FALSE only when
                // hidden. So true on TRULSE leaves TRULSE, false gives FALSE, and true on FALSE
                // gives TRUE.
                if (v.visible != TriBoolean.TRULSE || !visible) {
                    v.visible = visible ? TriBoolean.TRUE : TriBoolean.FALSE;
                }
                break;
            }
        }
        // This fires even when no entry matched the type.
        fireTableDataChanged();
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // Every row is redrawn on a language switch; additions, edits and removals of languages
        // cause no redraw.
        fireTableDataChanged();
    }

    @Override
    public void languageAdded(MTLanguage language) {
    }

    @Override
    public void languageEdited(MTLanguage language) {
    }

    @Override
    public void languageRemoved(MTLanguage language) {
    }
    
    /**
     * Merges a fresh layer list into a known context. Existing entries keep their visibility while
     * their type object is replaced, new layers arrive visible, and layers absent from layerTypes
     * are dropped.
     */
    public void contextChanged(ModelType type, List<MTLayerType> layerTypes) {
        List<Visibility> visible = visibilityMap.get(type);
        int index;
        if (visible == null) {
            throw new IllegalArgumentException("This context has not been initialized");
        }
        
        for (MTLayerType layerType : layerTypes) {
            index = -1;
            int i = 0;
            for (Visibility v : visible) {
                // Any two layers with negative z-order are treated as one slot. An incoming
                // negative-z layer takes over the first existing negative-z entry even when the
                // types differ, and keeps that entry's visibility.
                if (v.type.getZOrder() < 0 && layerType.getZOrder() < 0) {
                    index = i;
                    break;
                }
                if (v.type.equals(layerType)) {
                    index = i;
                    break;
                }
                i++;
            }
            // A layer with no matching entry is added as visible.
            if (index == -1) {
                visible.add(new Visibility(layerType, TriBoolean.TRUE));
            } else {
                visible.get(index).type = layerType;
            }
        }
        // Entries are collected first and removed afterward, because removing from the list while
        // iterating it would throw ConcurrentModificationException.
        List<Visibility> toRemove = new ArrayList<>();
        for (Visibility v : visible) {
            MTLayerType testIfRemoved = v.type;
            if (!layerTypes.contains(testIfRemoved)) {
                toRemove.add(v);
            }
        }
        visible.removeAll(toRemove);
        
        Collections.sort(visible, new LayerComparator());
        
        // Only the shown context fires a change; other contexts are updated silently.
        if (currentContextType != null && currentContextType.equals(type)) {
            fireTableDataChanged();
        }
    }
    
    /**
     * For a type seen for the first time, creates a list with every layer visible and returns
     * false. A type that already has a non-empty list keeps it untouched and returns true. An
     * empty list left by setContext counts as unknown and is rebuilt.
     */
    public boolean initContext(ModelType type, List<MTLayerType> layerTypes) {
        List<Visibility> visible = visibilityMap.get(type);
        boolean wasKnown;
        if (visible != null && !visible.isEmpty()) {
            wasKnown = true;
        } else {
            visible = new ArrayList<>();
            for (MTLayerType layerType : layerTypes) {
                visible.add(new Visibility(layerType, TriBoolean.TRUE));
            }
            wasKnown = false;
        }
        
        visibilityMap.put(type, visible);
        
        // The first initialized context becomes current only when none is set; otherwise the shown
        // context stays.
        if (currentContextType == null) {
            currentContextType = type;
        }
        Collections.sort(visible, new LayerComparator());

        // Only a newly built list fires a change; a known list is just re-sorted.
        if (!wasKnown) {
            fireTableDataChanged();
        }
        return wasKnown;
    }
    
    public void setContext(ModelType type) {
        // An empty list is registered so row lookups find a list. A later initContext fills it,
        // because an empty list counts as unknown. A null type is allowed and simply shows zero
        // rows.
        if (type != null && visibilityMap.get(type) == null) {
            visibilityMap.put(type, new ArrayList<Visibility>());
        }
        currentContextType = type;
        fireTableDataChanged();
    }
    
    /**
     * This drops every context and detaches from the store, so afterwards the model receives no
     * language events.
     */
    public void clear() {
        visibilityMap.clear();
        store.removeLanguageListener(this);
    }
    
    /**
     * No change is fired. If the removed type is current, getRowCount returns 0 until a list is
     * registered for it again.
     */
    public void clearType(ModelType modelType) {
        visibilityMap.remove(modelType);
    }
    
    /**
     * Returns null for an unknown type. Otherwise returns the layers whose visibility is TRUE or
     * TRULSE, in row order.
     */
    public List<MTLayerType> getVisibleTypes(ModelType modelType) {
       List<Visibility> known = visibilityMap.get(modelType);
        
        if (known == null) {
            return null;
        }
        
        List<MTLayerType> visible = new ArrayList<>();
        for (Visibility v : known) {
            if (v.visible == TriBoolean.TRUE || v.visible == TriBoolean.TRULSE) {
                visible.add(v.type);
            }
        }
        return visible;
    }
    
    public MTLayerType layerTypeAtRow(int row) {
        if (currentContextType == null) {
            return null;
        }
        // Valid rows run from 0 to size minus 1, and anything else throws; for example, row 3 of a
        // three-row list throws.
        int max = visibilityMap.get(currentContextType).size();
        if (row >= 0 && row < max) {
            return visibilityMap.get(currentContextType).get(row).type;
        }
        
        throw new ArrayIndexOutOfBoundsException(row + " not within [0, " + max + ")");
    }
    
    /**
     * Returns -1 when no context is current or the layer is not in the current list.
     */
    public int rowForLayerType(MTLayerType layerType) {
        if (currentContextType == null) {
            return -1;
        }
        int i = 0;
        for (Visibility vis : visibilityMap.get(currentContextType)) {
            if (vis.type.equals(layerType)) {
                return i;
            }
            i++;
        }
        return -1;
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        // The visibility column is always editable. The layer column is editable on every row but
        // the last, for example rows 0 and 1 of three.
        return column == 0 || row < getRowCount() - 1;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return TriBoolean.class;
        } else {
            return String.class;
        }
    }
    
    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            // The visibility column has no header text.
            return "";
        } else {
            return langBundle.getString("[Layer]");
        }
    }

    @Override
    public void setValueAt(final Object aValue, int rowIndex, int columnIndex) {
        if (currentContextType == null) {
            return;
        }
        if (columnIndex == 0) {
            List<Visibility> visibility = visibilityMap.get(currentContextType);
            // The editor's TriBoolean is stored directly, so aValue must be a TriBoolean or the
            // cast throws.
            visibility.get(rowIndex).visible = (TriBoolean)aValue;
            fireTableCellUpdated(rowIndex, columnIndex);
        } else if (columnIndex == 1) {
            // getValueAt returns the layer type for column 1, so the rename edits that object.
            final MTLayerType type = (MTLayerType)getValueAt(rowIndex, columnIndex);
            // The title change and save run off the event thread. done runs on the event thread
            // and rethrows any failure from doInBackground as a RuntimeException.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    type.setTitle((String)aValue);
                    type.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (ExecutionException | InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };
            
            worker.execute();
        }
    }

    @Override
    public int getRowCount() {
        if (currentContextType == null) {
            return 0;
        }
        List<Visibility> visibility = visibilityMap.get(currentContextType);
        if (visibility == null) {
            return 0;
        } else {
            return visibilityMap.get(currentContextType).size();
        }
    }
    
    private boolean lockModel() {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (currentContextType == null) {
            throw new IllegalArgumentException("No current context type set");
        }

        List<Visibility> visibility = visibilityMap.get(currentContextType);
        if (columnIndex == 0) {
            return visibility.get(rowIndex).visible;
        } else {
            // Rows past the end of the list read as the background label.
            if (rowIndex < visibility.size()) {
                return visibility.get(rowIndex).type;
            } else {
                return langBundle.getString("[Background]");
            }
        }
    }

    /**
     * Moves the entry at from to position to, shifting the entries between them. Returns the layer
     * types now in the span between both rows, inclusive. For example, moving 1 to 3 in A,B,C,D
     * gives A,C,D,B and returns C,D,B.
     */
    public List<MTLayerType> moveRow(int from, int to) {
        List<Visibility> visibility = visibilityMap.get(currentContextType);
        Visibility moved = visibility.remove(from);
        visibility.add(to, moved);
        List<MTLayerType> updated = new ArrayList<>();
        int start = Math.min(to, from);
        int end = Math.max(to, from);
        for(int i=start; i <= end; i++) {
            updated.add(visibility.get(i).type);
        }
        fireTableRowsUpdated(start, end);
        return updated;
    }
    
}
