/*
 * Loads, edits and stores rows of mt_group, which hold both permission groups and access groups,
 * told apart by the kind column. Members are kept in group_member and privileges in
 * group_privilege. A group is built either from a query row or, unsaved with id 0, from the
 * package constructor. save inserts when id is 0 and keeps the generated id, and otherwise updates
 * the row. Permission flags changed through setPermissions reach the group row only on save, and
 * reach existing content only through updateContentPermissions. A default group counts every user
 * as a member and is never removed.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * A group of users of a local repository: a permission group (the group content is created in, with the
 * permissions the content gets) or an access group (whose members get the group's privileges).
 */
final class GroupImpl implements MTPermissionGroup, MTAccessGroup {

    /**
     * The two values stored in the kind column; findAll and findForUser filter on them.
     */
    static final String PERMISSION = "PERMISSION";
    static final String ACCESS = "ACCESS";
    /**
     * The order matters: the row constructor reads id, kind, uuid, title, is_default and then the
     * six permission flags by index 0 to 10.
     */
    private static final String COLUMNS = "id, kind, uuid, title, is_default, owner_read, owner_write, group_read, "
            + "group_write, all_read, all_write";

    private final LocalRepositoryConnection c;
    private final String kind;
    /**
     * Zero means the group has no row yet; save then inserts, and remove sets it back to zero.
     */
    private long id;
    private final String uuid;
    private String title;
    private boolean defaultGroup;
    /**
     * The default permissions hold until a row is loaded or setPermissions is called.
     */
    private MTPermissions permissions = MTPermissions.getDefault();

    /**
     * Creates an unsaved, non-default group with id 0; nothing is written until save.
     */
    GroupImpl(LocalRepositoryConnection c, String kind, String uuid, String title) {
        this.c = c;
        this.kind = kind;
        this.uuid = uuid;
        this.title = title;
    }

    private GroupImpl(LocalRepositoryConnection c, Object[] row) {
        this(c, (String) row[1], (String) row[2], (String) row[3]);
        this.id = Db.id(row[0]);
        this.defaultGroup = Db.bool(row[4]);
        this.permissions = new MTPermissions(Db.bool(row[5]), Db.bool(row[6]), Db.bool(row[7]), Db.bool(row[8]),
                Db.bool(row[9]), Db.bool(row[10]));
    }

    /**
     * Returns groups of one kind in id order, or an empty list when there are none.
     */
    static List<GroupImpl> findAll(LocalRepositoryConnection c, String kind) {
        List<GroupImpl> list = new ArrayList<>();
        for (Object[] row : c.db().query("SELECT " + COLUMNS + " FROM mt_group WHERE kind = ? ORDER BY id", kind)) {
            list.add(new GroupImpl(c, row));
        }
        return list;
    }

    /**
     * A null id and an id with no row both give null.
     */
    static GroupImpl find(LocalRepositoryConnection c, Long id) {
        if (id == null) {
            return null;
        }
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM mt_group WHERE id = ?", id);
        return row == null ? null : new GroupImpl(c, row);
    }

    /** Returns the permission groups the user may create content in: all for an administrator. */
    static List<GroupImpl> findForUser(LocalRepositoryConnection c, UserImpl user) {
        // Administrators get every permission group without a membership check.
        if (user.isAdmin()) {
            return findAll(c, PERMISSION);
        }
        List<GroupImpl> list = new ArrayList<>();
        // Other users get the default permission groups plus those in which they have a
        // group_member row.
        for (Object[] row : c.db().query("SELECT " + COLUMNS + " FROM mt_group WHERE kind = ? AND (is_default = 1 "
                + "OR id IN (SELECT fk_group FROM group_member WHERE fk_user = ?)) ORDER BY id", PERMISSION, user.id())) {
            list.add(new GroupImpl(c, row));
        }
        return list;
    }

    /** Returns true when the user is a member of the group with the given ID. */
    static boolean isMember(LocalRepositoryConnection c, UserImpl user, Long groupId) {
        // A user counts as a member through a group_member row or because the group is a default
        // group. A null group ID is never a membership.
        return groupId != null && (c.db().one("SELECT fk_user FROM group_member WHERE fk_group = ? AND fk_user = ?",
                groupId, user.id()) != null
                || c.db().one("SELECT id FROM mt_group WHERE id = ? AND is_default = 1", groupId) != null);
    }

    /** Adds the user to the group. */
    void addMember(UserImpl user) {
        // The check avoids duplicate rows. Because default groups count everyone as a member,
        // adding a user to a default group inserts nothing.
        if (!isMember(c, user, id)) {
            c.db().update("INSERT INTO group_member (fk_group, fk_user) VALUES (?, ?)", id, user.id());
        }
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDefaultGroup() {
        return defaultGroup;
    }

    @Override
    public MTPermissions getPermissions() {
        return permissions;
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
        // This changes only this object; save stores the flags on the group and
        // updateContentPermissions copies them to content.
        this.permissions = permissions;
    }

    /** Gives all content of the group the group's permissions. */
    @Override
    public void updateContentPermissions() {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        // Content is matched by fk_group and gets the permissions held in memory, even if they
        // have not been saved. With id 0, only rows whose fk_group is 0 are touched.
        for (String table : new String[] {"model", "symbol", "external_doc"}) {
            c.db().update("UPDATE " + table + " SET owner_read = ?, owner_write = ?, group_read = ?, group_write = ?, "
                    + "all_read = ?, all_write = ? WHERE fk_group = ?", permissions.isOwnerRead(), permissions.isOwnerWrite(),
                    permissions.isGroupRead(), permissions.isGroupWrite(), permissions.isAllRead(), permissions.isAllWrite(), id);
        }
    }

    @Override
    public Set<RepositoryPrivilege> getPrivileges() {
        Set<RepositoryPrivilege> set = EnumSet.noneOf(RepositoryPrivilege.class);
        // valueOf throws IllegalArgumentException for a stored name that matches no
        // RepositoryPrivilege constant.
        for (Object[] row : c.db().query("SELECT privilege FROM group_privilege WHERE fk_group = ?", id)) {
            set.add(RepositoryPrivilege.valueOf((String) row[0]));
        }
        return set;
    }

    @Override
    public void addPrivilege(RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        // The privileges are read again so that no duplicate row is inserted.
        if (!getPrivileges().contains(privilege)) {
            c.db().update("INSERT INTO group_privilege (fk_group, privilege) VALUES (?, ?)", id, privilege);
        }
    }

    @Override
    public void removePrivilege(RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        c.db().update("DELETE FROM group_privilege WHERE fk_group = ? AND privilege = ?", id, privilege);
    }

    @Override
    public void save() {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        MTPermissions p = permissions;
        // An insert writes every column. An update writes only the title and permission flags, so
        // kind, uuid and is_default never change after the first save.
        if (id == 0) {
            id = c.db().insert("INSERT INTO mt_group (fk_repository, kind, uuid, title, is_default, owner_read, owner_write, "
                    + "group_read, group_write, all_read, all_write) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", c.repositoryId(),
                    kind, uuid, title, defaultGroup, p.isOwnerRead(), p.isOwnerWrite(), p.isGroupRead(), p.isGroupWrite(),
                    p.isAllRead(), p.isAllWrite());
        } else {
            c.db().update("UPDATE mt_group SET title = ?, owner_read = ?, owner_write = ?, group_read = ?, group_write = ?, "
                    + "all_read = ?, all_write = ? WHERE id = ?", title, p.isOwnerRead(), p.isOwnerWrite(), p.isGroupRead(),
                    p.isGroupWrite(), p.isAllRead(), p.isAllWrite(), id);
        }
    }

    @Override
    public void remove() {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        // An unsaved group or a default group is left as it is, without an error.
        if (id == 0 || defaultGroup) {
            return;
        }
        c.db().update("DELETE FROM group_member WHERE fk_group = ?", id);
        c.db().update("DELETE FROM group_privilege WHERE fk_group = ?", id);
        // The removed group's content moves to the default permission group, or to no group (null)
        // when there is none. This happens for access groups too, because the lookup always asks
        // for a PERMISSION default.
        Object[] def = c.db().one("SELECT id FROM mt_group WHERE is_default = 1 AND kind = ?", PERMISSION);
        for (String table : new String[] {"model", "symbol", "external_doc"}) {
            c.db().update("UPDATE " + table + " SET fk_group = ? WHERE fk_group = ?", def == null ? null : def[0], id);
        }
        c.db().update("DELETE FROM mt_group WHERE id = ?", id);
        // Once the id is reset, a later save inserts a new row with a new id.
        id = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Groups are equal when uuid and kind match, whatever their id or title. hashCode uses
        // uuid alone, which stays consistent because equal groups share a uuid.
        return obj instanceof GroupImpl other && other.uuid.equals(uuid) && other.kind.equals(kind);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
