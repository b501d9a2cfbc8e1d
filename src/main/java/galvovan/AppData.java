package galvovan;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.Version;

/**
 * The application's data folders, under ~/.2conciliate, published as system
 * properties (a value given with -D on the command line wins):
 * <ul>
 * <li>2c8.appdata.local: local/&lt;major.minor&gt; — plug-ins, caches and
 * logs of this version;</li>
 * <li>2c8.appdata.roaming: roaming — the user's settings file and
 * configuration;</li>
 * <li>2c8.appdata.settings: settings — colour and export profiles.</li>
 * </ul>
 */
public class AppData {

    private static final Logger LOG = Logger.getLogger(AppData.class.getName());

    private final File local;

    /**
     * Sets the folder properties and creates the folders.
     *
     * @param version the running version; it names the local folder
     */
    public AppData(Version version) {
        File base = getBase();
        local = folder("2c8.appdata.local", new File(new File(base, "local"),
                version.getMajor() + "." + version.getMinor()));
        folder("2c8.appdata.roaming", new File(base, "roaming"));
        folder("2c8.appdata.settings", new File(base, "settings"));
    }

    /**
     * @return the local data folder of this version
     */
    public File getLocal() {
        return local;
    }

    /**
     * @return the folder holding all the application's data, ~/.2conciliate
     */
    static File getBase() {
        return new File(System.getProperty("user.home"), ".2conciliate");
    }

    private static File folder(String property, File defaultFolder) {
        String given = System.getProperty(property);
        File folder = given != null ? new File(given) : defaultFolder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LOG.log(Level.SEVERE, "Could not create the folder {0}", folder);
        }
        System.setProperty(property, folder.getAbsolutePath());
        return folder;
    }
}
