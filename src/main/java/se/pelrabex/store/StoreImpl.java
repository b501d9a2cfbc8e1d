/*
 * Holds the current connection and what follows from it: the attached local repository, its
 * workspace, the current language and permission group, and an optional server session.
 * Connections arrive through setDataSourceConnection, attach and serverConnected, and leave
 * through detach and serverDisconnected. Fields are swapped under the object's lock, while old
 * connections are closed and listeners are called outside it. findModel and runUnsafeSQL use the
 * server session only while remote with no local repository attached; rest and service use it
 * whenever remote.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The store service: the repository the application works on, reached through the connection last made
 * current, with its workspace, user, languages and permission groups, and the listeners told of changes.
 */
public class StoreImpl implements MTStore {

    private static final Logger LOG = Logger.getLogger(StoreImpl.class.getName());

    /**
     * Copy-on-write lists let a listener add or remove listeners during a notification, because
     * each loop iterates over a snapshot.
     */
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final List<MTRepositoryStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<MTAttributeTypeListener> attributeTypeListeners = new CopyOnWriteArrayList<>();
    /**
     * Created once per store and kept across every connection change.
     */
    private final ModelStoreImpl modelStore = new ModelStoreImpl(this);
    private final SymbolStoreImpl symbolStore = new SymbolStoreImpl(this);
    private final LocalServer server = new LocalServer(this);

    /**
     * The connection last made current: a local repository's outer connection, the server
     * connection, a server repository connection, or null.
     */
    private MTConnection connection;
    /**
     * serverSession and serverConnection are set together by serverConnected and cleared together
     * by serverDisconnected. serverConnection outlives an open server repository, so detach can
     * return to it.
     */
    private ServerSession serverSession;
    private MTServerConnection serverConnection;
    /**
     * Set by attach together with repository, workspace, language and group, and cleared with them
     * by detach.
     */
    private LocalRepositoryConnection local;
    private RepositoryImpl repository;
    private WorkspaceImpl workspace;
    private MTLanguage currentLanguage;
    private MTPermissionGroup currentGroup;

    @Override
    public synchronized boolean isLocal() {
        return !isRemote();
    }

    @Override
    public synchronized boolean isRemote() {
        // Decided only by the connection's type, so a store with no connection counts as local.
        return connection instanceof MTServerConnection || connection instanceof MTServerRepositoryConnection;
    }

    @Override
    public void setDataSourceConnection(MTConnection newConnection) {
        MTConnection old;
        synchronized (this) {
            old = connection;
        }
        // Passing the current connection again does nothing, so it is not closed and reopened.
        if (old == newConnection) {
            return;
        }
        // Only a repository connection is closed; a server connection being replaced is not closed
        // here.
        if (old instanceof MTRepositoryConnection && old.isOpen()) {
            old.close();
        }
        // Only the connection field is cleared here; local, repository and the rest keep their
        // values.
        if (newConnection == null) {
            synchronized (this) {
                connection = null;
            }
            return;
        }
        if (newConnection.isOpen()) {
            // An already open local connection goes through attach so the listeners learn of it;
            // other open connections are only recorded.
            if (newConnection instanceof LocalRepositoryConnection c) {
                attach(c);
            } else {
                synchronized (this) {
                    connection = newConnection;
                }
            }
            return;
        }
        // Any exception from open is rethrown as IllegalStateException naming the connection, and
        // the field keeps its old value.
        try {
            // a local connection makes itself current when opened
            newConnection.open();
            synchronized (this) {
                connection = newConnection;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Could not open the connection " + newConnection, ex);
        }
    }

    /** Makes the given open local repository the one the store works on and tells the listeners. */
    void attach(LocalRepositoryConnection c) {
        MTConnection old;
        synchronized (this) {
            old = connection;
        }
        // The same repository attached again while one is loaded only gets its configuration
        // rebuilt; fields stay and no listener is called.
        if (old == c.outer() && repository != null) {
            // Opened again: the configuration may have been removed meanwhile (the Lite model open does so)
            setupConfiguration();
            return;
        }
        // A different open repository connection is closed before its state is replaced.
        if (old instanceof MTRepositoryConnection && old != c.outer() && old.isOpen()) {
            old.close();
        }
        synchronized (this) {
            connection = c.outer();
            local = c;
            repository = RepositoryImpl.load(c);
            workspace = c.getWorkspaceID() == null ? null : WorkspaceImpl.find(c, c.getWorkspaceID());
            // defaultLanguage and getCurrentPermissionGroups read local, so local must be assigned
            // before them in this block.
            currentLanguage = defaultLanguage();
            List<MTPermissionGroup> groups = getCurrentPermissionGroups();
            // The default group wins, else the first group of the user; with no groups
            // currentGroup becomes null.
            currentGroup = groups.stream().filter(MTPermissionGroup::isDefaultGroup).findFirst()
                    .orElse(groups.isEmpty() ? null : groups.get(0));
        }
        // Runs after the lock is released. A listener that throws a RuntimeException is logged,
        // and the remaining listeners are still told.
        setupConfiguration();
        for (MTRepositoryStateListener l : stateListeners) {
            try {
                l.repositoryOpened(repository, workspace);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "A repository state listener failed", ex);
            }
        }
    }

    /** The given local repository is closing: tells the listeners and forgets it. */
    void detach(LocalRepositoryConnection c) {
        // A connection other than the attached one is ignored, so closing a stale connection
        // leaves the current state untouched.
        if (local != c) {
            return;
        }
        // Listeners are told before the fields are cleared, so they can still read the closing
        // repository and workspace.
        for (MTRepositoryStateListener l : stateListeners) {
            try {
                l.repositoryClosing(repository, workspace);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "A repository state listener failed", ex);
            }
        }
        synchronized (this) {
            // a server repository closed: the store works on the server again
            connection = connection instanceof MTServerRepositoryConnection ? serverConnection : null;
            local = null;
            repository = null;
            workspace = null;
            currentLanguage = null;
            currentGroup = null;
        }
    }

    /** The workspace of the given open connection was changed: loads it and tells the listeners. */
    void workspaceSelected(LocalRepositoryConnection c) {
        Long id = c.getWorkspaceID();
        // Returns early when c is not attached or the workspace did not change: both are null, or
        // the old workspace has the same ID as the new one.
        if (local != c || (workspace == null ? id == null : id != null && workspace.getID() == id)) {
            return;
        }
        synchronized (this) {
            workspace = c.getWorkspaceID() == null ? null : WorkspaceImpl.find(c, c.getWorkspaceID());
        }
        setupConfiguration();
        for (MTRepositoryStateListener l : stateListeners) {
            l.workspaceOpened(workspace);
        }
    }

    /**
     * Sets up the repository configuration (the metamodel) of the current workspace through the
     * ConfigurationHandler service, when the application has registered one (the CLI may not have).
     */
    private void setupConfiguration() {
        // Without a started extension framework no service lookup is tried, and nothing is set up.
        ConfigurationHandler handler = ExtensionFramework.isStarted()
                ? ExtensionFramework.getService(ConfigurationHandler.class) : null;
        if (handler != null && workspace != null) {
            handler.setupConfiguration(workspace);
        }
    }

    private MTLanguage defaultLanguage() {
        List<MTLanguage> languages = getCurrentLanguages();
        // Example: languages A and B with B marked default gives B; with no default it gives A;
        // with no languages it gives null.
        return languages.stream().filter(MTLanguage::isDefaultLanguage).findFirst()
                .orElse(languages.isEmpty() ? null : languages.get(0));
    }

    /** Returns the open local repository connection, or throws when there is none. */
    synchronized LocalRepositoryConnection local() {
        if (local == null) {
            throw new IllegalStateException("No local repository is open");
        }
        return local;
    }

    /** Returns the open local repository connection, or null. */
    synchronized LocalRepositoryConnection localOrNull() {
        return local;
    }

    @Override
    public synchronized MTConnection getConnection() {
        return connection;
    }

    @Override
    public synchronized MTRepositoryConnection getRepositoryConnection() {
        // A server connection that is not a repository connection gives null here.
        return connection instanceof MTRepositoryConnection rc ? rc : null;
    }

    @Override
    public synchronized MTServer getServer() {
        // The local server object is returned unless a session exists and the store is remote.
        return serverSession != null && isRemote() ? serverSession.server() : server;
    }

    /** What a repository server adds to the store while the store works on it (the repository server's hook). */
    interface ServerSession {

        MTServer server();

        /** The signed-in user as the server knows it. */
        MTUser user();

        <T> T service(Class<T> serviceClass);

        List<List<Object>> runUnsafeSQL(String sql);

        /** The server's model with the given ID, in whichever of its repositories it is, or null. */
        ModelImpl findModel(long id);
    }

    /**
     * The model with the given ID: in the open repository, or while signed in to the server with no
     * repository open, anywhere on the server (model IDs are the server's).
     */
    ModelImpl findModel(long id) {
        ServerSession session;
        synchronized (this) {
            // The server is asked only while remote with no local repository attached; otherwise
            // local() throws when nothing is open.
            session = local == null && isRemote() ? serverSession : null;
        }
        return session != null ? session.findModel(id) : ModelImpl.find(local(), id);
    }

    /** The server connection was opened: the store works on the server until a repository is opened. */
    void serverConnected(MTServerConnection c, ServerSession session) {
        MTConnection old;
        synchronized (this) {
            old = connection;
        }
        // Signing in to the server closes any open repository connection first, local or
        // server-side.
        if (old instanceof MTRepositoryConnection && old.isOpen()) {
            old.close();
        }
        synchronized (this) {
            connection = c;
            serverSession = session;
            serverConnection = c;
        }
    }

    /** The server connection is closing: the store forgets the server. */
    void serverDisconnected(MTServerConnection c) {
        MTConnection old;
        synchronized (this) {
            old = connection;
        }
        if (old instanceof MTServerRepositoryConnection && old.isOpen()) {
            old.close();
        }
        synchronized (this) {
            // The connection is cleared only if it is this server or a server repository; a
            // current local repository connection stays.
            if (connection == c || connection instanceof MTServerRepositoryConnection) {
                connection = null;
            }
            serverSession = null;
            serverConnection = null;
        }
    }

    @Override
    public synchronized MTRepository getCurrentRepository() {
        return repository;
    }

    @Override
    public synchronized MTWorkspace getCurrentWorkspace() {
        return workspace;
    }

    @Override
    public synchronized MTUser getCurrentUser() {
        // An attached local repository's user takes precedence over the server's user.
        if (local != null) {
            return local.user();
        }
        return serverSession != null && isRemote() ? serverSession.user() : null;
    }

    @Override
    public synchronized MTRepository findRepository(long id) {
        if (repository != null && repository.getID() == id) {
            return repository;
        }
        // Other repositories can be found only through the server; when local, an ID other than
        // the current repository's gives null.
        return serverSession != null && isRemote() ? serverSession.server().findRepository(id) : null;
    }

    @Override
    public synchronized MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public void setCurrentLanguage(MTLanguage language) {
        // The swap happens under the lock and listeners are told outside it; there is no equality
        // check, so setting the same language still notifies them.
        MTLanguage old;
        synchronized (this) {
            old = currentLanguage;
            currentLanguage = language;
        }
        for (MTLanguageListener l : languageListeners) {
            l.languageChanged(old, language);
        }
    }

    @Override
    public synchronized List<MTLanguage> getCurrentLanguages() {
        // A fresh list on each call, so callers may change it freely.
        return local == null ? new ArrayList<>() : new ArrayList<>(LanguageImpl.findAll(local));
    }

    @Override
    public synchronized MTPermissionGroup getCurrentPermissionGroup() {
        return currentGroup;
    }

    @Override
    public synchronized void setCurrentPermissionGroup(MTPermissionGroup group) {
        currentGroup = group;
    }

    @Override
    public synchronized List<MTPermissionGroup> getCurrentPermissionGroups() {
        if (local == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(GroupImpl.findForUser(local, local.user()));
    }

    @Override
    public MTModelStore getModelStore() {
        return modelStore;
    }

    @Override
    public MTSymbolStore getSymbolStore() {
        return symbolStore;
    }

    ModelStoreImpl modelStore() {
        return modelStore;
    }

    SymbolStoreImpl symbolStore() {
        return symbolStore;
    }

    @Override
    public synchronized void updateColorScheme() {
        if (repository != null) {
            repository.reloadColorScheme();
        }
    }

    @Override
    public List<List<Object>> runUnsafeSQL(String sql) {
        // Surrounding spaces and any number of trailing semicolons are stripped: "select 1 ; ;"
        // becomes "select 1".
        String statement = sql.trim();
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        ServerSession session;
        synchronized (this) {
            session = local == null && isRemote() ? serverSession : null;
        }
        return session != null ? session.runUnsafeSQL(statement) : local().db().raw(statement);
    }

    @Override
    public <T> T rest(Class<T> serviceClass) {
        ServerSession session;
        synchronized (this) {
            // Unlike findModel, the session is used whenever the store is remote, even with a
            // repository attached. A local store throws UnsupportedOperationException.
            session = isRemote() ? serverSession : null;
        }
        if (session != null) {
            return session.service(serviceClass);
        }
        throw new UnsupportedOperationException("A local repository has no server web API: " + serviceClass.getName());
    }

    @Override
    public <T> T service(Class<T> serviceClass) {
        ServerSession session;
        synchronized (this) {
            session = isRemote() ? serverSession : null;
        }
        if (session != null) {
            return session.service(serviceClass);
        }
        throw new UnsupportedOperationException("A local repository has no server service: " + serviceClass.getName());
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }

    List<MTLanguageListener> languageListeners() {
        return languageListeners;
    }

    @Override
    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addMTAttributeTypeListener(MTAttributeTypeListener listener) {
        attributeTypeListeners.add(listener);
    }

    void fireAttributeTypeAdded(MTAttributeType type) {
        for (MTAttributeTypeListener l : attributeTypeListeners) {
            // Listeners receive the repository current at firing time, which is null when none is
            // open.
            l.attributeTypeAdded(type, repository);
        }
    }

    void fireAttributeTypeChanged(MTAttributeType type) {
        for (MTAttributeTypeListener l : attributeTypeListeners) {
            l.attributeTypeChanged(type, repository);
        }
    }
}
