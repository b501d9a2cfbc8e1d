package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Service that creates the connections to local repositories, servers and server repositories.
 * The returned connections are not yet open.
 */
public interface MTConnectionFactory {

    /** Returns a connection to the local repository in the given folder, signing in as the named user (null: the default local user). */
    MTRepositoryConnection connectToLocalRepository(String userName, File repositoryFolder);

    /** Returns a connection to the given repository server. */
    MTServerConnection connectToServer(Server server);

    /** Returns a connection to a repository of the currently connected server. */
    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
