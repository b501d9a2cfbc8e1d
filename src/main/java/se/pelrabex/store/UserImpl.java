/*
 * Represents users stored in mt_user and answers privilege questions by querying the privilege and
 * group tables afresh on every call. The admin flag overrides every check, both for repository
 * privileges and for server privileges. findOrCreate registers an unknown user name as an enabled,
 * non-admin user and enrols it in the default permission groups. Granting or revoking a privilege
 * first passes Access.require for MANAGE_USERS.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.store.MTRepositoryHeader;

/**
 * A user of a local repository. The user who creates a repository is its administrator; other users get
 * the privileges given to them or to their access groups.
 */
final class UserImpl extends AbstractUser {

    /**
     * Every SELECT here uses this list, so each row handed to the constructor has the same column
     * order.
     */
    private static final String COLUMNS = "id, user_id, first_name, last_name, admin, enabled";

    private final LocalRepositoryConnection c;

    private UserImpl(LocalRepositoryConnection c, Object[] row) {
        super(row, "mt_user", "user_setting");
        this.c = c;
    }

    @Override
    Db db() {
        return c.db();
    }

    /** Returns the user with the given user name, added as a user without privileges when new. */
    static UserImpl findOrCreate(LocalRepositoryConnection c, String userName) {
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE user_id = ?", userName);
        if (row == null) {
            // The user name fills both user_id and first_name, and last_name is empty.
            c.db().insert("INSERT INTO mt_user (user_id, first_name, last_name, admin, enabled) VALUES (?, ?, '', 0, 1)",
                    userName, userName);
            // The row is read back so it has the generated id and the stored defaults; the
            // insert's return value is not used.
            row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE user_id = ?", userName);
            // Adds one membership for each default group of kind PERMISSION, and none if there is
            // no such group. This runs only for newly created users.
            c.db().update("INSERT INTO group_member (fk_group, fk_user) SELECT id, ? FROM mt_group WHERE is_default = 1 "
                    + "AND kind = ?", Db.id(row[0]), GroupImpl.PERMISSION);
        }
        return new UserImpl(c, row);
    }

    static UserImpl find(LocalRepositoryConnection c, long id) {
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE id = ?", id);
        return row == null ? null : new UserImpl(c, row);
    }

    static List<UserImpl> findAll(LocalRepositoryConnection c) {
        List<UserImpl> users = new ArrayList<>();
        for (Object[] row : c.db().query("SELECT " + COLUMNS + " FROM mt_user ORDER BY id")) {
            users.add(new UserImpl(c, row));
        }
        return users;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... privileges) {
        return hasPrivileges(c.repositoryId(), privileges);
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges) {
        return hasPrivileges(repository.getID(), privileges);
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges) {
        // Only the connection's own repository is checked.
        return hasPrivileges(c.repositoryId(), privileges);
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... privileges) {
        // Only the admin flag is consulted; the requested privileges are not examined.
        return isAdmin();
    }

    private boolean hasPrivileges(long repositoryId, RepositoryPrivilege... privileges) {
        if (isAdmin()) {
            return true;
        }
        // Collects the union of direct grants for this repository and grants from every group the
        // user belongs to. The group query has no repository condition, so group privileges count
        // whatever repositoryId is. For example, READ held directly plus WRITE held through a
        // group satisfies a request for both.
        Set<String> held = new LinkedHashSet<>();
        for (Object[] row : c.db().query("SELECT privilege FROM user_privilege WHERE fk_user = ? AND fk_repository = ?",
                id, repositoryId)) {
            held.add((String) row[0]);
        }
        for (Object[] row : c.db().query("SELECT p.privilege FROM group_privilege p JOIN group_member m "
                + "ON m.fk_group = p.fk_group WHERE m.fk_user = ?", id)) {
            held.add((String) row[0]);
        }
        // Matches on enum names. With no privileges requested, allMatch is true, so any user
        // passes.
        return Arrays.stream(privileges).allMatch(p -> held.contains(p.name()));
    }

    @Override
    public Optional<String> getGlobalID() {
        return Optional.empty();
    }

    @Override
    public Set<String> getGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (Object[] row : c.db().query("SELECT g.title FROM mt_group g JOIN group_member m ON m.fk_group = g.id "
                + "WHERE m.fk_user = ?", id)) {
            groups.add((String) row[0]);
        }
        return groups;
    }

    @Override
    public void addPrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        // Checks for an existing row first, so granting the same privilege twice leaves one row.
        if (c.db().one("SELECT fk_user FROM user_privilege WHERE fk_user = ? AND fk_repository = ? AND privilege = ?",
                id, repository.getID(), privilege) == null) {
            c.db().update("INSERT INTO user_privilege (fk_user, fk_repository, privilege) VALUES (?, ?, ?)",
                    id, repository.getID(), privilege);
        }
    }

    @Override
    public void removePrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        // Deleting a privilege that is not held changes nothing.
        c.db().update("DELETE FROM user_privilege WHERE fk_user = ? AND fk_repository = ? AND privilege = ?",
                id, repository.getID(), privilege);
    }

    @Override
    public boolean equals(Object obj) {
        // Two users are equal when their login user IDs match, whatever their row IDs or
        // connections.
        return obj instanceof UserImpl other && other.userId.equals(userId);
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
