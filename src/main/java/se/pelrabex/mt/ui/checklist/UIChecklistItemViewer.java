package se.pelrabex.mt.ui.checklist;

import javax.swing.Icon;

/**
 * How a checklist shows an item.
 *
 * @param <V> the item
 */
public interface UIChecklistItemViewer<V> {

    Icon getIcon(V item);

    String getTitle(V item);

    String getTooltip(V item);

    /** A second, lighter line under the title; empty for none. */
    String getDescription(V item);

    /** Whether the item may be edited in the list. */
    boolean isEditable(V item);

    /** Whether the item may be removed from the list. */
    boolean isRemovable(V item);
}
