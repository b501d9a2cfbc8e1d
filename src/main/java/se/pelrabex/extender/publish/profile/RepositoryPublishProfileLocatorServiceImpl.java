/*
 * Reads and writes publish profiles kept as string properties of the repository connection that
 * the MTStore service supplies. findProfiles turns the comma-separated id list into profiles, and
 * the Base64 data is only fetched on the first call to getProfileData. newProfile creates an
 * unsaved profile with a random UUID. save writes its properties and appends its id, while remove
 * drops the id and blanks the data. Each access looks the connection up again, so it always acts
 * on whichever repository is currently open.
 */
package se.pelrabex.extender.publish.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * Finds the publish profiles stored in the open repository. They are kept in
 * the repository's properties: {@value #IDS} lists the profile ids, comma
 * separated, and each profile has the properties publishProfile.&lt;id&gt;.type,
 * .title, .description and .data (the profile data, Base64).
 */
public class RepositoryPublishProfileLocatorServiceImpl implements PublishProfileLocatorService {

    static final String IDS = "publishProfiles";
    private static final String PREFIX = "publishProfile.";

    @Override
    public String getName() {
        return "Repository";
    }

    @Override
    public Collection<PublishProfile> findProfiles() throws IOException {
        MTRepositoryConnection connection = repositoryConnection();
        List<PublishProfile> result = new ArrayList<>();
        // Without an MTStore service or an open repository, an empty list is returned instead of
        // an error.
        if (connection == null) {
            return result;
        }
        for (String id : ids(connection)) {
            String type = connection.getStringProperty(PREFIX + id + ".type");
            String description = connection.getStringProperty(PREFIX + id + ".description");
            // Ids without a type property are skipped. save stores a null description as an empty
            // string, and that is mapped back to null here. The title is not mapped this way.
            if (type != null) {
                result.add(new RepositoryPublishProfile(id, type,
                        connection.getStringProperty(PREFIX + id + ".title"),
                        description == null || description.isEmpty() ? null : description));
            }
        }
        return result;
    }

    /** Returns a new profile of the type, kept in the open repository once it is saved. */
    public static MutablePublishProfile newProfile(String type, String title, String description, byte[] data) {
        RepositoryPublishProfile profile = new RepositoryPublishProfile(UUID.randomUUID().toString(), type, title,
                description);
        // Because the data is not null, save will write it.
        profile.data = data;
        return profile;
    }

    private static MTRepositoryConnection repositoryConnection() {
        MTStore store = ExtensionFramework.getService(MTStore.class);
        return store == null ? null : store.getRepositoryConnection();
    }

    private static Set<String> ids(MTRepositoryConnection connection) {
        String ids = connection.getStringProperty(IDS);
        Set<String> result = new LinkedHashSet<>();
        if (ids != null) {
            // Example: " a, ,b,a " yields [a, b], because parts are trimmed, empty parts are
            // dropped, and the LinkedHashSet keeps first-seen order while removing duplicates.
            Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        }
        return result;
    }

    /**
     * A publish profile stored in the repository's properties.
     */
    private static final class RepositoryPublishProfile implements MutablePublishProfile {

        private final String id;
        private final String type;
        private String title;
        private String description;
        private byte[] data;

        RepositoryPublishProfile(String id, String type, String title, String description) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.description = description;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public byte[] getProfileData() throws IOException {
            // The data is loaded once and cached, and a missing property gives an empty array.
            // Each call returns a copy, so callers cannot alter the cached bytes.
            if (data == null) {
                String stored = connection().getStringProperty(PREFIX + id + ".data");
                data = stored == null ? new byte[0] : Base64.getDecoder().decode(stored);
            }
            return data.clone();
        }

        @Override
        public void setProfileData(byte[] data) {
            this.data = data.clone();
        }

        @Override
        public void save() throws IOException {
            MTRepositoryConnection connection = connection();
            connection.setStringProperty(PREFIX + id + ".type", type);
            connection.setStringProperty(PREFIX + id + ".title", title == null ? "" : title);
            connection.setStringProperty(PREFIX + id + ".description", description == null ? "" : description);
            // While the data is still null (never loaded or set), the stored data is left
            // untouched. So renaming a found profile and saving it keeps its data.
            if (data != null) {
                connection.setStringProperty(PREFIX + id + ".data", Base64.getEncoder().encodeToString(data));
            }
            Set<String> ids = ids(connection);
            // The id list is only rewritten when the id is new, and the new id is appended.
            // Example: "a,b" plus c gives "a,b,c", while saving b again writes nothing.
            if (ids.add(id)) {
                connection.setStringProperty(IDS, String.join(",", ids));
            }
        }

        @Override
        public void remove() throws IOException {
            MTRepositoryConnection connection = connection();
            Set<String> ids = ids(connection);
            if (ids.remove(id)) {
                connection.setStringProperty(IDS, String.join(",", ids));
            }
            // Type, title and description stay stored. The profile disappears from findProfiles
            // because that method follows the id list.
            connection.setStringProperty(PREFIX + id + ".data", "");
        }

        /**
         * Profile operations, unlike findProfiles, fail with an IOException when no repository is
         * open.
         */
        private static MTRepositoryConnection connection() throws IOException {
            MTRepositoryConnection connection = repositoryConnection();
            if (connection == null) {
                throw new IOException("No repository is open");
            }
            return connection;
        }
    }
}
