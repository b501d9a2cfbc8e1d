package se.pelrabex.extensions.store;

/**
 * A server group used in a repository to control who may read and write content: content created by a
 * member belongs to the group and gets its permissions.
 */
public interface MTPermissionGroup extends MTGroup {

    /** Returns the group's ID in the repository. */
    long getID();

    /** Returns true when this is the repository's default group, which every user belongs to. */
    boolean isDefaultGroup();

    /** Returns the permissions content of the group gets. */
    MTPermissions getPermissions();

    /** Sets the permissions content of the group gets; takes effect on {@link #save()}. */
    void setPermissions(MTPermissions permissions);

    /** Gives all content of the group the group's permissions. */
    void updateContentPermissions();
}
