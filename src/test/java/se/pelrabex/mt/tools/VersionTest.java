/*
 * Checks the ordering and the text form of Version. Parts compare as numbers, a missing trailing
 * part counts as zero, and beta, release-candidate and snapshot builds of a version sort before
 * its release. It also checks that toString and valueOf round-trip, and that text which is not a
 * version is refused.
 */
package se.pelrabex.mt.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void numbersCompareNumerically() {
        // The comparison is numeric, not textual: 11 beats 9, although "9" would sort after "11"
        // as text.
        assertTrue(Version.valueOf("2026.1.11").compareTo(Version.valueOf("2026.1.9")) > 0);
        assertTrue(Version.valueOf("2026.2").compareTo(Version.valueOf("2026.1.11")) > 0);
        assertTrue(Version.valueOf("5.3.0").compareTo(Version.valueOf("2025.1")) < 0);
        // A missing patch number compares equal to an explicit 0.
        assertEquals(0, Version.valueOf("2025.1").compareTo(Version.valueOf("2025.1.0")));
    }

    @Test
    void preReleasesComeBeforeTheRelease() {
        Version beta2 = new Version(2026, 1, 11, true, false, 2, 0, false);
        Version beta4 = new Version(2026, 1, 11, true, false, 4, 0, false);
        Version rc1 = new Version(2026, 1, 11, false, true, 0, 1, false);
        Version snapshot = new Version(2026, 1, 11, false, false, 0, 0, true);
        Version release = new Version(2026, 1, 11, false, false, 0, 0, false);
        Version previous = Version.valueOf("2026.1.10");

        List<Version> versions = new ArrayList<>(List.of(release, rc1, snapshot, beta4, previous, beta2));
        versions.sort(null);
        // Sorting with null uses the natural order, lowest first: the earlier patch, beta 2, beta
        // 4, rc1, the snapshot, then the release.
        assertEquals(List.of(previous, beta2, beta4, rc1, snapshot, release), versions);
    }

    @Test
    void textRoundTrips() {
        Version rc = new Version(2026, 1, 11, false, true, 4, 1, false);
        // Only the rc number appears in the text and the 4 passed before it does not, yet the
        // parsed version must still equal rc.
        assertEquals("2026.1.11-rc1", rc.toString());
        assertEquals(rc, Version.valueOf(rc.toString()));
        assertEquals("2026.1.11-beta4-SNAPSHOT",
                Version.valueOf("2026.1.11-beta4-SNAPSHOT").toString());
        // Text without a version number is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Version.valueOf("latest"));
    }
}
