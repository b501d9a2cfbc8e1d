/*
 * Stand-in for the connection to the repository server (sign-in, message service, user directory sync),
 * whose host can't be had. The server is the folder the setting se.pelrabex.server.folder names (see
 * FolderServer); the user is the one MTAuth signed in. No address, no network.
 */
package se.pelrabex.store;

import java.io.File;
import java.io.IOException;
import java.util.List;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.DataSource;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.mt.auth.MTAuth;

/**
 * The connection to the server stand-in. Opening it signs in the user of the session: a user the server's
 * directory does not know is refused as "Unauthorized", a disabled user with a {@link DisabledUserException}.
 * While open, the store works on the server.
 */
public final class FolderServerConnection implements MTServerConnection, StoreImpl.ServerSession {

    /** The setting naming the server folder; the same as MTAuth's. */
    public static final String FOLDER_PROPERTY = MTAuth.SERVER_FOLDER_PROPERTY;

    private final StoreImpl store;
    private final Server server;
    private final FolderServer folderServer;
    private static volatile FolderServerConnection current;

    FolderServerConnection(StoreImpl store, DerbyDataSourceFactory dataSources, Server server) {
        this.store = store;
        this.server = server;
        this.folderServer = new FolderServer(store, dataSources,
                new File(System.getProperty(FOLDER_PROPERTY)).getAbsoluteFile(), this);
    }

    /** Tells whether the setting names a server folder, so that server connections are made to the stand-in. */
    public static boolean isConfigured() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder != null && !folder.isBlank();
    }

    FolderServer folderServer() {
        return folderServer;
    }

    @Override
    public void open() throws IOException, DisabledUserException {
        if (isOpen()) {
            return;
        }
        folderServer.signIn(userName());
        FolderServerMessages.instance().setOpen(true);
        store.serverConnected(this, this);
        current = this;
    }

    /** The open server connection, or null when signed in to no server. */
    static FolderServerConnection current() {
        return current;
    }

    /** The user of the session, as MTAuth signed it in. */
    private static String userName() {
        String email = MTAuth.getUserIdentity().getEmail();
        return email != null ? email : System.getProperty(MTAuth.USER_PROPERTY, System.getProperty("user.name"));
    }

    @Override
    public void close() {
        if (!isOpen()) {
            return;
        }
        if (current == this) {
            current = null;
        }
        store.serverDisconnected(this);
        folderServer.signOut();
        FolderServerMessages.instance().setOpen(false);
    }

    @Override
    public boolean isOpen() {
        return folderServer.isSignedIn();
    }

    @Override
    public DataSource getDataSource() {
        return null;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public MessageService getMessageService() {
        return FolderServerMessages.instance();
    }

    @Override
    public void syncUsers() {
        folderServer.syncUsers();
    }

    /** The connection to a repository of the server. */
    FolderServerRepositoryConnection connectTo(long repositoryId) {
        FolderServerRepositoryConnection c = folderServer.repositoryConnection(repositoryId);
        if (c == null) {
            throw new IllegalArgumentException("The server " + server.getName() + " has no repository " + repositoryId);
        }
        return c;
    }

    // ---- what the store asks the server while it works on it

    @Override
    public MTServer server() {
        return folderServer;
    }

    @Override
    public MTUser user() {
        return folderServer.user();
    }

    @Override
    public <T> T service(Class<T> serviceClass) {
        if (serviceClass.isInstance(folderServer)) {
            return serviceClass.cast(folderServer);
        }
        throw new UnsupportedOperationException("The server has no service " + serviceClass.getName());
    }

    @Override
    public ModelImpl findModel(long id) {
        return folderServer.findModel(id);
    }

    @Override
    public List<List<Object>> runUnsafeSQL(String sql) {
        return folderServer.runUnsafeSQL(sql);
    }

    @Override
    public String toString() {
        return server.getName();
    }
}
