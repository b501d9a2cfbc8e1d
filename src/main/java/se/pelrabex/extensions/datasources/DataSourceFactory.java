package se.pelrabex.extensions.datasources;

/**
 * Service that provides the data sources (databases) behind repository connections.
 */
public interface DataSourceFactory {

    /** Returns the database version that the data sources of this application use. */
    int getVersion();
}
