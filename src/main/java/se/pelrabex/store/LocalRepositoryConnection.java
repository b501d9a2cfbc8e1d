package se.pelrabex.store;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import galvovan.ApplicationProfileDudemeister;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.datasources.DerbyDataSource;
import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extensions.datasources.DataSource;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * The connection to a local repository: a folder holding an embedded Derby database ("db") and
 * repository.properties. Opening it creates the database when the folder holds none, with one workspace
 * (carrying the standard repository configuration), one language and the local user as administrator, and
 * makes it the repository the store works on.
 */
public class LocalRepositoryConnection implements MTRepositoryConnection {

    private static final Logger LOG = Logger.getLogger(LocalRepositoryConnection.class.getName());
    static final String PROPERTIES_FILE = "repository.properties";

    private final StoreImpl store;
    private final DerbyDataSourceFactory dataSources;
    private final String userName;
    private File folder;
    private final Properties properties = new Properties();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private DerbyDataSource dataSource;
    private Db db;
    private long repositoryId;
    private UserImpl user;
    private Long workspaceID;

    LocalRepositoryConnection(StoreImpl store, DerbyDataSourceFactory dataSources, String userName, File folder) {
        this.store = store;
        this.dataSources = dataSources;
        this.userName = userName;
        this.folder = folder;
        loadProperties();
    }

    private void loadProperties() {
        File file = new File(folder, PROPERTIES_FILE);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Could not read " + file, ex);
            }
        }
    }

    private synchronized void storeProperties() {
        try {
            Files.createDirectories(folder.toPath());
            try (OutputStream out = Files.newOutputStream(new File(folder, PROPERTIES_FILE).toPath())) {
                properties.store(out, "Local repository");
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not write the properties of " + folder, ex);
        }
    }

    /** Returns the folder of the repository. */
    public File getFolder() {
        return folder;
    }

    Db db() {
        if (db == null) {
            throw new IllegalStateException("The repository " + getName() + " is not open");
        }
        return db;
    }

    StoreImpl store() {
        return store;
    }

    UserImpl user() {
        return user;
    }

    long repositoryId() {
        return repositoryId;
    }

    @Override
    public synchronized void open() throws IOException {
        if (db != null) {
            // open already, or opened detached (a repository server keeps its databases open): the user as now stored
            user = UserImpl.findOrCreate(this, effectiveUserName());
            selectWorkspace();
            store.attach(this);
            updateWorkspace();
            return;
        }
        if (!isCurrentVersion()) {
            throw new IOException("The repository " + getName() + " was made by a newer version of the application");
        }
        dataSource = dataSources.open(folder);
        db = new Db(dataSource.getConnection());
        try {
            if (dataSource.isCreated()) {
                createSchema(RepositoryConfigurationFactory.getStandardConfiguration());
            }
            Object[] row = db.one("SELECT id, uuid FROM repository");
            repositoryId = Db.id(row[0]);
            if (!row[1].equals(properties.getProperty("uuid"))) {
                properties.setProperty("uuid", (String) row[1]);
                properties.setProperty("repositoryId", String.valueOf(repositoryId));
                storeProperties();
            }
            if (outer() == this) {
                // A local repository is named by its folder, which the repository manager renames
                db.update("UPDATE repository SET title = ? WHERE id = ? AND title <> ?", getName(), repositoryId, getName());
            }
            user = UserImpl.findOrCreate(this, effectiveUserName());
            applyDefaultColorProfile();
            selectWorkspace();
        } catch (RuntimeException | IOException ex) {
            dataSource.close();
            dataSource = null;
            db = null;
            throw ex;
        }
        store.attach(this);
    }

    /** Keeps the chosen workspace if it still exists, else takes the first active one. */
    private void selectWorkspace() {
        if (workspaceID == null || db.one("SELECT id FROM workspace WHERE id = ?", workspaceID) == null) {
            Object[] ws = db.one("SELECT id FROM workspace WHERE active = 1 ORDER BY id");
            workspaceID = ws == null ? null : Db.id(ws[0]);
        }
    }

    /**
     * Gives the repository, once, the colour profile named by its property "defaultColorProfile" (a colour
     * profile file: XML properties "title" and "data"), unless it already has a colour scheme.
     */
    private void applyDefaultColorProfile() {
        String path = properties.getProperty("defaultColorProfile");
        if (path == null || Boolean.parseBoolean(properties.getProperty("defaultColorProfileApplied"))) {
            return;
        }
        File file = new File(path);
        if (file.isFile() && db.one("SELECT fk_color_scheme FROM repository")[0] == null) {
            Properties profile = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                profile.loadFromXML(in);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Could not read the colour profile " + file, ex);
            }
            String title = profile.getProperty("title");
            String data = profile.getProperty("data");
            if (title != null && data != null) {
                Object[] existing = db.one("SELECT id FROM color_scheme WHERE title = ?", title);
                long scheme = existing != null ? Db.id(existing[0])
                        : db.insert("INSERT INTO color_scheme (title, data) VALUES (?, ?)", title, data);
                db.update("UPDATE repository SET fk_color_scheme = ?", scheme);
            }
        }
        properties.setProperty("defaultColorProfileApplied", "true");
        storeProperties();
    }

    private String effectiveUserName() {
        if (userName != null) {
            return userName;
        }
        try {
            return ApplicationProfileDudemeister.instance().getLocalRepositoryDefaultUserUsername();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "No application profile; using the system user name", ex);
            return System.getProperty("user.name", "user").toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Creates the repository in the folder, empty, with the given repository configuration on its workspace,
     * without opening it in the store.
     *
     * @param configurationXML the repository configuration; null for the standard one
     * @throws IOException when the folder already holds a repository or the database cannot be made
     */
    public synchronized void create(String configurationXML) throws IOException {
        if (db != null || new File(folder, "db").exists()) {
            throw new IOException("There is already a repository in " + folder);
        }
        openDatabase();
        try {
            createSchema(configurationXML == null ? RepositoryConfigurationFactory.getStandardConfiguration() : configurationXML);
        } finally {
            closeQuietly();
        }
    }

    private void createSchema(String configurationXML) throws IOException {
        db.runScript("/se/pelrabex/store/schema.sql");
        Date now = new Date();
        // The ID is drawn from the UUID, so that local repositories differ by ID as they do on a server
        UUID uuid = UUID.randomUUID();
        long repo = 1 + (uuid.getMostSignificantBits() >>> 34);
        db.update("INSERT INTO repository (id, uuid, title, schema_version) VALUES (?, ?, ?, ?)",
                repo, uuid.toString(), folder.getName(), dataSources.getVersion());
        Locale locale = Locale.getDefault();
        String country = locale.getCountry().isEmpty() ? "GB" : locale.getCountry();
        String language = locale.getLanguage().isEmpty() ? "en" : locale.getLanguage();
        db.insert("INSERT INTO language (fk_repository, uuid, title, language_code, country_code, is_default) "
                + "VALUES (?, ?, ?, ?, ?, 1)", repo, UUID.randomUUID().toString(),
                new Locale(language, country).getDisplayLanguage(Locale.ENGLISH), language, country);
        db.insert("INSERT INTO workspace (fk_repository, title, active, locked, created, configuration) "
                + "VALUES (?, ?, 1, 0, ?, ?)", repo, "Workspace", now, configurationXML);
        db.insert("INSERT INTO mt_group (fk_repository, kind, uuid, title, is_default) VALUES (?, ?, ?, ?, 1)",
                repo, GroupImpl.PERMISSION, UUID.randomUUID().toString(), "Default");
        String name = effectiveUserName();
        long userId = db.insert("INSERT INTO mt_user (user_id, first_name, last_name, admin, enabled) VALUES (?, ?, ?, 1, 1)",
                name, name, "");
        for (MTUserHeader.RepositoryPrivilege p : MTUserHeader.RepositoryPrivilege.values()) {
            db.update("INSERT INTO user_privilege (fk_user, fk_repository, privilege) VALUES (?, ?, ?)", userId, repo, p);
        }
        properties.setProperty("uuid", uuid.toString());
        properties.setProperty("repositoryId", String.valueOf(repo));
        properties.putIfAbsent("created", StringUtil.dateTime(now));
        properties.putIfAbsent("lastModified", StringUtil.dateTime(now));
        properties.putIfAbsent("modelCount", "0");
        properties.putIfAbsent("databaseVersion", String.valueOf(dataSources.getVersion()));
        storeProperties();
    }

    @Override
    public synchronized void close() {
        if (db == null) {
            return;
        }
        store.detach(this);
        dataSource.close();
        dataSource = null;
        db = null;
        user = null;
    }

    @Override
    public boolean isOpen() {
        return db != null;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    /**
     * Renames the repository: its folder and its title. The repository is closed first.
     *
     * @param newName the new name, a valid folder name
     * @return true when renamed, false when the folder could not be renamed
     */
    public synchronized boolean renameTo(String newName) {
        close();
        File target = new File(folder.getParentFile(), newName);
        if (target.exists() || !folder.renameTo(target)) {
            return false;
        }
        folder = target;
        try {
            openDatabase();
            db.update("UPDATE repository SET title = ?", newName);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Renamed " + newName + " but could not update its title", ex);
        } finally {
            closeQuietly();
        }
        return true;
    }

    /**
     * Moves the repository to another parent folder. The repository is closed first.
     *
     * @param parent the new parent folder
     * @return true when moved
     */
    public synchronized boolean moveTo(File parent) {
        close();
        File target = new File(parent, folder.getName());
        try {
            Files.move(folder.toPath(), target.toPath());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not move " + folder + " to " + parent, ex);
            return false;
        }
        folder = target;
        return true;
    }

    /** Opens the database only, without making it the store's repository. */
    private void openDatabase() throws IOException {
        dataSource = dataSources.open(folder);
        db = new Db(dataSource.getConnection());
    }

    private void closeQuietly() {
        if (dataSource != null) {
            dataSource.close();
        }
        dataSource = null;
        db = null;
    }

    @Override
    public long getRepositoryID() {
        if (db != null) {
            return repositoryId;
        }
        try {
            return Long.parseLong(properties.getProperty("repositoryId", "1"));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    @Override
    public String getRepositoryUUID() {
        return properties.getProperty("uuid");
    }

    @Override
    public String getStatus() {
        return "ONLINE";
    }

    @Override
    public Optional<Double> getProgress() {
        return Optional.empty();
    }

    @Override
    public int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    @Override
    public Date getCreated() {
        return date("created");
    }

    @Override
    public Date getLastModified() {
        return date("lastModified");
    }

    private Date date(String key) {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(value);
            } catch (ParseException ex) {
                LOG.log(Level.FINE, "Bad date " + value, ex);
            }
        }
        return folder.exists() ? new Date(folder.lastModified()) : null;
    }

    @Override
    public boolean isTemplate() {
        return false;
    }

    @Override
    public boolean isCurrentVersion() {
        return getIntegerProperty("databaseVersion", dataSources.getVersion()) == dataSources.getVersion();
    }

    /**
     * Brings an older repository to the current database version. Version 1 is the first layout, so there
     * is nothing to convert yet; the repository is marked with the current version.
     */
    @Override
    public void updateToCurrentVersion() {
        int version = getIntegerProperty("databaseVersion", dataSources.getVersion());
        if (version > dataSources.getVersion()) {
            throw new IllegalStateException("The repository " + getName() + " was made by a newer version");
        }
        setIntegerProperty("databaseVersion", dataSources.getVersion());
    }

    @Override
    public synchronized boolean delete() {
        close();
        if (!folder.exists()) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
            return true;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not delete " + folder, ex);
            return false;
        }
    }

    /** Marks the repository as changed now and records its model count in its properties. */
    void touch() {
        properties.setProperty("lastModified", StringUtil.dateTime(new Date()));
        properties.setProperty("modelCount", String.valueOf(Db.id(db().one("SELECT COUNT(*) FROM model")[0])));
        storeProperties();
    }

    @Override
    public Long getWorkspaceID() {
        return workspaceID;
    }

    @Override
    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
    }

    @Override
    public void updateWorkspace() {
        if (db != null) {
            store.workspaceSelected(this);
        }
    }

    @Override
    public String getStringProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public void setStringProperty(String key, String value) {
        String old = properties.getProperty(key);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        storeProperties();
        changes.firePropertyChange(key, old, value);
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        try {
            String value = properties.getProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    public void setIntegerProperty(String key, int value) {
        setStringProperty(key, String.valueOf(value));
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> values) {
        properties.putAll(values);
        storeProperties();
    }

    @Override
    public void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(key, listener);
    }

    @Override
    public void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(key, listener);
    }

    @Override
    public String toString() {
        return getName();
    }

    /** The connection the store shows as current for this repository; a repository server shows its own. */
    MTRepositoryConnection outer() {
        return this;
    }

    /**
     * Opens the database without making it the store's repository, as the connection's user when the
     * repository knows it (a repository server administers its repositories so).
     */
    synchronized void openDetached() throws IOException {
        if (db != null) {
            return;
        }
        openDatabase();
        try {
            repositoryId = Db.id(db.one("SELECT id FROM repository")[0]);
            Object[] row = db.one("SELECT id FROM mt_user WHERE user_id = ?", effectiveUserName());
            user = row == null ? null : UserImpl.find(this, Db.id(row[0]));
        } catch (RuntimeException ex) {
            closeQuietly();
            throw ex;
        }
    }
}
