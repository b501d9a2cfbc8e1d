package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * Listens on the opening and closing of repositories and workspaces in the store.
 */
public interface MTRepositoryStateListener extends EventListener {

    /** Called after a repository has been opened with the given workspace. */
    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    /** Called after another workspace of the open repository has been opened. */
    default void workspaceOpened(MTWorkspaceHeader workspace) {
    }

    /** Called before the repository and its workspace are closed. */
    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
