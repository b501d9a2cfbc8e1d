package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A stored object that keeps a revision history: it has revisions, a log of what happened to them,
 * and can be given a new revision.
 */
public interface MTHistoryEnabled {

    /** Returns the object's ID in its repository. */
    long getID();

    /** Returns the object's UUID, the same in every repository it is exported to. */
    String getUUID();

    /** Returns the object's current revision. */
    MTRevision getRevision();

    /** Returns the log of the object's revisions: creations, locks and changes, with their messages. */
    List<MTRevisionLogEntry> getRevisionLog();

    /** Prepares the creation of a new revision of the object; the returned operation performs it. */
    MTRevisionOperation createRevision();
}
