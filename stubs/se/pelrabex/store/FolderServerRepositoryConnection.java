/*
 * Stand-in for the connection to a repository on the repository server. The repository is a local
 * repository folder under the stand-in's server folder, opened through the local store code.
 */
package se.pelrabex.store;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.extensions.datasources.DataSource;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

/**
 * The connection to a repository of the server stand-in. Its content is the local repository connection
 * of its folder; its name, status, owner and template flag come from the server's list. It is open when
 * the store works on it.
 */
final class FolderServerRepositoryConnection implements MTServerRepositoryConnection {

    private final FolderServer server;
    private final long id;
    private final LocalRepositoryConnection content;
    private Double progress;

    FolderServerRepositoryConnection(FolderServer server, long id, LocalRepositoryConnection content) {
        this.server = server;
        this.id = id;
        this.content = content;
    }

    LocalRepositoryConnection content() {
        return content;
    }

    private Object[] entry() {
        Object[] row = server.db().one("SELECT title, status, owner, template, locked, fk_directory FROM srv_repository "
                + "WHERE id = ?", id);
        if (row == null) {
            throw new IllegalStateException("The server has no repository " + id);
        }
        return row;
    }

    /**
     * Opens the repository in the store, once the signed-in user is in its database with the names and the
     * administrator flag the server gives it, and its groups have the server groups' members.
     */
    @Override
    public void open() throws java.io.IOException {
        if (isOpen()) {
            // opened again: the store sets up the configuration anew (the Lite model open removes it first)
            content.open();
            return;
        }
        LocalRepositoryConnection c = server.requireDatabase(id);
        UserImpl user = server.syncUser(c, server.user());
        c.db().update("UPDATE mt_user SET admin = ? WHERE id = ?", server.user().isAdmin() || user.isAdmin(), user.id());
        server.syncGroups(c);
        content.open();
    }

    /**
     * Closes the repository in the store. The server keeps its database at hand, as a server does, for the
     * models the client still shows (the dashboard's).
     */
    @Override
    public void close() {
        if (isOpen()) {
            content.store().detach(content);
        }
    }

    @Override
    public boolean isOpen() {
        return content.store().localOrNull() == content;
    }

    @Override
    public DataSource getDataSource() {
        return content.getDataSource();
    }

    @Override
    public String getName() {
        return (String) entry()[0];
    }

    @Override
    public long getRepositoryID() {
        return id;
    }

    @Override
    public String getRepositoryUUID() {
        return content.getRepositoryUUID();
    }

    @Override
    public String getStatus() {
        return (String) entry()[1];
    }

    @Override
    public Optional<Double> getProgress() {
        return Optional.ofNullable(progress);
    }

    @Override
    public int getModelCount() {
        return content.getModelCount();
    }

    @Override
    public Date getCreated() {
        return content.getCreated();
    }

    @Override
    public Date getLastModified() {
        return content.getLastModified();
    }

    @Override
    public boolean isTemplate() {
        return Db.bool(entry()[3]);
    }

    @Override
    public boolean isCurrentVersion() {
        return content.isCurrentVersion();
    }

    @Override
    public void updateToCurrentVersion() {
        content.updateToCurrentVersion();
    }

    @Override
    public boolean delete() {
        return server.deleteRepository(id);
    }

    @Override
    public Long getWorkspaceID() {
        return content.getWorkspaceID();
    }

    @Override
    public void setWorkspaceID(Long workspaceID) {
        content.setWorkspaceID(workspaceID);
    }

    @Override
    public void updateWorkspace() {
        content.updateWorkspace();
    }

    @Override
    public String getStringProperty(String key) {
        return content.getStringProperty(key);
    }

    @Override
    public void setStringProperty(String key, String value) {
        content.setStringProperty(key, value);
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        return content.getIntegerProperty(key, defaultValue);
    }

    @Override
    public void setIntegerProperty(String key, int value) {
        content.setIntegerProperty(key, value);
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> properties) {
        content.storePropertiesForNewRepository(properties);
    }

    @Override
    public void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        content.addPropertyChangeListener(key, listener);
    }

    @Override
    public void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        content.removePropertyChangeListener(key, listener);
    }

    @Override
    public MTServerConnection getServerConnection() {
        return server.connection();
    }

    @Override
    public boolean isLocked() {
        return Db.bool(entry()[4]);
    }

    @Override
    public String getOwner() {
        return (String) entry()[2];
    }

    @Override
    public void renameTo(String newName) {
        server.renameRepository(id, newName);
    }

    @Override
    public void move(MTDirectory directory) {
        server.db().update("UPDATE srv_repository SET fk_directory = ? WHERE id = ?",
                directory == null ? null : directory.getID(), id);
    }

    @Override
    public void setTemplate(boolean template) {
        server.db().update("UPDATE srv_repository SET template = ? WHERE id = ?", template, id);
    }

    @Override
    public void setStatus(String status) {
        server.db().update("UPDATE srv_repository SET status = ? WHERE id = ?", status, id);
    }

    @Override
    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FolderServerRepositoryConnection other && other.id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getName();
    }
}
