/*
 * Keeps favourite model identifiers as one semicolon-separated string property, favoriteModels, on
 * the repository connection from the extension framework's store. Each static method fetches the
 * connection and reads the string again, so nothing is cached between calls and every change is
 * written straight back.
 */
package se.pelrabex.mt.shell.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

public class FavoriteModels {

    private static final String FAVORITE_MODELS = "favoriteModels";

    private FavoriteModels() {
    }

    /**
     * An existing list goes through a HashSet, so a duplicate identifier is stored once but the
     * stored order may change. An absent or empty property is written as the identifier plus ";",
     * and split drops that trailing separator on read.
     */
    public static void addModelToFavorites(String modelUUID) {
        MTRepositoryConnection conn = ExtensionFramework.getStore().getRepositoryConnection();
        String s = conn.getStringProperty(FAVORITE_MODELS);
        String favoriteModelsSb;
        if (s != null && !s.isEmpty()) {
            Set<String> favoriteModels = new HashSet<>(Arrays.asList(s.split(";")));
            favoriteModels.add(modelUUID);
            favoriteModelsSb = String.join(";", favoriteModels);
        } else {
            favoriteModelsSb = modelUUID.concat(";");
        }
        conn.setStringProperty(FAVORITE_MODELS, favoriteModelsSb);
    }

    public static void removeModelFromFavorites(String modelUUID) {
        MTRepositoryConnection conn = ExtensionFramework.getStore().getRepositoryConnection();
        String s = conn.getStringProperty(FAVORITE_MODELS);
        if (s != null && !s.isEmpty()) {
            List<String> favoriteModels = new ArrayList<>(Arrays.asList(s.split(";")));
            // List.remove(Object) drops only the first matching entry. Removing the last one
            // stores an empty string, which the other methods treat like an absent property.
            favoriteModels.remove(modelUUID);
            String favoriteModelsSb = String.join(";", favoriteModels);
            conn.setStringProperty(FAVORITE_MODELS, favoriteModelsSb);
        }
    }

    public static List<String> getFavorites() {
        MTRepositoryConnection conn = ExtensionFramework.getStore().getRepositoryConnection();
        String s = conn.getStringProperty(FAVORITE_MODELS);
        if (s != null && !s.isEmpty()) {
            // Returns a fresh ArrayList, so callers may change it without touching the stored
            // string.
            return new ArrayList<>(Arrays.asList(s.split(";")));
        }
        return new ArrayList<>();
    }

    public static boolean isFavorite(String modelUUID) {
        MTRepositoryConnection conn = ExtensionFramework.getStore().getRepositoryConnection();
        String s = conn.getStringProperty(FAVORITE_MODELS);
        if (s != null && !s.isEmpty()) {
            List<String> favoriteModels = Arrays.asList(s.split(";"));
            return favoriteModels.stream().anyMatch(x -> x.equals(modelUUID));
        } else {
            return false;
        }
    }
}
