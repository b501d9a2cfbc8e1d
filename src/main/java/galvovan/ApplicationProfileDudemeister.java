package galvovan;

import galvovan.gui.objectinfo.OrderedObjectTabType;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.text.StringUtil;

/**
 * The user's preferences ({@link ApplicationPreference}), and the application
 * profile that gives their defaults and may lock them.
 * <p>
 * The profile is a properties file named by the setting "applicationProfile"
 * (from install.properties, APPLICATION_PROFILE). A key named as a preference
 * gives that preference's default; "&lt;preference&gt;.editable=false" locks it,
 * so that the profile's value holds and the user cannot change it. The user's
 * own values are kept in {@link ApplicationProperties}, as
 * "preference.&lt;preference&gt;". A demo licence adds the demo profile: local
 * repositories are on, and the demo repository can be restored.
 */
public final class ApplicationProfileDudemeister {

    private static final Logger LOG = Logger.getLogger(ApplicationProfileDudemeister.class.getName());
    private static final String KEY_PREFIX = "preference.";

    private static ApplicationProfileDudemeister instance;

    private final Properties profile = new Properties();
    private final Set<ApplicationPreference> locked = EnumSet.noneOf(ApplicationPreference.class);
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private ApplicationProfileDudemeister() {
        String profilePath = StringUtil.substituteEnviromentVariables(ApplicationProperties.getProperty("applicationProfile"));
        if (profilePath != null && !profilePath.isBlank()) {
            File file = new File(profilePath);
            try (InputStream in = Files.newInputStream(file.toPath())) {
                profile.load(in);
                LOG.log(Level.INFO, "Using application profile {0}", file);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Could not read application profile " + file, ex);
            }
        }
        for (ApplicationPreference pref : ApplicationPreference.values()) {
            if ("false".equalsIgnoreCase(profile.getProperty(pref.name() + ".editable", "").trim())) {
                locked.add(pref);
            }
        }
    }

    /**
     * Reads the application profile. Called once at start.
     */
    public static synchronized void initProfile() {
        instance = new ApplicationProfileDudemeister();
    }

    /**
     * @return the preferences
     */
    public static synchronized ApplicationProfileDudemeister instance() {
        if (instance == null) {
            initProfile();
        }
        return instance;
    }

    /**
     * Applies the demo profile, used with a demo licence: local repositories
     * are on, and the demo repository can be restored. The local repository
     * group itself is not locked, since that would lock its folder and default
     * user as well (see LocalRepositorySettingsPanel).
     */
    public static void useDemoProfile() {
        ApplicationProfileDudemeister p = instance();
        synchronized (p) {
            p.profile.setProperty(ApplicationPreference.LocalRepository.name(), "true");
            p.profile.setProperty(ApplicationPreference.LocalRepositoryRestoreDemo.name(), "true");
            p.locked.add(ApplicationPreference.LocalRepositoryRestoreDemo);
        }
    }

    /**
     * @param preference the preference
     * @return true if the user may change it: neither it nor its group is locked
     */
    public synchronized boolean getEditability(ApplicationPreference preference) {
        for (ApplicationPreference p = preference; p != null; p = p.getGroup()) {
            if (locked.contains(p)) {
                return false;
            }
        }
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * @return the language of the user interface, an ISO 639 code
     */
    public String getApplicationLanguage() {
        return get(ApplicationPreference.ApplicationLanguage, Locale.getDefault().getLanguage());
    }

    public void setApplicationLanguage(String language) {
        set(ApplicationPreference.ApplicationLanguage, language);
    }

    /**
     * @return true if the models open at exit are opened again at the next start
     */
    public boolean isSaveSession() {
        return getBoolean(ApplicationPreference.SaveSession, true);
    }

    public void setSaveSession(boolean saveSession) {
        set(ApplicationPreference.SaveSession, Boolean.toString(saveSession));
    }

    /**
     * @return true if the user interface uses a font covering all scripts
     */
    public boolean isInternationalFont() {
        return getBoolean(ApplicationPreference.InternationalFont, false);
    }

    public void setInternationalFont(boolean internationalFont) {
        set(ApplicationPreference.InternationalFont, Boolean.toString(internationalFont));
    }

    public boolean isDrawShadows() {
        return getBoolean(ApplicationPreference.DrawShadows, true);
    }

    public boolean isUseMessenger() {
        return getBoolean(ApplicationPreference.UseMessenger, true);
    }

    /**
     * @return true if objects show their identity prefix
     */
    public boolean isUseObjectIdentity() {
        return getBoolean(ApplicationPreference.UseObjectIdentity, false);
    }

    /**
     * @return the tabs of the object information panel, in order, with their visibility
     */
    public List<OrderedObjectTabType> getOrderedObjectTabTypes() {
        String value = get(ApplicationPreference.OrderedObjectTabTypes, null);
        List<OrderedObjectTabType> tabs = new ArrayList<>();
        Set<TabType> seen = EnumSet.noneOf(TabType.class);
        if (value != null) {
            for (String entry : value.split(",")) {
                String[] parts = entry.trim().split(":");
                try {
                    TabType type = TabType.valueOf(parts[0]);
                    if (seen.add(type)) {
                        boolean visible = parts.length < 2 || Boolean.parseBoolean(parts[1]);
                        tabs.add(new OrderedObjectTabType(type, visible, tabs.size()));
                    }
                } catch (IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "Unknown object info tab {0}", parts[0]);
                }
            }
        }
        for (TabType type : TabType.values()) {
            if (seen.add(type)) {
                tabs.add(new OrderedObjectTabType(type, true, tabs.size()));
            }
        }
        return tabs;
    }

    /**
     * @param tabs the tabs of the object information panel with their
     *             visibility, ordered by their order number
     */
    public void setOrderedObjectTabTypes(List<OrderedObjectTabType> tabs) {
        List<OrderedObjectTabType> sorted = new ArrayList<>(tabs);
        sorted.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        StringBuilder sb = new StringBuilder();
        for (OrderedObjectTabType tab : sorted) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tab.getType().name()).append(':').append(tab.isVisible());
        }
        if (setValue(ApplicationPreference.OrderedObjectTabTypes, sb.toString())) {
            changes.firePropertyChange(ApplicationPreference.OrderedObjectTabTypes.toString(), null,
                    Collections.unmodifiableList(sorted));
        }
    }

    public boolean isLocalRepositoryEnabled() {
        return getBoolean(ApplicationPreference.LocalRepository, true);
    }

    public void setLocalRepositoryEnabled(boolean enabled) {
        set(ApplicationPreference.LocalRepository, Boolean.toString(enabled));
    }

    /**
     * @return the folder holding the local repositories; the setting
     * "repositoriesPath" (install.properties REPOSITORY_HOME) or, by default,
     * the folder "repositories" in ~/.2conciliate
     */
    public String getLocalRepositoryPath() {
        String path = ApplicationProperties.getProperty("repositoriesPath");
        if (!getEditability(ApplicationPreference.LocalRepositoryPath) || path == null) {
            String profilePath = profile.getProperty(ApplicationPreference.LocalRepositoryPath.name());
            if (profilePath != null) {
                return StringUtil.substituteEnviromentVariables(profilePath);
            }
        }
        return path != null ? path : new File(AppData.getBase(), "repositories").getPath();
    }

    public void setLocalRepositoryPath(String path) {
        if (!getEditability(ApplicationPreference.LocalRepositoryPath)) {
            return;
        }
        String old = getLocalRepositoryPath();
        ApplicationProperties.setProperty("repositoriesPath", path);
        ApplicationProperties.storeProperties();
        changes.firePropertyChange(ApplicationPreference.LocalRepositoryPath.toString(), old, path);
    }

    public boolean isLocalRepositoryFolderViewEnabled() {
        return getBoolean(ApplicationPreference.LocalRepositoryFolderView, true);
    }

    public boolean isLocalRepositoryBackupEnabled() {
        return getBoolean(ApplicationPreference.LocalRepositoryBackup, true);
    }

    public boolean isLocalRepositoryRestoreEnabled() {
        return getBoolean(ApplicationPreference.LocalRepositoryRestore, true);
    }

    public boolean isLocalRepositoryRestoreDemoEnabled() {
        return getBoolean(ApplicationPreference.LocalRepositoryRestoreDemo, false);
    }

    /**
     * @return the user name of the user local repositories are opened as; by default the system user's name
     */
    public String getLocalRepositoryDefaultUserUsername() {
        return get(ApplicationPreference.LocalRepositoryDefaultUserUsername,
                System.getProperty("user.name", "user").toLowerCase(Locale.ROOT));
    }

    public void setLocalRepositoryDefaultUserUsername(String username) {
        set(ApplicationPreference.LocalRepositoryDefaultUserUsername, username);
    }

    /**
     * The value of a preference: the profile's if locked, else the user's,
     * else the profile's, else the default.
     */
    private synchronized String get(ApplicationPreference pref, String defaultValue) {
        String profileValue = profile.getProperty(pref.name());
        if (profileValue != null && !getEditability(pref)) {
            return profileValue;
        }
        String userValue = ApplicationProperties.getProperty(KEY_PREFIX + pref.name());
        if (userValue != null) {
            return userValue;
        }
        return profileValue != null ? profileValue : defaultValue;
    }

    private boolean getBoolean(ApplicationPreference pref, boolean defaultValue) {
        return Boolean.parseBoolean(get(pref, Boolean.toString(defaultValue)).trim());
    }

    /**
     * Sets and stores a preference the user may change, and tells the listeners.
     */
    private void set(ApplicationPreference pref, String value) {
        String old = get(pref, null);
        if (setValue(pref, value)) {
            changes.firePropertyChange(pref.toString(), old, value);
        }
    }

    /**
     * @return true if the value was stored; false if the preference is locked
     */
    private boolean setValue(ApplicationPreference pref, String value) {
        if (!getEditability(pref)) {
            LOG.log(Level.WARNING, "Preference {0} is locked by the application profile", pref);
            return false;
        }
        ApplicationProperties.setProperty(KEY_PREFIX + pref.name(), value);
        ApplicationProperties.storeProperties();
        return true;
    }
}
