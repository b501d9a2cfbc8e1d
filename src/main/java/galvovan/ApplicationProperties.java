package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's application settings (window sizes, recent repositories, view
 * options ...), kept in 2conciliate.properties in the roaming application
 * data folder (system property 2c8.appdata.roaming, set by {@link AppData}).
 * <p>
 * Settings are read when first used or by {@link #createProperties()} and
 * written by {@link #storeProperties()}. Listeners hear of changes by key.
 */
public final class ApplicationProperties {

    /**
     * Name of the settings file.
     */
    public static final String FILE_NAME = "2conciliate.properties";

    private static final Logger LOG = Logger.getLogger(ApplicationProperties.class.getName());
    private static final Properties properties = new Properties();
    private static final PropertyChangeSupport changes = new PropertyChangeSupport(ApplicationProperties.class);
    private static File file;
    private static boolean created;

    private ApplicationProperties() {
    }

    /**
     * (Re)reads the settings from the file. Then, if config/install.properties
     * in the working folder is newer than what was last applied, its install
     * time defaults are applied and stored (see {@link InstallProperties}).
     */
    public static synchronized void createProperties() {
        properties.clear();
        String roaming = System.getProperty("2c8.appdata.roaming");
        file = roaming == null ? null : new File(roaming, FILE_NAME);
        created = true;
        if (file == null) {
            LOG.warning("2c8.appdata.roaming is not set, settings are not kept");
        } else if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Could not read " + file, ex);
            }
        }
        if (InstallProperties.checkProperties(properties)) {
            storeProperties();
        }
    }

    /**
     * Writes the settings to the file.
     */
    public static synchronized void storeProperties() {
        ensureCreated();
        if (file == null) {
            return;
        }
        try {
            Path target = file.toPath();
            Files.createDirectories(target.getParent());
            Path tmp = Files.createTempFile(target.getParent(), FILE_NAME, ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                properties.store(out, "2conciliate Modeling Tool settings");
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not write " + file, ex);
        }
    }

    /**
     * @param key the setting
     * @return its value, null if not set
     */
    public static synchronized String getProperty(String key) {
        ensureCreated();
        return properties.getProperty(key);
    }

    /**
     * @param key          the setting
     * @param defaultValue the value if not set
     * @return its value
     */
    public static synchronized String getProperty(String key, String defaultValue) {
        ensureCreated();
        return properties.getProperty(key, defaultValue);
    }

    /**
     * @param key          the setting
     * @param defaultValue the value if not set or not a number
     * @return its value
     */
    public static synchronized int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "Setting {0} is not a number: {1}", new Object[]{key, value});
            }
        }
        return defaultValue;
    }

    /**
     * @param key          the setting
     * @param defaultValue the value if not set
     * @return its value ("true", ignoring case, is true)
     */
    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Sets a setting (in memory; {@link #storeProperties()} writes it) and
     * tells the listeners of that key if the value changed.
     *
     * @param key   the setting
     * @param value the value; null removes the setting
     */
    public static void setProperty(String key, String value) {
        String old;
        synchronized (ApplicationProperties.class) {
            ensureCreated();
            old = value == null ? (String) properties.remove(key) : (String) properties.setProperty(key, value);
        }
        changes.firePropertyChange(key, old, value);
    }

    public static void setInt(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public static void setBoolean(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    /**
     * @param key      the setting to listen to
     * @param listener told of changes, with the old and new text values
     */
    public static void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(key, listener);
    }

    public static void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(key, listener);
    }

    private static void ensureCreated() {
        if (!created) {
            createProperties();
        }
    }
}
