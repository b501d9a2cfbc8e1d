package se.pelrabex.datasources;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSourceFactory;

/**
 * Opens the embedded Derby databases that hold local repositories. The version it reports is the version of
 * the database layout it creates; repositories record it in their properties as "databaseVersion".
 */
public class DerbyDataSourceFactory implements DataSourceFactory {

    /** The version of the database layout (the store's schema.sql) this factory creates. */
    public static final int VERSION = 1;

    @Override
    public int getVersion() {
        return VERSION;
    }

    /**
     * Opens the database in the folder "db" of the given repository folder, creating it when it does not exist.
     *
     * @param repositoryFolder the folder of the repository
     * @return the open data source
     * @throws IOException when the database cannot be opened
     */
    public DerbyDataSource open(File repositoryFolder) throws IOException {
        return new DerbyDataSource(new File(repositoryFolder, "db"));
    }
}
