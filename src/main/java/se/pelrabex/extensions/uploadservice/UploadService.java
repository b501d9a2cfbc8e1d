package se.pelrabex.extensions.uploadservice;

import java.util.List;

import javax.swing.Icon;

/**
 * Uploads publications to one kind of destination and manages its upload
 * profiles.
 */
public interface UploadService {

    /** Returns the identifier of the service. */
    String getId();

    /** Returns the display name of the service. */
    String getName();

    /** Returns the small icon of the service. */
    Icon getSmallIcon();

    /** Tells whether the user may create profiles of this service. */
    boolean isCreatable();

    /** Tells whether the profile belongs to this service. */
    boolean isCompatible(UploadProfile profile) throws UploadProfileException;

    /** Loads the stored profiles of this service. */
    List<UploadProfile> loadProfiles() throws UploadProfileException;

    /** Creates a new, unsaved profile. */
    UploadProfile createProfile(String title, String description) throws UploadProfileException;

    /** Returns the warning to show before uploading with the profile, or null when there is none. */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile);
}
