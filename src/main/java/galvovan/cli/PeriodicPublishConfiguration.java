/*
 * Holds the periodic publication configuration as bound from JSON by Jackson: one set of
 * credentials shared by every publication, and a list of publications. Each publication names a
 * repository, workspace, server, publish profile and a destination. Together with the credentials,
 * each publication is turned into either a command-line argument array or a parameter map for the
 * export run. Required fields are checked in the constructors, so incomplete entries fail during
 * binding.
 */
package galvovan.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Representation of the configuration file for periodic publication.
 */
class PeriodicPublishConfiguration {

    /**
     * Shared by every publication; both converters read the username and password from here.
     */
    private Credential credentials;
    private List<Publication> publications;

    public PeriodicPublishConfiguration() {
    }

    public PeriodicPublishConfiguration(Credential credentials, List<Publication> publications) {
        this.credentials = credentials;
        this.publications = publications;
    }

    public Credential getCredentials() {
        return credentials;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    /**
     * The destination depends on uploadProfile: when it is null the array ends with --export
     * --output followed by target, otherwise --export --upload-profile followed by uploadProfile.
     */
    public String[] asCLIArguments(Publication publication) {
        //@formatter:off
        return new String[] {
            "--repository", publication.getRepository(),
            "--remote",
            "--username", credentials.getUsername(),
            "--password", credentials.getPassword(),
            "--server-id", publication.getServer(),
            "--workspace", publication.getWorkspace(),
            "--publish-profile", publication.getProfile(),
            "--export", publication.getUploadProfile() == null ? "--output" : "--upload-profile",
            publication.getUploadProfile() == null ? publication.getTarget() : publication.getUploadProfile()
        };
        //@formatter:on
    }

    /**
     * The valueless flags remote and export map to null. Here the destination is chosen by target,
     * so a publication with both target and uploadProfile yields output in the map but
     * upload-profile in the argument array. notifications is stored as the text true or false.
     */
    public Map<String, String> asParameterMap(Publication publication) {
        Map<String, String> result = new HashMap<>();
        result.put("repository", publication.getRepository());
        result.put("remote", null);
        result.put("username", credentials.getUsername());
        result.put("password", credentials.getPassword());
        result.put("server-id", publication.getServer());
        result.put("workspace", publication.getWorkspace());
        result.put("publish-profile", publication.getProfile());
        result.put("export", null);
        if (publication.getTarget() != null) {
            result.put("output", publication.getTarget());
        } else {
            result.put("upload-profile", publication.getUploadProfile());
        }
        result.put("notifications", Boolean.toString(publication.isNotifications()));
        return result;
    }

    /**
     * Both values are required; a missing username or password throws NullPointerException during
     * binding.
     */
    static class Credential {

        private final String username;
        private final String password;

        @JsonCreator
        Credential(@JsonProperty("username") String username, @JsonProperty("password") String password) {
            Objects.requireNonNull(username);
            Objects.requireNonNull(password);
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

    }

    static class Publication {

        private final String repository;
        private final String workspace;
        private final String server;
        private final String profile;
        private final String target;
        private final String uploadProfile;
        private final boolean notifications;

        /**
         * Accepts the text true or false in any letter case, so "TRUE" reads as true; any other
         * text, such as "yes", fails binding with a JsonMappingException.
         */
        public static class OptionalBooleanDeserializer extends JsonDeserializer<Boolean> {

            @Override
            public Boolean deserialize(JsonParser jp, DeserializationContext dc) throws IOException {
                if (jp.getText() == null) {
                    return false;
                }
                if (jp.getText().toLowerCase().equals("true")) {
                    return true;
                }
                if (jp.getText().toLowerCase().equals("false")) {
                    return false;
                }
                throw new JsonMappingException(jp, "'" + jp.getText() + "' is not case-ignoring equal to 'false' or 'true'.");
            }

        }

        /**
         * repository, workspace, server and profile are mandatory, and at least one of target and
         * uploadProfile must be present; otherwise a NullPointerException aborts construction.
         */
        @JsonCreator
        Publication(
            @JsonProperty("repository") String repository,
            @JsonProperty("workspace") String workspace,
            @JsonProperty("server") String server,
            @JsonProperty("profile") String profile,
            @JsonProperty("target") String target,
            @JsonProperty("uploadProfile") String uploadProfile,
            @JsonProperty("notifications") @JsonDeserialize(using = OptionalBooleanDeserializer.class) Boolean notifications) {
            Objects.requireNonNull(repository);
            Objects.requireNonNull(workspace);
            Objects.requireNonNull(server);
            Objects.requireNonNull(profile);
            if (target == null && uploadProfile == null) {
                throw new NullPointerException();
            }
            this.repository = repository;
            this.workspace = workspace;
            this.server = server;
            this.profile = profile;
            this.target = target;
            this.uploadProfile = uploadProfile;
            // Only an explicit false disables notifications; a missing value arrives as null and
            // becomes true.
            this.notifications = !Boolean.FALSE.equals(notifications);
        }

        public String getRepository() {
            return repository;
        }

        public String getWorkspace() {
            return workspace;
        }

        public String getServer() {
            return server;
        }

        public String getProfile() {
            return profile;
        }

        public String getTarget() {
            return target;
        }

        public String getUploadProfile() {
            return uploadProfile;
        }

        public boolean isNotifications() {
            return notifications;
        }

    }

}
