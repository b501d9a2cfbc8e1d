/*
 * Stand-in for a user of the repository server's user directory. Part of the repository server stand-in
 * (see FolderServer).
 */
package se.pelrabex.store;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.store.MTRepositoryHeader;

/**
 * A user of the server stand-in, kept in the server database. Its privileges in a repository are those
 * the repository's own database gives it (read and written through the local store code); its server
 * privileges are kept in the server database.
 */
final class FolderServerUser extends AbstractUser {

    private final FolderServer server;

    FolderServerUser(FolderServer server, Object[] row) {
        super(row, "srv_user", "srv_user_setting");
        this.server = server;
    }

    @Override
    Db db() {
        return server.db();
    }

    /** The user as the repository's database knows it, or null when it has no access there. */
    private UserImpl in(LocalRepositoryConnection c) {
        for (UserImpl u : UserImpl.findAll(c)) {
            if (u.getUserId().equals(userId) && u.isEnabled()) {
                return u;
            }
        }
        return null;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... privileges) {
        return hasPrivilegesInAnyRepository(privileges);
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges) {
        if (isAdmin()) {
            return true;
        }
        LocalRepositoryConnection c = server.database(repository.getID());
        UserImpl user = c == null ? null : in(c);
        return user != null && user.hasPrivileges(repository, privileges);
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges) {
        if (isAdmin()) {
            return true;
        }
        for (long repositoryId : server.repositoryIds()) {
            LocalRepositoryConnection c = server.database(repositoryId);
            UserImpl user = c == null ? null : in(c);
            if (user != null && user.hasPrivileges(privileges)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... privileges) {
        if (isAdmin()) {
            return true;
        }
        Set<String> held = new LinkedHashSet<>();
        for (Object[] row : server.db().query("SELECT privilege FROM srv_user_privilege WHERE fk_user = ?", id)) {
            held.add((String) row[0]);
        }
        return Arrays.stream(privileges).allMatch(p -> held.contains(p.name()));
    }

    @Override
    public Optional<String> getGlobalID() {
        return Optional.of(userId);
    }

    /** The UUIDs of the server groups the user is a member of. */
    @Override
    public Set<String> getGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (Object[] row : server.db().query("SELECT g.uuid FROM srv_group g JOIN srv_group_member m ON m.fk_group = g.id "
                + "WHERE m.fk_user = ?", id)) {
            groups.add((String) row[0]);
        }
        return groups;
    }

    /** Gives the privilege in the repository's database at once, adding the user to it when needed. */
    @Override
    public void addPrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        LocalRepositoryConnection c = server.requireDatabase(repository.getID());
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        server.syncUser(c, this).addPrivilege(repository, privilege);
    }

    @Override
    public void removePrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        LocalRepositoryConnection c = server.requireDatabase(repository.getID());
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        UserImpl user = in(c);
        if (user != null) {
            user.removePrivilege(repository, privilege);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof se.pelrabex.extensions.store.MTUserHeader other && userId.equals(other.getUserId());
    }

    @Override
    public String toString() {
        return getFullName().isEmpty() ? userId : getFullName();
    }
}
