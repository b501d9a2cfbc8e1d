package se.pelrabex.extensions.store;

import java.util.Set;

/**
 * A server group given access to a repository, with the privileges its members have there.
 */
public interface MTAccessGroup extends MTGroup {

    /** Returns the privileges the group's members have in the repository. */
    Set<MTUserHeader.RepositoryPrivilege> getPrivileges();

    /** Gives the group's members the privilege; takes effect on {@link #save()}. */
    void addPrivilege(MTUserHeader.RepositoryPrivilege privilege);

    /** Takes the privilege from the group's members; takes effect on {@link #save()}. */
    void removePrivilege(MTUserHeader.RepositoryPrivilege privilege);
}
