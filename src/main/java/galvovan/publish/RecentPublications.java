package galvovan.publish;

import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * The places the latest publications of the open repository went to, newest
 * first. They are kept in the repository connection's property
 * "recentPublications" as a JSON list, so each user and repository has its own.
 */
public class RecentPublications {

    private static final Logger LOG = Logger.getLogger(RecentPublications.class.getName());
    static final String PROPERTY = "recentPublications";
    static final int MAX_LOCATIONS = 20;

    private final MTRepositoryConnection connection;
    private final PropertyChangeListener listener = evt -> reload();
    private List<PublicationLocation> locations;

    /** Reads the recent publications of the open repository. */
    public RecentPublications() {
        this(ExtensionFramework.getStore().getRepositoryConnection());
    }

    RecentPublications(MTRepositoryConnection connection) {
        this.connection = connection;
        reload();
        connection.addPropertyChangeListener(PROPERTY, listener);
    }

    /** Returns the places of the recent publications, newest first. */
    public synchronized List<PublicationLocation> getLocations() {
        return Collections.unmodifiableList(locations);
    }

    /**
     * Puts the destination of a finished publication first. A destination that can
     * be neither browsed nor opened as a folder is not kept.
     */
    public synchronized void addLocation(UploadProfile profile) {
        URL browserURL = profile.isWebbable() ? profile.getURL() : null;
        URL fileURL = null;
        if (profile.isBrowsable()) {
            try {
                fileURL = profile.getBrowsableURL();
            } catch (MalformedURLException ex) {
                LOG.log(Level.WARNING, "No folder for the publication " + profile.getTitle(), ex);
            }
        }
        if (browserURL == null && fileURL == null) {
            return;
        }
        PublicationLocation location = new PublicationLocation(profile.getTitle(), browserURL, fileURL);
        List<PublicationLocation> updated = new ArrayList<>(locations);
        updated.remove(location);
        updated.add(0, location);
        while (updated.size() > MAX_LOCATIONS) {
            updated.remove(updated.size() - 1);
        }
        locations = updated;
        JSONArray array = new JSONArray();
        for (PublicationLocation l : updated) {
            JSONObject json = new JSONObject();
            json.put("title", l.getTitle());
            json.put("browserURL", l.getBrowserURL() == null ? null : l.getBrowserURL().toString());
            json.put("fileURL", l.getFileURL() == null ? null : l.getFileURL().toString());
            array.add(json);
        }
        connection.setStringProperty(PROPERTY, array.toJSONString());
    }

    /** Stops following changes of the list. */
    public void dispose() {
        connection.removePropertyChangeListener(PROPERTY, listener);
    }

    private synchronized void reload() {
        List<PublicationLocation> result = new ArrayList<>();
        String value = connection.getStringProperty(PROPERTY);
        if (value != null && !value.isEmpty()) {
            Object parsed = JSONValue.parse(value);
            if (parsed instanceof JSONArray array) {
                for (Object o : array) {
                    if (o instanceof JSONObject json) {
                        try {
                            result.add(new PublicationLocation((String) json.get("title"),
                                    toURL(json.get("browserURL")), toURL(json.get("fileURL"))));
                        } catch (MalformedURLException ex) {
                            LOG.log(Level.WARNING, "Skipping a recent publication with a bad address", ex);
                        }
                    }
                }
            } else {
                LOG.log(Level.WARNING, "Unreadable recent publications: {0}", value);
            }
        }
        locations = result;
    }

    private static URL toURL(Object value) throws MalformedURLException {
        return value == null ? null : new URL(value.toString());
    }

    /** Where a publication went: a web address, a folder, or both. */
    public static class PublicationLocation {

        private final String title;
        private final URL browserURL;
        private final URL fileURL;

        PublicationLocation(String title, URL browserURL, URL fileURL) {
            this.title = title;
            this.browserURL = browserURL;
            this.fileURL = fileURL;
        }

        /** Returns the title of the destination. */
        public String getTitle() {
            return title;
        }

        /** Returns the web address of the publication, or null. */
        public URL getBrowserURL() {
            return browserURL;
        }

        /** Returns the folder of the publication, or null. */
        public URL getFileURL() {
            return fileURL;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PublicationLocation other && Objects.equals(title, other.title)
                    && Objects.equals(String.valueOf(browserURL), String.valueOf(other.browserURL))
                    && Objects.equals(String.valueOf(fileURL), String.valueOf(other.fileURL));
        }

        @Override
        public int hashCode() {
            return Objects.hash(title, String.valueOf(browserURL), String.valueOf(fileURL));
        }
    }
}
