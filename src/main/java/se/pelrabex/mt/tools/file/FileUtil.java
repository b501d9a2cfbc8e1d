package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Set;

/**
 * File and folder helpers.
 */
public final class FileUtil {

    private static final String INVALID_CHARACTERS = "<>:\"/\\|?*";
    private static final Set<String> RESERVED_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private FileUtil() {
    }

    /**
     * Deletes a file, or a folder with all it holds. Nothing happens if it
     * does not exist.
     *
     * @param file the file or folder
     * @throws IOException if something could not be deleted
     */
    public static void deltree(File file) throws IOException {
        Path root = file.toPath();
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                Files.delete(f);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies a file, replacing the target. Missing parent folders of the
     * target are created.
     *
     * @param source the file to copy
     * @param target the copy
     * @throws IOException if the copy fails
     */
    public static void copy(File source, File target) throws IOException {
        createParent(target.toPath());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies a folder with all it holds to a target folder, which must not
     * exist yet.
     *
     * @param source the folder to copy
     * @param target the new folder
     * @throws IOException if the target exists or the copy fails
     */
    public static void copyDirectory(File source, File target) throws IOException {
        if (target.exists()) {
            throw new IOException("Target already exists: " + target);
        }
        copyTree(source.toPath(), target.toPath());
    }

    /**
     * Copies a folder's content into a target folder, replacing files that
     * exist there and keeping the target's other files.
     *
     * @param source the folder to copy
     * @param target the target folder, created if missing
     * @throws IOException if the copy fails
     */
    public static void copyOverwriteDirectory(File source, File target) throws IOException {
        copyTree(source.toPath(), target.toPath());
    }

    private static void copyTree(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Writes bytes to a file, replacing its content.
     *
     * @param data the bytes
     * @param file the file
     * @throws IOException if writing fails
     */
    public static void write(byte[] data, File file) throws IOException {
        createParent(file.toPath());
        Files.write(file.toPath(), data);
    }

    /**
     * Creates a new, empty folder in the system's temporary folder.
     *
     * @param prefix the start of the folder's name
     * @return the new folder
     * @throws IOException if it could not be created
     */
    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * Whether a name can be used for a file or folder on every supported
     * system: not empty, none of &lt;&gt;:"/\|?* or control characters, not
     * ending with a period or space, and not a reserved device name (CON,
     * NUL, COM1 ...).
     *
     * @param name the name
     * @return true if the name is allowed
     */
    public static boolean isAllowedFileName(String name) {
        if (name == null || name.isBlank() || name.endsWith(".") || name.endsWith(" ")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < 32 || INVALID_CHARACTERS.indexOf(c) >= 0) {
                return false;
            }
        }
        int dot = name.indexOf('.');
        String base = (dot < 0 ? name : name.substring(0, dot)).trim().toUpperCase(Locale.ROOT);
        return !RESERVED_NAMES.contains(base);
    }

    private static void createParent(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
