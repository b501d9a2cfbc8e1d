/*
 * Brings the plug-in jars in the extension folder into line with the plug-ins active for a
 * repository. start first deletes cache entries older than the timeout, then checks each jar in
 * the folder against the active list. Jars that are not active move to the cache, jars at another
 * version are replaced, and active plug-ins not yet present are taken from the cache or
 * downloaded. For a local store the active list is empty, so every plug-in jar moves to the cache
 * and jars from the local folder are copied in. validatePlugins fills installedPlugins, which
 * tells installPlugins what to skip, so the two must run in that order.
 */
package se.pelrabex.extender;

import galvovan.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.rest.PluginApiService;

public class PluginFramework {

    private PluginApiService pluginService;
    private final String ID = "id";
    private final String PLUGIN_ID = "plugin-id";
    private final String VERSION = "version";
    private final String MIN_API_VERSION = "min-api-version";
    private final String MAX_API_VERSION = "max-api-version-exclusive";
    /**
     * 43200 minutes is 30 days, counted from a cached file's creation time.
     */
    private final long CACHE_TIMEOUT_MINUTES = 43200;
    private final String EXT_SYSTEM_PROPERTY = "2c8.ext";
    private final String EXT_CACHE_SYSTEM_PROPERTY = "2c8.ext.cache";
    private final String EXT_LOCAL_SYSTEM_PROPERTY = "2c8.ext.local";

    private String api_version;
    private final File EXT;
    private final File EXT_CACHE;
    private final File EXT_LOCAL;

    private JSONArray activePlugins = new JSONArray();
    private final Set<String> installedPlugins = new HashSet<>();
    private final long repositoryId;
    MTStore store;

    public PluginFramework(MTStore store, long repositoryId) {
        this.store = store;

        // The three folders come from system properties. If one is unset, System.getProperty
        // returns null and the File constructor throws NullPointerException.
        EXT = new File(System.getProperty(EXT_SYSTEM_PROPERTY));
        EXT_CACHE = new File(System.getProperty(EXT_CACHE_SYSTEM_PROPERTY));
        EXT_LOCAL = new File(System.getProperty(EXT_LOCAL_SYSTEM_PROPERTY));
        this.repositoryId = repositoryId;
    }

    public void start() {

        // Runs first, so expired files are deleted before installFromCache could reuse them.
        validateCache();

        if (!store.isRemote()) {
            // With no active plug-ins, every plug-in jar in the folder counts as inactive and
            // moves to the cache before the local jars are copied in.
            activePlugins.clear();
            try {
                validatePlugins();
                installLocal();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // Only major and minor are sent; for example, major 3 and minor 4 give "3.4".
        this.api_version = Application.getVersion().getMajor() + "." + Application.getVersion().getMinor();

        this.pluginService = store.rest(PluginApiService.class);
        this.activePlugins = pluginService.getActivePlugins(this.api_version, (int) this.repositoryId);

        try {
            validatePlugins();
            installPlugins();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void installPlugins() throws IOException {
        for (Object obj : activePlugins) {
            JSONObject plugin = (JSONObject) obj;
            // Skips plug-ins that validatePlugins found in the folder, including ones it has just
            // updated.
            if (!installedPlugins.contains(plugin.get(PLUGIN_ID).toString())) {
                installPlugin(plugin);
            }
        }
    }

    private void installPlugin(JSONObject plugin) throws IOException {
        JSONObject jsonPlugin = plugin;
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Installing plugin: " + jsonPlugin.get(PLUGIN_ID).toString());

        // A matching file in the cache is moved back instead of downloaded. Otherwise the bytes
        // are fetched by the record's id field, not by plugin-id, and written under the name from
        // buildPluginName, overwriting any file of that name.
        if (!installFromCache(plugin)) {
            String id = jsonPlugin.get(ID).toString();
            byte[] pluginData = pluginService.downloadInstalledPlugin(id);
            Path path = getPluginPath(plugin);
            Files.write(path, pluginData);
        }
    }

    private void installLocal() throws IOException {
        File[] files = EXT_LOCAL.listFiles();
        // Copies only regular files ending in .jar that sit directly in the local folder,
        // replacing files of the same name. If the folder is missing, listFiles returns null and
        // nothing is copied.
        if (files != null)
            for (File file : files)
                if (file.isFile() && file.getName().endsWith(".jar"))
                    Files.copy(file.toPath(), EXT.toPath().resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
    }

    private void uninstallPlugin(File plugin) throws IOException {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Uninstalling plugin: " + plugin.getName());
        // The jar keeps its own file name in the cache, so installFromCache finds it later only if
        // that name matches plugin-id-version.jar. Resetting all three times after the move makes
        // the cache timeout count from the uninstall, not from when the jar was first written.
        Files.move(plugin.toPath(), EXT_CACHE.toPath().resolve(plugin.getName()), StandardCopyOption.REPLACE_EXISTING);

        // Get the current date and time
        LocalDateTime now = LocalDateTime.now();

        // Convert LocalDateTime to FileTime
        FileTime newCreationTime = FileTime.from(now.atZone(ZoneId.systemDefault()).toInstant());

        // Set new creation time for the file
        Files.getFileAttributeView(EXT_CACHE.toPath().resolve(plugin.getName()), BasicFileAttributeView.class)
                .setTimes(newCreationTime, newCreationTime, newCreationTime);
    }

    private void updatePlugin(File currentPlugin, JSONObject updatedPlugin) throws IOException {
        // The old jar goes to the cache before the new version is looked up, and the new version
        // is taken from the cache if it is already there.
        uninstallPlugin(currentPlugin);
        installPlugin(updatedPlugin);
    }

    public boolean installFromCache(JSONObject plugin) throws IOException {
        File[] files = EXT_CACHE.listFiles();
        if (files == null)
            return false;
        for (File file : files)
            if (file.isFile() && file.getName().equals(buildPluginName(plugin))) {
                Path path = getPluginPath(plugin);
                Files.move(file.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        return false;
    }

    private void validatePlugins() throws IOException {
        File[] files = EXT.listFiles();

        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".jar")) {
                continue;
            }

            String pluginId;
            String pluginVersion;

            // Try-with-resources closes the jar before it may be moved below. A jar without a
            // manifest gets empty attributes, so both values are null and the jar is only logged,
            // not moved.
            try (JarFile plugin = new JarFile(file)) {
                Manifest manifest = plugin.getManifest();
                Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();

                pluginVersion = attributes.getValue("Bundle-Version");
                pluginId = attributes.getValue("Bundle-SymbolicName");

                installedPlugins.add(pluginId);
            }
            if (pluginId == null || pluginVersion == null) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, file.getAbsolutePath() + " is not a plugin");
                continue;
            }
            boolean uninstallRequired = true;
            // A jar is kept when an active entry has the same plugin-id, and replaced when the
            // versions differ beyond trailing .0 parts. Jars that match no entry are removed from
            // installedPlugins and moved to the cache.
            for (Object obj : activePlugins) {
                JSONObject activePlugin = (JSONObject) obj;
                if (activePlugin.get(PLUGIN_ID).equals(pluginId)) {
                    uninstallRequired = false;
                    if (!isSameVersion(pluginVersion, activePlugin.get(VERSION).toString())) {
                        updatePlugin(file, activePlugin);
                    }
                }
            }
            if (uninstallRequired) {
                installedPlugins.remove(pluginId);
                uninstallPlugin(file);
            }
        }
    }

    private boolean isSameVersion(String v1, String v2) {
        return Objects.equals(versionWithoutTrailingZeroVersions(v1), versionWithoutTrailingZeroVersions(v2));
    }

    private String versionWithoutTrailingZeroVersions(String version) {
        while (version != null && version.endsWith(".0")) {
            version = version.substring(0, version.length() - 2);
        }
        return version;

    }

    private void validateCache() {
        try {
            File[] files = EXT_CACHE.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                Path filePath = file.toPath();
                BasicFileAttributes attrs;

                // Any failure to read attributes or to delete a file stops the scan and is
                // rethrown unchecked, so start fails as well.
                attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                FileTime creationTime = attrs.creationTime();

                LocalDateTime fileCreationDateTime = creationTime.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime();
                LocalDateTime now = LocalDateTime.now();

                Duration duration = Duration.between(fileCreationDateTime, now);

                if (duration.toMinutes() > CACHE_TIMEOUT_MINUTES) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, file.getAbsolutePath() + " has exceeded time limit of 43200 minutes, removing from cache");
                    Files.delete(filePath);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Path getPluginPath(JSONObject plugin) {
        return Paths.get(EXT.getAbsolutePath() + "/" + buildPluginName(plugin));
    }

    private Path getCachePath(JSONObject plugin) {
        return Paths.get(EXT_CACHE.getAbsolutePath() + "/" + buildPluginName(plugin));
    }

    private String buildPluginName(JSONObject plugin) {
        // Built from the string forms of the JSON values; a missing key shows up as the text null.
        return plugin.get(PLUGIN_ID) + "-" + plugin.get(VERSION) + ".jar";
    }
}
