package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The light form of a repository: its identity and title. {@link #expand()} gives the repository.
 */
public interface MTRepositoryHeader {

    /** Returns the repository's ID. */
    long getID();

    /** Returns the repository's UUID. */
    String getUUID();

    /** Returns the repository's title. */
    String getTitle();

    /** Returns true when this is the repository that holds the drafts of Lite users. */
    boolean isDraft();

    /** Loads the repository. */
    MTRepository expand();

    /** Returns the headers of the repository's workspaces and snapshots. */
    List<MTWorkspaceHeader> findWorkspaceHeaders();

    /** Returns the headers of the repository's content languages. */
    List<MTLanguageHeader> findLanguageHeaders();
}
