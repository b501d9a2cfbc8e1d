package se.pelrabex.mt.gui.plugins;

import java.util.List;

/**
 * A plug-in offered by the server to the plug-in manager: its identifier,
 * name and versions, and the version installed on this computer, if any.
 */
public class PluginState {

    private final String id;
    private final String name;
    private final List<String> versions;
    private String installedVersion;

    public PluginState(String id, String name, List<String> versions) {
        this.id = id;
        this.name = name;
        this.versions = List.copyOf(versions);
    }

    /** Returns the plug-in's identifier, its bundle symbolic name. */
    public String getId() {
        return id;
    }

    /** Returns the plug-in's name. */
    public String getName() {
        return name;
    }

    /** Returns the versions the server has. */
    public List<String> getVersions() {
        return versions;
    }

    /** Returns the installed version, or null. */
    public String getInstalledVersion() {
        return installedVersion;
    }

    /** Sets the installed version, or null when none is. */
    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }
}
