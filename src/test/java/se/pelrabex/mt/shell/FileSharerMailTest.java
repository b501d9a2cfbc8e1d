package se.pelrabex.mt.shell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .eml draft FileSharer writes when it shares a model's picture through the mail program (its Windows
 * and macOS path; on Linux it offers a save dialog): an unsent message with the picture attached.
 */
class FileSharerMailTest {

    @TempDir
    Path dir;

    @Test
    void theDraftIsAnUnsentMessageWithThePictureAttached() throws Exception {
        // Only these bytes are written. The attachment is compared byte for byte, so they do not
        // need to make a whole picture.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        File picture = Files.write(dir.resolve("Order handling.png"), png).toFile();
        // Going back one second allows for file systems with coarse modification times, so a draft
        // written during this test still counts as new.
        long before = System.currentTimeMillis() - 1000;

        // MailSharer is a nested class, reached by its binary name with "$".
        Method open = Class.forName(FileSharer.class.getName() + "$MailSharer")
                .getDeclaredMethod("openMailWithAttachmentInDefaultApp", String.class, String.class, File.class);
        open.setAccessible(true);
        // result stays null when the call throws, and draft() then looks for the newest matching
        // file.
        Object result = null;
        try {
            result = open.invoke(null, "<p>See the model</p>", "A model", picture);
        } catch (InvocationTargetException noDesktop) {
            // the draft is written before the mail program is asked to open it
        }
        Path eml = draft(result, before);

        MimeMessage message;
        try (InputStream in = Files.newInputStream(eml)) {
            // A null session is enough to parse a message from a stream.
            message = new MimeMessage(null, in);
        }
        assertEquals("A model", message.getSubject());
        // The header marks the file as an unsent message, so the mail program opens it as a draft.
        assertEquals("1", message.getHeader("X-Unsent", null));
        MimeMultipart parts = (MimeMultipart) message.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("<p>See the model</p>", parts.getBodyPart(0).getContent());
        Part attachment = parts.getBodyPart(1);
        // The file name can be encoded in the header, so it is decoded before it is compared.
        assertEquals("Order handling.png", jakarta.mail.internet.MimeUtility.decodeText(attachment.getFileName()));
        try (InputStream in = attachment.getInputStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /** The draft named by the result (when the mail program could not open it), or the newest one written. */
    private static Path draft(Object result, long since) throws Exception {
        if (result != null) {
            // The result is a record. Its moreInfo component is taken as the draft's path only
            // when it is a String ending in ".eml".
            for (RecordComponent c : result.getClass().getRecordComponents()) {
                c.getAccessor().setAccessible(true);
                if (c.getName().equals("moreInfo") && c.getAccessor().invoke(result) instanceof String s
                        && s.endsWith(".eml")) {
                    return Path.of(s);
                }
            }
        }
        // Otherwise the draft is looked up in the temp directory by name and time. orElseThrow
        // fails the test when nothing matching was written since then.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(p -> p.getFileName().toString().matches("2c8-share.*\\.eml"))
                    .filter(p -> p.toFile().lastModified() >= since)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElseThrow();
        }
    }
}
