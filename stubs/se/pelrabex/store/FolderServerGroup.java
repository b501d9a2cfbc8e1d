/*
 * Stand-in for a group of the repository server's user directory. Part of the repository server stand-in
 * (see FolderServer).
 */
package se.pelrabex.store;

import java.util.EnumSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * A server group. The users editor treats a server group as the access group or the permission group it
 * becomes in a repository, and compares it with those by UUID; in the server itself it has no privileges
 * and no permissions of its own.
 */
final class FolderServerGroup implements MTAccessGroup, MTPermissionGroup {

    private final FolderServer server;
    private final long id;
    private final String uuid;
    private final String title;

    FolderServerGroup(FolderServer server, Object[] row) {
        this.server = server;
        this.id = Db.id(row[0]);
        this.uuid = (String) row[1];
        this.title = (String) row[2];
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
        return false;
    }

    @Override
    public MTPermissions getPermissions() {
        return MTPermissions.getDefault();
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
        // a server group has no content; the permissions belong to its permission group in a repository
    }

    @Override
    public void updateContentPermissions() {
        // a server group has no content of its own
    }

    @Override
    public Set<RepositoryPrivilege> getPrivileges() {
        return EnumSet.noneOf(RepositoryPrivilege.class);
    }

    @Override
    public void addPrivilege(RepositoryPrivilege privilege) {
        throw new UnsupportedOperationException("A server group gets privileges as an access group of a repository");
    }

    @Override
    public void removePrivilege(RepositoryPrivilege privilege) {
        throw new UnsupportedOperationException("A server group gets privileges as an access group of a repository");
    }

    @Override
    public void save() {
        server.db().update("UPDATE srv_group SET title = ? WHERE id = ?", title, id);
    }

    @Override
    public void remove() {
        server.db().update("DELETE FROM srv_group_member WHERE fk_group = ?", id);
        server.db().update("DELETE FROM srv_group WHERE id = ?", id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTGroupHeader other && uuid.equals(other.getUUID());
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
