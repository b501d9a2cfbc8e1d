/*
 * Stand-in for a directory of the repository server, in which repositories are sorted. Part of the
 * repository server stand-in (see FolderServer).
 */
package se.pelrabex.store;

import se.pelrabex.extensions.store.MTDirectory;

/**
 * A directory of the server stand-in, kept in the server database.
 */
final class FolderServerDirectory implements MTDirectory {

    private final FolderServer server;
    private long id;
    private String name;
    private Long parentId;

    FolderServerDirectory(FolderServer server, long id, String name, Long parentId) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getAncestorDirectoryId() {
        return parentId;
    }

    @Override
    public void setAncestorDirectory(MTDirectory ancestor) {
        this.parentId = ancestor == null ? null : ancestor.getID();
    }

    @Override
    public void save() {
        if (id == 0) {
            id = server.db().insert("INSERT INTO srv_directory (name, fk_parent) VALUES (?, ?)", name, parentId);
        } else {
            server.db().update("UPDATE srv_directory SET name = ?, fk_parent = ? WHERE id = ?", name, parentId, id);
        }
    }

    /** Removes the directory; its sub-directories and repositories move to its parent. */
    @Override
    public void remove() {
        server.db().update("UPDATE srv_directory SET fk_parent = ? WHERE fk_parent = ?", parentId, id);
        server.db().update("UPDATE srv_repository SET fk_directory = ? WHERE fk_directory = ?", parentId, id);
        server.db().update("DELETE FROM srv_directory WHERE id = ?", id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FolderServerDirectory other && other.id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
