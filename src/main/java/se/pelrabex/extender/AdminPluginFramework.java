/*
 * Lets an administrator browse the plug-ins the remote store offers. showPluginManager builds the
 * full plug-in list before opening the dialog, and downloadPlugin fetches one version's bytes
 * through the same REST service. Both depend on the store that ExtensionFramework.getStore()
 * returns.
 */
package se.pelrabex.extender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.json.simple.JSONObject;

import se.pelrabex.mt.gui.plugins.PluginState;
import se.pelrabex.mt.gui.plugins.PluginsDialog;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.PluginApiService;

public class AdminPluginFramework {

    public static void showPluginManager(JFrame parent) {
        try {
            // The plug-in list is fetched before the dialog exists, so if a request fails no
            // dialog is shown and the IOException is rethrown unchecked.
            PluginsDialog dialog = new PluginsDialog(parent, true, getAvailablePlugins());
            dialog.setTitle("Plugin Manager");
            dialog.setSize(500, 400);
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static byte[] downloadPlugin(String pluginId, String version) {
        PluginApiService service = ExtensionFramework.getStore().rest(PluginApiService.class);
        return service.downloadPluginVersion(pluginId, version);
    }

    private static List<PluginState> getAvailablePlugins() throws IOException {
        List<PluginState> plugins = new ArrayList<>();
        if (!ExtensionFramework.getStore().isRemote()) {
            return plugins; // as PluginFramework.start: a local store has no server offering plug-ins
        }
        PluginApiService service = ExtensionFramework.getStore().rest(PluginApiService.class);
        // Each plug-in costs one more request, because its versions are listed separately. Each
        // PluginState holds the ID, the name and the version strings in the order the service
        // returns them.
        for (Object plugin : service.getPlugins()) {
            JSONObject pluginJson = (JSONObject) plugin;
            String pluginId = (String) pluginJson.get("pluginId");
            String pluginName = (String) pluginJson.get("name");
            List<String> versions = new ArrayList<>();
            JsonData pluginVersonsData = service.getPluginVersons(pluginId);
            for (Object version : pluginVersonsData.getList("pluginVersions")) {
                JsonData versionJson = (JsonData) version;
                versions.add(versionJson.getString("version"));
            }
            plugins.add(new PluginState(pluginId, pluginName, versions));
        }
        return plugins;
    }
}
