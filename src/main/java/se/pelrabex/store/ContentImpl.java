/*
 * Holds the state that models and symbols share and moves it between memory and the subclass's
 * table. read fills the fields from a row at a column offset, and write inserts (id 0) or updates
 * the same columns, then rewrites the rows of table() + "_title". Titles load lazily on first use,
 * and write rewrites them only if they were loaded. Permission checks feed editState and lock, and
 * requireLock turns another user's edit lock into an MTRemoteChangeException. A new object gets
 * its uuid, dates, owner and group from init; a stored one gets them from read.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevision;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * What models and symbols share: the table row with owner, group, permissions and revision, and the titles
 * in each language.
 */
abstract class ContentImpl {

    /** The columns read by {@link #read(Object[], int)}, in order. */
    static final String COLUMNS = "id, uuid, fk_workspace, fk_group, type_id, prefix, reference_id, revision, revision_locked, "
            + "created, last_modified, fk_created_by, fk_modified_by, fk_locked_by, owner_read, owner_write, group_read, "
            + "group_write, all_read, all_write";
    /**
     * Matches the 20 names in COLUMNS; read takes offsets 0 to 19 from where these columns start.
     */
    static final int COLUMN_COUNT = 20;

    final LocalRepositoryConnection c;
    /**
     * 0 until write inserts the row; write, lock, releaseLock and the permission checks all branch
     * on it.
     */
    long id;
    String uuid;
    long workspaceId;
    /**
     * Null when the object belongs to no permission group.
     */
    Long groupId;
    String typeId;
    String prefix;
    String referenceId;
    int revision = 1;
    boolean revisionLocked;
    Date created;
    Date lastModified;
    Long createdBy;
    Long modifiedBy;
    /**
     * User holding the edit lock, or null when nobody holds it.
     */
    Long lockedBy;
    MTPermissions permissions = MTPermissions.getDefault();
    /**
     * Null until titles() loads it; write skips the title rows while it is null.
     */
    Map<Long, String> titles;
    /**
     * Language ids whose title is marked as translated; filled together with titles.
     */
    Set<Long> translated = new HashSet<>();

    ContentImpl(LocalRepositoryConnection c) {
        this.c = c;
    }

    /** Sets up a new, unsaved object in the given workspace, owned by the current user. */
    void init(long workspace, String newUuid, String type) {
        workspaceId = workspace;
        uuid = newUuid;
        typeId = type;
        created = new Date();
        lastModified = created;
        // Without a current user there is no creator, and so no owner-based permission later.
        createdBy = c.user() == null ? null : c.user().id();
        modifiedBy = createdBy;
        // The group and its permissions come from the current permission group; without one, the
        // object keeps MTPermissions.getDefault() and no group.
        GroupImpl group = (GroupImpl) c.store().getCurrentPermissionGroup();
        if (group != null) {
            groupId = group.getID();
            permissions = group.getPermissions();
        }
        // An empty, loaded map stops titles() from querying with id 0 and makes write store the
        // titles set before the first save.
        titles = new LinkedHashMap<>();
    }

    void read(Object[] r, int o) {
        // o is where the shared columns start in r, so a subclass can select its own columns
        // before them and pass their count.
        id = Db.id(r[o]);
        uuid = (String) r[o + 1];
        workspaceId = Db.id(r[o + 2]);
        groupId = Db.idOrNull(r[o + 3]);
        typeId = (String) r[o + 4];
        prefix = (String) r[o + 5];
        referenceId = (String) r[o + 6];
        revision = Db.integer(r[o + 7]);
        revisionLocked = Db.bool(r[o + 8]);
        created = (Date) r[o + 9];
        lastModified = (Date) r[o + 10];
        createdBy = Db.idOrNull(r[o + 11]);
        modifiedBy = Db.idOrNull(r[o + 12]);
        lockedBy = Db.idOrNull(r[o + 13]);
        // Booleans in COLUMNS order: owner read and write, group read and write, all read and
        // write.
        permissions = new MTPermissions(Db.bool(r[o + 14]), Db.bool(r[o + 15]), Db.bool(r[o + 16]), Db.bool(r[o + 17]),
                Db.bool(r[o + 18]), Db.bool(r[o + 19]));
    }

    abstract String table();

    /** Inserts or updates the common columns and the titles. */
    void write() {
        lastModified = new Date();
        // Without a current user the previous modifier is kept.
        modifiedBy = c.user() == null ? modifiedBy : Long.valueOf(c.user().id());
        MTPermissions p = permissions;
        Object[] values = {uuid, workspaceId, groupId, typeId, prefix, referenceId, revision, revisionLocked, created,
            lastModified, createdBy, modifiedBy, lockedBy, p.isOwnerRead(), p.isOwnerWrite(), p.isGroupRead(),
            p.isGroupWrite(), p.isAllRead(), p.isAllWrite()};
        // Drops the leading "id, ", leaving the 19 columns that match values, from "uuid" to
        // "all_write".
        String cols = COLUMNS.substring(COLUMNS.indexOf(',') + 2);
        if (id == 0) {
            Object[] args = new Object[values.length + 1];
            args[0] = c.repositoryId();
            System.arraycopy(values, 0, args, 1, values.length);
            // fk_repository plus 19 columns makes 20 placeholders: "?" followed by 19 times ", ?",
            // matching the 20 entries of args.
            id = c.db().insert("INSERT INTO " + table() + " (fk_repository, " + cols + ") VALUES (?" + ", ?".repeat(values.length)
                    + ")", args);
        } else {
            Object[] args = new Object[values.length + 1];
            System.arraycopy(values, 0, args, 0, values.length);
            args[values.length] = id;
            // Turns "uuid, fk_workspace, ..." into "uuid = ?, fk_workspace = ?, ..." and appends "
            // = ?" for the last column; the id, placed last in args, fills the WHERE.
            c.db().update("UPDATE " + table() + " SET " + cols.replace(",", " = ?,") + " = ? WHERE id = ?", args);
        }
        // Titles never loaded cannot have changed, so their rows are left alone.
        if (titles != null) {
            String titleTable = table() + "_title";
            String fk = "fk_" + table();
            // Deleting all title rows before inserting the map makes removed languages disappear
            // too.
            c.db().update("DELETE FROM " + titleTable + " WHERE " + fk + " = ?", id);
            for (Map.Entry<Long, String> e : titles.entrySet()) {
                c.db().update("INSERT INTO " + titleTable + " (" + fk + ", fk_language, title, translated) VALUES (?, ?, ?, ?)",
                        id, e.getKey(), e.getValue(), translated.contains(e.getKey()));
            }
        }
    }

    /**
     * Synchronized so two threads cannot both load and overwrite the map.
     */
    synchronized Map<Long, String> titles() {
        if (titles == null) {
            titles = new LinkedHashMap<>();
            // The title table and its foreign key are named after table(), for example
            // symbol_title with fk_symbol.
            for (Object[] row : c.db().query("SELECT fk_language, title, translated FROM " + table() + "_title WHERE fk_"
                    + table() + " = ?", id)) {
                titles.put(Db.id(row[0]), (String) row[1]);
                if (Db.bool(row[2])) {
                    translated.add(Db.id(row[0]));
                }
            }
        }
        return titles;
    }

    /** Returns the title in the given language, else in the default language, else any. */
    String title(MTLanguage language) {
        Map<Long, String> t = titles();
        if (language != null && t.get(language.getID()) != null) {
            return t.get(language.getID());
        }
        MTLanguage current = c.store().getCurrentLanguage();
        // Falls back to the store's current language before taking whatever title exists.
        if (current != null && t.get(current.getID()) != null) {
            return t.get(current.getID());
        }
        // First non-null title in load order, or "" when there are none.
        return t.values().stream().filter(s -> s != null).findFirst().orElse("");
    }

    public void setTitle(MTLanguage language, String title) {
        titles().put(language.getID(), title);
        // A title set here is no longer marked as translated.
        translated.remove(language.getID());
    }

    /** Returns the own title in the given language (the current one when null), or an empty string. */
    String rawTitle(MTLanguage language) {
        MTLanguage l = language != null ? language : c.store().getCurrentLanguage();
        String t = l == null ? null : titles().get(l.getID());
        return t == null ? "" : t;
    }

    /** Returns true when the title in the current language is marked as translated. */
    boolean translated() {
        MTLanguage l = c.store().getCurrentLanguage();
        // Loads the titles first, because the translated set is only filled by that load.
        titles();
        return l != null && translated.contains(l.getID());
    }

    public boolean canUserRead() {
        return allows(true);
    }

    public boolean canUserWrite() {
        return allows(false);
    }

    private boolean allows(boolean read) {
        UserImpl user = c.user();
        // No current user, an admin, or an unsaved object: always allowed.
        if (user == null || user.isAdmin() || id == 0) {
            return true;
        }
        MTPermissions p = permissions;
        // A denied owner check does not deny; it falls through to the group and then the all
        // flags.
        if (createdBy != null && createdBy == user.id() && (read ? p.isOwnerRead() : p.isOwnerWrite())) {
            return true;
        }
        if (GroupImpl.isMember(c, user, groupId) && (read ? p.isGroupRead() : p.isGroupWrite())) {
            return true;
        }
        // Example: a user who is neither owner nor group member, with isAllRead true and
        // isAllWrite false, may read but not write.
        return read ? p.isAllRead() : p.isAllWrite();
    }

    MTEditState editState() {
        boolean write = canUserWrite();
        // Values are captured now, so the returned state does not follow later changes.
        boolean locked = revisionLocked;
        WorkspaceImpl ws = WorkspaceImpl.find(c, workspaceId);
        // A workspace that cannot be found does not block editing; a locked one does.
        boolean editable = write && !locked && !lockedByOther() && (ws == null || !ws.isLocked());
        return new MTEditState() {
            @Override
            public boolean hasWritePermission() {
                return write;
            }

            @Override
            public boolean isRevisionLocked() {
                return locked;
            }

            @Override
            public boolean isEditable() {
                return editable;
            }
        };
    }

    MTGroupHeader group() {
        return GroupImpl.find(c, groupId);
    }

    MTUserHeader user(Long userId) {
        return userId == null ? null : UserImpl.find(c, userId);
    }

    /** Takes the edit lock for the current user; refused when the user may not write or another user holds it. */
    public void lock() {
        // Write permission is checked first, then another user's lock, so a lock already held by
        // the current user is simply taken again.
        Access.requireWrite(canUserWrite(), uuid);
        requireLock();
        UserImpl user = c.user();
        lockedBy = user == null ? null : user.id();
        // An unsaved object keeps the lock in memory; write later stores it with fk_locked_by.
        if (id != 0) {
            c.db().update("UPDATE " + table() + " SET fk_locked_by = ? WHERE id = ?", lockedBy, id);
        }
    }

    private boolean lockedByOther() {
        UserImpl user = c.user();
        // A lock held by nobody, or any lock when there is no current user, counts as not held by
        // another.
        return lockedBy != null && user != null && lockedBy != user.id();
    }

    /** Refuses a change with an {@link MTRemoteChangeException} while another user holds the edit lock. */
    void requireLock() {
        if (lockedByOther()) {
            // The holder's name is empty when that user row cannot be found.
            UserImpl holder = UserImpl.find(c, lockedBy);
            throw Access.<RuntimeException>sneaky(new MTRemoteChangeException(1, lockedBy,
                    holder == null ? "" : holder.getFullName(), getTitle(), id, this instanceof ModelImpl));
        }
    }

    public void releaseLock() {
        // Clears the lock whoever holds it; nothing here checks the caller.
        lockedBy = null;
        if (id != 0) {
            c.db().update("UPDATE " + table() + " SET fk_locked_by = NULL WHERE id = ?", id);
        }
    }

    MTRevision revision() {
        // A snapshot: the returned revision keeps this number even if the object's revision
        // changes later.
        int r = revision;
        return new MTRevision() {
            @Override
            public int getRevision() {
                return r;
            }

            @Override
            public boolean isFirst() {
                // A revision of 1 or lower counts as the first.
                return r <= 1;
            }
        };
    }

    List<MTRevisionLogEntry> revisionLog() {
        // A new list, so callers may change it.
        return new ArrayList<>(RevisionLogEntryImpl.find(c, uuid, workspaceId));
    }

    /** Writes an entry to the revision log. */
    void log(MTRevisionLogEntry.LogEventType type, String message, String workflowState) {
        // Records the object's current revision, the time now and the current user (null without
        // one); Db binds the event type by its enum name.
        c.db().insert("INSERT INTO revision_log (object_uuid, fk_workspace, event_type, revision, ts, fk_user, message, "
                + "workflow_state) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", uuid, workspaceId, type, revision, new Date(),
                c.user() == null ? null : c.user().id(), message, workflowState);
    }

    // The accessors that models and symbols share

    public long getID() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTitle() {
        return title(null);
    }

    public String getTitle(MTLanguage language) {
        return title(language);
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getOwnerName() {
        MTUserHeader owner = user(createdBy);
        return owner == null ? null : owner.getUserId();
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    public String getTypeID() {
        return typeId;
    }

    public String getPrefix() {
        return prefix;
    }

    public MTRevision getRevision() {
        return revision();
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        return revisionLog();
    }

    public MTEditState getEditState() {
        return editState();
    }

    public MTGroupHeader getGroup() {
        return group();
    }

    public MTUserHeader getCreatedBy() {
        return user(createdBy);
    }

    public MTUserHeader getLastModifiedBy() {
        return user(modifiedBy);
    }

    @Override
    public int hashCode() {
        // Hashes by uuid, which init or read must set first.
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
