package se.pelrabex.extensions.datasources;

/**
 * The database behind a connection of the store.
 */
public interface DataSource {

    /** Closes the database, releasing its files and connections. */
    void close();
}
