package se.pelrabex.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Small JDBC helper over the connection of a local repository's database. SQL errors become
 * {@link IllegalStateException}s, since the store's callers do not expect checked SQL exceptions.
 * Statements run one at a time: the connection commits each by itself, and a statement of another
 * thread would end the transaction whose large values (CLOB, BLOB) a running query still reads.
 */
final class Db {

    private final Connection connection;

    Db(Connection connection) {
        this.connection = connection;
    }

    Connection connection() {
        return connection;
    }

    /** Runs the statements of the given class path resource, separated by ';', skipping lines of comment ("--"). */
    void runScript(String resource) throws IOException {
        String script;
        try (InputStream in = Db.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource " + resource);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder b = new StringBuilder();
        for (String line : script.split("\n")) {
            if (!line.trim().startsWith("--")) {
                b.append(line).append('\n');
            }
        }
        try (Statement st = connection.createStatement()) {
            for (String sql : b.toString().split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException ex) {
            throw new IOException("Could not create the database schema", ex);
        }
    }

    /** Runs an insert and returns the generated identity. */
    synchronized long insert(String sql, Object... args) {
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, args);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /** Runs an update, insert or delete and returns the number of rows changed. */
    synchronized int update(String sql, Object... args) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /** Runs a query and returns its rows, each an array of its column values. */
    synchronized List<Object[]> query(String sql, Object... args) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = value(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /** Runs a query and returns its first row, or null when there is none. */
    Object[] one(String sql, Object... args) {
        List<Object[]> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs a query of one column and returns its values as longs. */
    List<Long> ids(String sql, Object... args) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : query(sql, args)) {
            ids.add(((Number) row[0]).longValue());
        }
        return ids;
    }

    /**
     * Runs any statement; a query gives its column names as the first row, then its rows.
     */
    synchronized List<List<Object>> raw(String sql) {
        List<List<Object>> result = new ArrayList<>();
        try (Statement st = connection.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<Object> names = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(md.getColumnLabel(i));
                    }
                    result.add(names);
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.add(value(rs.getObject(i)));
                        }
                        result.add(row);
                    }
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    private static Object value(Object o) throws SQLException {
        if (o instanceof Clob clob) {
            return clob.getSubString(1, (int) clob.length());
        }
        if (o instanceof Blob blob) {
            return blob.getBytes(1, (int) blob.length());
        }
        if (o instanceof Timestamp ts) {
            return new Date(ts.getTime());
        }
        return o;
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof Boolean b) {
                ps.setInt(i + 1, b ? 1 : 0);
            } else if (a instanceof Date d) {
                ps.setTimestamp(i + 1, new Timestamp(d.getTime()));
            } else if (a instanceof byte[] bytes) {
                ps.setBytes(i + 1, bytes);
            } else if (a instanceof Enum<?> e) {
                ps.setString(i + 1, e.name());
            } else {
                ps.setObject(i + 1, a);
            }
        }
    }

    static boolean bool(Object o) {
        return o instanceof Number n && n.intValue() != 0;
    }

    static long id(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    static Long idOrNull(Object o) {
        return o == null ? null : ((Number) o).longValue();
    }

    static int integer(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
