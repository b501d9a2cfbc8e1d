package se.pelrabex.mt.rest;

import org.json.simple.JSONArray;

/**
 * The plug-in part of the repository server's web API, reached through
 * {@code MTStore.rest(PluginApiService.class)}. A plug-in is described by a JSON object with
 * {@code id}, {@code pluginId}/{@code plugin-id}, {@code name} and {@code version}.
 */
public interface PluginApiService {

    /**
     * Returns the plug-ins installed for the repository that suit the API version, as JSON objects with
     * {@code id}, {@code plugin-id}, {@code version}, {@code min-api-version} and {@code max-api-version-exclusive}.
     */
    JSONArray getActivePlugins(String apiVersion, int repositoryId);

    /** Returns the jar of an installed plug-in, by the {@code id} of {@link #getActivePlugins}. */
    byte[] downloadInstalledPlugin(String id);

    /** Returns all plug-ins the server offers, as JSON objects with {@code pluginId} and {@code name}. */
    JSONArray getPlugins();

    /** Returns the versions of a plug-in: a list {@code pluginVersions} of objects with {@code version}. */
    JsonData getPluginVersons(String pluginId);

    /** Returns the jar of the given version of a plug-in. */
    byte[] downloadPluginVersion(String pluginId, String version);
}
