/*
 * Merges a group source and viewer with a user source and viewer into one checklist source and
 * viewer whose IDs and items are plain Objects. Each string ID is wrapped in a Key that records
 * whether it names a user, so equal strings from the two sides stay distinct, and the load methods
 * list all groups before all users. Per-item calls dispatch on the runtime type: an MTUser goes to
 * the user side, and anything else is cast to MTGroup. As a result, loadItemsFromIDs accepts only
 * Key objects, as made by this class.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTUser;

/**
 * Groups and users in one list, groups first, as the single source of a {@link MultiSelector}.
 * Their IDs are kept apart, so a group and a user with the same ID are different items.
 */
public class GroupUserSelector implements UIChecklistDataSource<Object, Object>, UIChecklistItemViewer<Object> {

    /**
     * Record equality covers both fields, so Key(false, "7") and Key(true, "7") differ as map keys
     * and set members.
     */
    private record Key(boolean user, String id) {
    }

    private final UIChecklistDataSource<String, MTGroup> groups;
    private final UIChecklistItemViewer<MTGroup> groupViewer;
    private final UIChecklistDataSource<String, MTUser> users;
    private final UIChecklistItemViewer<MTUser> userViewer;

    public GroupUserSelector(UIChecklistDataSource<String, MTGroup> groups, UIChecklistItemViewer<MTGroup> groupViewer,
            UIChecklistDataSource<String, MTUser> users, UIChecklistItemViewer<MTUser> userViewer) {
        this.groups = groups;
        this.groupViewer = groupViewer;
        this.users = users;
        this.userViewer = userViewer;
    }

    @Override
    public List<Object> loadAllIDs() throws Exception {
        // Groups come first, then users; because this is a list, a duplicate within one source is
        // kept.
        List<Object> result = new ArrayList<>(keys(false, groups.loadAllIDs()));
        result.addAll(keys(true, users.loadAllIDs()));
        return result;
    }

    @Override
    public Set<Object> loadSelectedIDs() throws Exception {
        // The LinkedHashSet keeps groups ahead of users in iteration order, and the tagged keys
        // keep a group and a user with the same string from merging.
        Set<Object> result = new LinkedHashSet<>(keys(false, groups.loadSelectedIDs()));
        result.addAll(keys(true, users.loadSelectedIDs()));
        return result;
    }

    @Override
    public Set<Object> loadFilteredIDs(String pattern) throws Exception {
        Set<Object> result = new LinkedHashSet<>(keys(false, groups.loadFilteredIDs(pattern)));
        result.addAll(keys(true, users.loadFilteredIDs(pattern)));
        return result;
    }

    @Override
    public boolean filter(Object item, String pattern) {
        // Any item that is not an MTUser is cast to MTGroup, so an item of a third type throws
        // ClassCastException.
        return item instanceof MTUser user ? users.filter(user, pattern) : groups.filter((MTGroup) item, pattern);
    }

    @Override
    public List<Object> loadItemsFromIDs(List<Object> ids) throws Exception {
        List<String> groupIDs = new ArrayList<>();
        List<String> userIDs = new ArrayList<>();
        for (Object id : ids) {
            // Each ID must be a Key made by keys or getIDFromItem; any other object throws
            // ClassCastException.
            Key key = (Key) id;
            (key.user() ? userIDs : groupIDs).add(key.id());
        }
        // Loaded items are indexed by their rebuilt Key, so the result can follow the caller's
        // mixed order rather than the groups-then-users order of the two loads.
        Map<Object, Object> loaded = new HashMap<>();
        for (MTGroup group : groups.loadItemsFromIDs(groupIDs)) {
            loaded.put(getIDFromItem(group), group);
        }
        for (MTUser user : users.loadItemsFromIDs(userIDs)) {
            loaded.put(getIDFromItem(user), user);
        }
        List<Object> result = new ArrayList<>();
        // Walks the requested IDs in order, e.g. [user "a", group "b"] gives [userA, groupB]. An
        // ID that neither source returned is skipped, so the result can be shorter than the input,
        // and a repeated ID yields its item twice.
        for (Object id : ids) {
            if (loaded.containsKey(id)) {
                result.add(loaded.get(id));
            }
        }
        return result;
    }

    @Override
    public Object getIDFromItem(Object item) {
        // Only an MTUser gets the user tag; everything else is treated as a group.
        return item instanceof MTUser user
                ? new Key(true, users.getIDFromItem(user))
                : new Key(false, groups.getIDFromItem((MTGroup) item));
    }

    @Override
    public Icon getIcon(Object item) {
        return item instanceof MTUser user ? userViewer.getIcon(user) : groupViewer.getIcon((MTGroup) item);
    }

    @Override
    public String getTitle(Object item) {
        return item instanceof MTUser user ? userViewer.getTitle(user) : groupViewer.getTitle((MTGroup) item);
    }

    @Override
    public String getTooltip(Object item) {
        return item instanceof MTUser user ? userViewer.getTooltip(user) : groupViewer.getTooltip((MTGroup) item);
    }

    @Override
    public String getDescription(Object item) {
        return item instanceof MTUser user ? userViewer.getDescription(user) : groupViewer.getDescription((MTGroup) item);
    }

    @Override
    public boolean isEditable(Object item) {
        return item instanceof MTUser user ? userViewer.isEditable(user) : groupViewer.isEditable((MTGroup) item);
    }

    @Override
    public boolean isRemovable(Object item) {
        return item instanceof MTUser user ? userViewer.isRemovable(user) : groupViewer.isRemovable((MTGroup) item);
    }

    /**
     * Wraps every string ID with the same tag, keeping the collection's iteration order.
     */
    private static List<Key> keys(boolean user, Collection<String> ids) {
        List<Key> result = new ArrayList<>();
        for (String id : ids) {
            result.add(new Key(user, id));
        }
        return result;
    }
}
