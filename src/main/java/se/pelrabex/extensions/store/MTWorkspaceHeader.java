package se.pelrabex.extensions.store;

/**
 * The light form of a workspace (or snapshot) of a repository.
 */
public interface MTWorkspaceHeader {

    /** Returns the workspace's ID. */
    long getID();

    /** Returns the workspace's title. */
    String getTitle();

    /** Returns true when the workspace is active, so users can open it. */
    boolean isActive();

    /** Returns true when the workspace is locked (a snapshot), so its content cannot be changed. */
    boolean isLocked();
}
