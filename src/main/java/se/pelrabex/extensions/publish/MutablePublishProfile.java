package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * A publish profile that can be changed, saved and removed.
 */
public interface MutablePublishProfile extends PublishProfile {

    /** Returns the identifier of the profile. */
    String getID();

    /** Sets the title of the profile. */
    void setTitle(String title);

    /** Sets the description of the profile. */
    void setDescription(String description);

    /** Sets the settings of the profile, as returned by {@link #getProfileData()}. */
    void setProfileData(byte[] data);

    /** Saves the profile. */
    void save() throws IOException;

    /** Removes the profile. */
    void remove() throws IOException;
}
