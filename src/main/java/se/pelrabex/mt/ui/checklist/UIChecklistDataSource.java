package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

/**
 * Where a checklist gets its items: their IDs, the items themselves, and which are selected.
 *
 * @param <K> the ID of an item
 * @param <V> the item
 */
public interface UIChecklistDataSource<K, V> {

    /** The IDs of all items, in the order they are listed. */
    List<K> loadAllIDs() throws Exception;

    /** The IDs of the items selected when the list is loaded. */
    Set<K> loadSelectedIDs() throws Exception;

    /** The IDs of the items that match a search text. */
    Set<K> loadFilteredIDs(String pattern) throws Exception;

    /** Whether a loaded item matches a search text. */
    boolean filter(V item, String pattern);

    /** The items of the IDs, in the same order. */
    List<V> loadItemsFromIDs(List<K> ids) throws Exception;

    K getIDFromItem(V item);
}
