/*
 * Tests that a folder-copy upload profile replaces an earlier publication in its target folder.
 * Entries accepted by the filter given to upload are deleted, the new pages are copied in, other
 * files stay, and afterwards the profile points at the copied index.html.
 */
package galvovan.publish.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCopyUploadProfileTest {

    @TempDir
    Path dir;

    @Test
    void uploadReplacesThePreviousPublicationAndKeepsOtherFiles() throws Exception {
        Path target = dir.resolve("target");
        Files.createDirectories(target.resolve("old-pages"));
        Files.writeString(target.resolve("old-pages/page.html"), "old");
        Files.writeString(target.resolve("notes.txt"), "mine");
        Path source = dir.resolve("published");
        Files.createDirectories(source.resolve("pages"));
        Files.writeString(source.resolve("index.html"), "new");
        Files.writeString(source.resolve("pages/a.html"), "a");

        FileCopyUploadProfile profile = (FileCopyUploadProfile) new FileCopyUploadService()
                .createProfile("Intranet", null);
        profile.setFolder(target.toFile());
        assertTrue(profile.testConnection());
        // The profile is not webbable before the first upload and is webbable after it.
        assertFalse(profile.isWebbable());

        // The filter gets each path and name and here accepts only old-pages, so notes.txt must
        // survive the upload.
        profile.upload(source.toFile(), (path, name) -> name.startsWith("old-"), null);

        assertFalse(Files.exists(target.resolve("old-pages")));
        assertEquals("mine", Files.readString(target.resolve("notes.txt")));
        assertEquals("new", Files.readString(target.resolve("index.html")));
        assertEquals("a", Files.readString(target.resolve("pages/a.html")));
        assertTrue(profile.isWebbable());
        // The URL is the file URL of index.html in the target folder.
        assertEquals(target.resolve("index.html").toUri().toURL(), profile.getURL());
    }
}
