package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A destination of publications, such as a folder or a web server, with the
 * way to upload to it.
 */
public interface UploadProfile {

    /** Returns the identifier of the profile. */
    String getID();

    /** Returns the title of the profile. */
    String getTitle();

    /** Returns the description of the profile, or null. */
    String getDescription();

    /** Tells whether the user may edit and remove the profile. */
    boolean isEditable();

    /** Saves the profile. */
    void save() throws IOException;

    /** Removes the profile. */
    void remove() throws IOException;

    /** Returns the URL the publication is reached at. */
    URL getURL();

    /** Tells whether the publication can be opened in a web browser. */
    boolean isWebbable();

    /** Tells whether the destination can be opened as a folder. */
    boolean isBrowsable();

    /** Returns the URL of the destination folder. */
    URL getBrowsableURL() throws MalformedURLException;

    /** Returns the class of the upload service this profile belongs to. */
    Class<? extends UploadService> getUploadService();

    /**
     * Uploads the published files to the destination.
     *
     * @param source the folder holding the published files
     * @param removeExistingFilter tells, for a path and its file name, whether a file of a previous
     *            publication is removed first
     * @param progress receives the progress
     */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException;

    /** Tests whether the destination can be reached; a profile without a test reports true. */
    default boolean testConnection() throws IOException {
        return true;
    }

    /** Tells whether the subscribers are notified of publications to this destination; not by default. */
    default boolean isNotifySubscribers() {
        return false;
    }
}
