package se.pelrabex.datasources;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSource;

/**
 * One open embedded Derby database, reached through a single JDBC connection.
 */
public class DerbyDataSource implements DataSource {

    private static final Logger LOG = Logger.getLogger(DerbyDataSource.class.getName());

    private final File folder;
    private final boolean created;
    private Connection connection;

    DerbyDataSource(File folder) throws IOException {
        this.folder = folder;
        this.created = !folder.exists();
        try {
            connection = DriverManager.getConnection(url() + ";create=true");
        } catch (SQLException ex) {
            throw new IOException("Could not open the database " + folder, ex);
        }
    }

    private String url() {
        return "jdbc:derby:" + folder.getAbsolutePath().replace('\\', '/');
    }

    /** Returns true when the database was created by this data source, i.e. it is empty. */
    public boolean isCreated() {
        return created;
    }

    /** Returns the JDBC connection to the database, or null once closed. */
    public Connection getConnection() {
        return connection;
    }

    /** Closes the connection and shuts the database down, so its folder can be moved or deleted. */
    @Override
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "Could not close the database connection", ex);
        }
        connection = null;
        try {
            DriverManager.getConnection(url() + ";shutdown=true");
        } catch (SQLException ex) {
            // Derby reports a successful shutdown of a database with SQLState 08006
            if (!"08006".equals(ex.getSQLState())) {
                LOG.log(Level.WARNING, "Could not shut down the database " + folder, ex);
            }
        }
    }
}
