/*
 * Stand-in for the exported publish profile (.publishx) of the product's publish plug-ins.
 */
package se.pelrabex.plugins.publish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import se.pelrabex.extensions.publish.PublishProfile;

/**
 * A zip holding "profile.properties" (type, title, description) and "profile.data", the profile's settings as its
 * service stores them.
 */
public final class PublishxFile implements PublishProfile {

    private static final String HEADER = "profile.properties";
    private static final String DATA = "profile.data";

    private final String type;
    private final String title;
    private final String description;
    private final byte[] data;

    private PublishxFile(String type, String title, String description, byte[] data) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.data = data;
    }

    /** Reads an exported profile; null when the file is not one. */
    public static PublishxFile read(File file) throws IOException {
        Properties header = null;
        byte[] data = new byte[0];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (HEADER.equals(entry.getName())) {
                    header = new Properties();
                    header.load(new InputStreamReader(zip, StandardCharsets.UTF_8));
                } else if (DATA.equals(entry.getName())) {
                    data = zip.readAllBytes();
                }
            }
        } catch (IOException ex) {
            return null;
        }
        if (header == null || header.getProperty("type") == null) {
            return null;
        }
        return new PublishxFile(header.getProperty("type"), header.getProperty("title", ""),
                header.getProperty("description"), data);
    }

    /** Exports the profile to the file. */
    public static void write(PublishProfile profile, File file) throws IOException {
        Properties header = new Properties();
        header.setProperty("type", profile.getType());
        header.setProperty("title", profile.getTitle());
        if (profile.getDescription() != null) {
            header.setProperty("description", profile.getDescription());
        }
        byte[] data = profile.getProfileData();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(HEADER));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            header.store(new OutputStreamWriter(bytes, StandardCharsets.UTF_8), null);
            zip.write(bytes.toByteArray());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(DATA));
            zip.write(data == null ? new byte[0] : data);
            zip.closeEntry();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public byte[] getProfileData() {
        return data;
    }
}
