package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * A publish profile: the settings of one kind of publication.
 */
public interface PublishProfile {

    /** Returns the title of the profile. */
    String getTitle();

    /** Returns the description of the profile, or null. */
    String getDescription();

    /** Returns the profile type, for instance "2conciliate_report_profile". */
    String getType();

    /** Returns the settings of the profile in the form its service stores them, loading them if needed. */
    byte[] getProfileData() throws IOException;
}
