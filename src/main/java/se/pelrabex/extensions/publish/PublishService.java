package se.pelrabex.extensions.publish;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Publishes models with the profiles of one profile type, for instance web
 * pages or a report.
 */
public interface PublishService {

    /** Identifies the part of the profile editor that holds a setting. */
    interface ProfileEditorKey {
    }

    /** Receives the explanation when a profile is not valid for publishing. */
    interface InvalidMessage {

        /** Sets the title of the message. */
        void setTitle(String title);

        /** Sets the description of what is wrong. */
        void setDescription(String description);

        /** Tells that a setting of the profile is wrong, with the question whether to edit it there. */
        void setErrorInProfile(String title, String question, ProfileEditorKey key);
    }

    /** Returns the display name of the service. */
    String getName();

    /** Returns the small icon of the service. */
    Icon getSmallIcon();

    /** Returns the position of the service in lists; lower comes first. */
    int getDisplayPreference();

    /** Returns the type of the profiles the service handles. */
    String getProfileType();

    /** Tells whether new profiles can be created with this service. */
    boolean isCreatable();

    /** Tells whether profiles of this service can be edited. */
    boolean isEditable();

    /** Tells whether the service handles the profile. */
    boolean isCompatible(PublishProfile profile);

    /** Creates a new profile with the given title. */
    MutablePublishProfile createProfile(String title);

    /** Opens the editor of the profile; onSave runs when the user saves it. */
    void editProfile(Window owner, MutablePublishProfile profile, Runnable onSave);

    /** Opens the editor of the profile at the given part; onSave runs when the user saves it. */
    void editProfile(Window owner, MutablePublishProfile profile, ProfileEditorKey key, Runnable onSave);

    /** Tells whether the file is an exported profile that this service can import. */
    boolean isImportCompatible(File file);

    /** Imports a profile from an exported profile file (.publishx). */
    PublishProfile importProfile(File file) throws IOException;

    /** Exports the profile to the file. */
    void exportProfile(PublishProfile profile, File file) throws IOException;

    /** Checks the profile before publishing; tells the problem to the message and returns false when invalid. */
    boolean validateBeforePublish(PublishProfile profile, InvalidMessage message, Map<String, Object> session);

    /** Tells whether publications of this service go to a destination chosen by an upload profile. */
    boolean isDestinationAware();

    /** Returns the editor of the settings asked just before publishing, or null when there are none. */
    JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile,
            Map<String, Object> properties);

    /** Tells whether publishing with the profile always overwrites the previous publication. */
    boolean isAlwaysOverwrite(PublishProfile profile);

    /**
     * Publishes with the profile and uploads the result with the upload
     * profile, reporting progress.
     *
     * @param profile the publish profile
     * @param uploadProfile where the result goes, or null when the service is not destination aware
     * @param progress receives the progress
     * @param properties publication properties, such as "content" and "language"
     * @param notifySubscribers whether the subscribers are notified of the publication
     * @param session values kept between the steps of one publication
     */
    void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session)
            throws IOException;
}
