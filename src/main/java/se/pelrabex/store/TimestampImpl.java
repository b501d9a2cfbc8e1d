/*
 * Stores a timestamp as a row of mt_timestamp belonging to the connection's repository. An id of 0
 * means the row has not been written yet.
 */
package se.pelrabex.store;

import java.util.Date;

import se.pelrabex.extensions.store.MTTimestamp;

/**
 * A named point in time of a local repository, such as an import.
 */
final class TimestampImpl implements MTTimestamp {

    private final LocalRepositoryConnection c;
    private final String uuid;
    private final String kind;
    private final Date time;
    private String title;
    private long id;

    TimestampImpl(LocalRepositoryConnection c, String uuid, String kind, Date time) {
        this.c = c;
        this.uuid = uuid;
        this.kind = kind;
        this.time = time;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void save() {
        // The first save inserts every field and keeps the generated ID. Later saves update only
        // the title, since uuid, kind and time are final.
        if (id == 0) {
            id = c.db().insert("INSERT INTO mt_timestamp (fk_repository, uuid, kind, title, ts) VALUES (?, ?, ?, ?, ?)",
                    c.repositoryId(), uuid, kind, title, time);
        } else {
            c.db().update("UPDATE mt_timestamp SET title = ? WHERE id = ?", title, id);
        }
    }
}
