/*
 * Reads the revision log rows of one object in one workspace and wraps each row as an immutable
 * entry. find runs the query and hands each row array to the private constructor, which picks the
 * values by position. getUser and getTrigger run a new lookup on every call, using the stored IDs.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTUser;

/**
 * An entry of the revision log of a model or symbol in a local repository.
 */
final class RevisionLogEntryImpl implements MTRevisionLogEntry {

    private final LocalRepositoryConnection c;
    private final LogEventType type;
    private final Date timestamp;
    private final Long userId;
    private final String message;
    private final String workflowState;
    private final Long triggerId;

    /**
     * The row must follow the column order of the SELECTs in find and getTrigger. Index 0, the id,
     * is not kept, and valueOf throws for an event type name the enum lacks.
     */
    private RevisionLogEntryImpl(LocalRepositoryConnection c, Object[] r) {
        this.c = c;
        this.type = LogEventType.valueOf((String) r[1]);
        this.timestamp = (Date) r[2];
        this.userId = Db.idOrNull(r[3]);
        this.message = (String) r[4];
        this.workflowState = (String) r[5];
        this.triggerId = Db.idOrNull(r[6]);
    }

    /**
     * Entries come back in ascending id order; an object with no log rows gives an empty list.
     */
    static List<RevisionLogEntryImpl> find(LocalRepositoryConnection c, String uuid, long workspaceId) {
        List<RevisionLogEntryImpl> list = new ArrayList<>();
        for (Object[] r : c.db().query("SELECT id, event_type, ts, fk_user, message, workflow_state, fk_trigger FROM revision_log "
                + "WHERE object_uuid = ? AND fk_workspace = ? ORDER BY id", uuid, workspaceId)) {
            list.add(new RevisionLogEntryImpl(c, r));
        }
        return list;
    }

    @Override
    public LogEventType getEventType() {
        return type;
    }

    @Override
    public boolean isNewRevision() {
        return type == LogEventType.NEW_REVISION;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public MTUser getUser() {
        return userId == null ? null : UserImpl.find(c, userId);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public MTRevisionLogEntry getTrigger() {
        if (triggerId == null) {
            return null;
        }
        // The same column list as find, so the constructor reads this row the same way; a trigger
        // id with no matching row gives null.
        Object[] r = c.db().one("SELECT id, event_type, ts, fk_user, message, workflow_state, fk_trigger FROM revision_log "
                + "WHERE id = ?", triggerId);
        return r == null ? null : new RevisionLogEntryImpl(c, r);
    }

    @Override
    public String getWorkflowState() {
        return workflowState;
    }
}
