/*
 * Tests the static ApplicationProperties store against a temporary roaming folder. Values written
 * through the typed setters survive a store and a reload. Missing or unparsable values fall back
 * to the caller's default. Listeners registered for one key hear only that key, and only while
 * registered. Setup points the roaming property at the JUnit folder and loads the properties from
 * there, and cleanup restores the property.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationPropertiesTest {

    @TempDir
    Path roaming;

    private String previousRoaming;

    @BeforeEach
    void useTemporaryFolder() {
        previousRoaming = System.getProperty("2c8.appdata.roaming");
        System.setProperty("2c8.appdata.roaming", roaming.toString());
        ApplicationProperties.createProperties();
    }

    @AfterEach
    void restoreFolder() {
        if (previousRoaming == null) {
            System.clearProperty("2c8.appdata.roaming");
        } else {
            System.setProperty("2c8.appdata.roaming", previousRoaming);
        }
    }

    @Test
    void storedSettingsComeBackAfterReloading() {
        ApplicationProperties.setProperty("windowSize", "800x600");
        ApplicationProperties.setInt("navigation.bar.preferredsize", 3);
        ApplicationProperties.setBoolean("showTree", false);
        ApplicationProperties.storeProperties();
        // The file lands directly in the folder named by the roaming property.
        assertTrue(Files.isRegularFile(roaming.resolve(ApplicationProperties.FILE_NAME)));

        // Changed after storing, so the reload that follows must drop it and bring back 800x600.
        ApplicationProperties.setProperty("windowSize", "maximized"); // not stored
        ApplicationProperties.createProperties();

        assertEquals("800x600", ApplicationProperties.getProperty("windowSize"));
        // The default 2 differs from the stored 3, so a wrong lookup would show.
        assertEquals(3, ApplicationProperties.getInt("navigation.bar.preferredsize", 2));
        assertFalse(ApplicationProperties.getBoolean("showTree", true));
    }

    @Test
    void missingOrBadValuesGiveTheDefault() {
        ApplicationProperties.setProperty("treeWidth", "wide");
        // "wide" is not a number, so getInt gives the default 150 instead of failing.
        assertEquals(150, ApplicationProperties.getInt("treeWidth", 150));
        assertTrue(ApplicationProperties.getBoolean("repAdvancedView", true));
        assertEquals("O_COLLECTION", ApplicationProperties.getProperty("iconTheme", "O_COLLECTION"));

        // Setting null must leave the key unset, and still unset after a store and a reload.
        ApplicationProperties.setProperty("treeWidth", null);
        ApplicationProperties.storeProperties();
        ApplicationProperties.createProperties();
        assertNull(ApplicationProperties.getProperty("treeWidth"));
    }

    @Test
    void listenersHearChangesOfTheirKey() {
        List<Object> heard = new ArrayList<>();
        // Only the new value of each event is recorded, so the list shows which changes fired and
        // in what order.
        PropertyChangeListener listener = e -> heard.add(e.getNewValue());
        ApplicationProperties.addPropertyChangeListener("deactivatedDecorators", listener);
        ApplicationProperties.setProperty("deactivatedDecorators", "quickdraw");
        // A different key, which this listener must not hear.
        ApplicationProperties.setProperty("somethingElse", "x");
        ApplicationProperties.removePropertyChangeListener("deactivatedDecorators", listener);
        // Set after removal, so this change must not be heard either; only quickdraw remains.
        ApplicationProperties.setProperty("deactivatedDecorators", "none");
        assertEquals(List.of("quickdraw"), heard);
    }
}
