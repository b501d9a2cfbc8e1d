/*
 * Combines one checklist data source and one item viewer into a single object that implements both
 * interfaces, so the pair can be passed where one object must do both, such as the one-argument
 * MultiSelector constructor. Every data method forwards to the source and every display method
 * forwards to the viewer, unchanged. It keeps no state beyond the two references, so order, nulls
 * and exceptions are whatever the delegates produce.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * The items of one data source with their viewer, as the single source of a
 * {@link MultiSelector}.
 *
 * @param <K> the ID of an item
 * @param <V> the item
 */
public class GroupSelector<K, V> implements UIChecklistDataSource<K, V>, UIChecklistItemViewer<V> {

    /**
     * Answers for IDs, item loading and search matching; it is never asked how an item looks.
     */
    private final UIChecklistDataSource<K, V> source;
    private final UIChecklistItemViewer<V> viewer;

    public GroupSelector(UIChecklistDataSource<K, V> source, UIChecklistItemViewer<V> viewer) {
        this.source = source;
        this.viewer = viewer;
    }

    /**
     * Exceptions from the source are not caught here, so a failing load reaches the caller
     * unchanged.
     */
    @Override
    public List<K> loadAllIDs() throws Exception {
        return source.loadAllIDs();
    }

    @Override
    public Set<K> loadSelectedIDs() throws Exception {
        return source.loadSelectedIDs();
    }

    @Override
    public Set<K> loadFilteredIDs(String pattern) throws Exception {
        return source.loadFilteredIDs(pattern);
    }

    @Override
    public boolean filter(V item, String pattern) {
        return source.filter(item, pattern);
    }

    @Override
    public List<V> loadItemsFromIDs(List<K> ids) throws Exception {
        return source.loadItemsFromIDs(ids);
    }

    @Override
    public K getIDFromItem(V item) {
        return source.getIDFromItem(item);
    }

    /**
     * From here on every call reaches only the viewer.
     */
    @Override
    public Icon getIcon(V item) {
        return viewer.getIcon(item);
    }

    @Override
    public String getTitle(V item) {
        return viewer.getTitle(item);
    }

    @Override
    public String getTooltip(V item) {
        return viewer.getTooltip(item);
    }

    @Override
    public String getDescription(V item) {
        return viewer.getDescription(item);
    }

    @Override
    public boolean isEditable(V item) {
        return viewer.isEditable(item);
    }

    @Override
    public boolean isRemovable(V item) {
        return viewer.isRemovable(item);
    }
}
