package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * An entry of the revision log of a model or a symbol.
 */
public interface MTRevisionLogEntry {

    /**
     * The kind of event an entry records.
     */
    enum LogEventType {
        /** A new revision was created. */
        NEW_REVISION,
        /** The revision was locked, for review, approval or as approved. */
        REVISION_LOCKED,
        /** The revision was changed. */
        CHANGES_IN_REVISION
    }

    /** Returns the kind of event this entry records. */
    LogEventType getEventType();

    /** Returns true when the entry records the creation of a new revision. */
    boolean isNewRevision();

    /** Returns when the event happened. */
    Date getTimestamp();

    /** Returns the user who caused the event. */
    MTUser getUser();

    /** Returns the message the user gave with the event, or null. */
    String getMessage();

    /** Returns the entry whose event caused this one (its message applies), or null. */
    MTRevisionLogEntry getTrigger();

    /** Returns the name of the workflow state ({@link WorkflowState#name()}) the object was moved to, or null. */
    String getWorkflowState();
}
