package se.pelrabex.store;

import java.io.File;

import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

/**
 * Makes the connections of the store: to local repositories (folders with an embedded database). The
 * connections to a repository server are made by the server's own factory, when one is registered.
 */
public class LocalConnectionFactory implements MTConnectionFactory {

    private final StoreImpl store;
    private final DerbyDataSourceFactory dataSources;

    public LocalConnectionFactory(StoreImpl store, DerbyDataSourceFactory dataSources) {
        this.store = store;
        this.dataSources = dataSources;
    }

    /**
     * Returns a connection to the local repository in the given folder; opening it creates the repository
     * when the folder holds none.
     *
     * @param userName the user to open it as, or null for the profile's default local user
     */
    @Override
    public MTRepositoryConnection connectToLocalRepository(String userName, File repositoryFolder) {
        return new LocalRepositoryConnection(store, dataSources, userName, repositoryFolder);
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        if (FolderServerConnection.isConfigured()) {
            return new FolderServerConnection(store, dataSources, server);
        }
        throw new UnsupportedOperationException("No repository server connection is available for " + server.getName());
    }

    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        FolderServerConnection server = FolderServerConnection.current();
        if (server != null) {
            return server.connectTo(repository.getID());
        }
        throw new UnsupportedOperationException("No repository server connection is available");
    }
}
