package se.pelrabex.profiles;

import galvovan.ApplicationProperties;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default profiles of the installation: the colour profile given to new
 * repositories and the web profile new publish profiles start from. They are
 * the files named by the settings "defaultColorProfile" and "defaultWebProfile"
 * (set from config/install.properties, see galvovan.InstallProperties).
 */
public class DefaultProfiles {

    private static final Logger LOG = Logger.getLogger(DefaultProfiles.class.getName());

    /**
     * The kinds of default profile.
     */
    public enum ProfileType {
        COLOR_PROFILE("defaultColorProfile"),
        WEB_PROFILE("defaultWebProfile");

        private final String setting;

        ProfileType(String setting) {
            this.setting = setting;
        }
    }

    private final Map<ProfileType, File> profiles = new EnumMap<>(ProfileType.class);
    private boolean loaded;

    /**
     * Reads which default profiles the installation names, and reports those
     * whose file is missing.
     */
    public void loadDefaultProfiles() {
        profiles.clear();
        for (ProfileType type : ProfileType.values()) {
            String path = ApplicationProperties.getProperty(type.setting);
            if (path == null || path.isBlank()) {
                continue;
            }
            File file = new File(path);
            if (file.isFile()) {
                LOG.log(Level.INFO, "Default {0}: {1}", new Object[]{type, file});
                profiles.put(type, file);
            } else {
                LOG.log(Level.WARNING, "Default {0} not found: {1}", new Object[]{type, file});
            }
        }
        loaded = true;
    }

    /**
     * @param type the kind of profile
     * @return the default profile file of that kind, or null if the
     * installation names none (or it is missing)
     */
    public File getDefaultProfile(ProfileType type) {
        if (!loaded) {
            loadDefaultProfiles();
        }
        return profiles.get(type);
    }
}
