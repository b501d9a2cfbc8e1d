/*
 * Checks what the static profile reports after switching to the demo profile, with all settings
 * kept in a temporary roaming folder. Setup points the roaming property at the JUnit folder,
 * reloads the properties from it and resets the profile. Cleanup resets the profile again before
 * restoring the property, so the demo profile does not carry over into later tests in the same
 * JVM.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The demo profile a demo licence adds: local repositories stay on, and the settings dialog can still
 * move their folder.
 */
class ApplicationProfileDudemeisterTest {

    @TempDir
    Path roaming;

    private String previousRoaming;

    @BeforeEach
    void useTemporaryFolder() {
        previousRoaming = System.getProperty("2c8.appdata.roaming");
        System.setProperty("2c8.appdata.roaming", roaming.toString());
        // Created after the property is set, so the properties come from the temporary folder.
        ApplicationProperties.createProperties();
        ApplicationProfileDudemeister.initProfile();
    }

    @AfterEach
    void restoreFolder() {
        // The profile is static, so useDemoProfile would stay in effect for the rest of the JVM
        // without this reset.
        ApplicationProfileDudemeister.initProfile();
        if (previousRoaming == null) {
            System.clearProperty("2c8.appdata.roaming");
        } else {
            System.setProperty("2c8.appdata.roaming", previousRoaming);
        }
    }

    @Test
    void theDemoProfileKeepsTheRepositoryFolderMovable() {
        ApplicationProfileDudemeister.useDemoProfile();
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();

        assertTrue(profile.isLocalRepositoryEnabled());
        // The restore-demo preference is shown but locked, while the path preference below stays
        // editable.
        assertFalse(profile.getEditability(ApplicationPreference.LocalRepositoryRestoreDemo));
        assertTrue(profile.getEditability(ApplicationPreference.LocalRepositoryPath));
        String moved = roaming.resolve("moved").toString();
        // The new path lies inside the temporary folder, and the getter must give back exactly the
        // string that was set.
        profile.setLocalRepositoryPath(moved);
        assertEquals(moved, profile.getLocalRepositoryPath());
    }
}
