package se.pelrabex.extensions.store.connection;

import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSource;

/**
 * A connection of the store to its data: a repository (local or on a server) or a server.
 * The store is switched to a connection with {@code MTStore.setDataSourceConnection}.
 */
public interface MTConnection {

    /** Opens the connection, signing in to the data it leads to. */
    void open() throws IOException, VersionException, DisabledUserException, MessageServiceException;

    /** Closes the connection and releases its data source. */
    void close();

    /** Tells whether the connection is open. */
    boolean isOpen();

    /** Returns the data source the connection reads and writes through. */
    DataSource getDataSource();
}
