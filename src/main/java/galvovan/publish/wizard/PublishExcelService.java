package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The program's own publish service for the Excel export. Its single profile,
 * {@link ExcelProfile}, has no settings and cannot be created or edited; the
 * wizard runs the export through its own pages (ChooseModelsPanel,
 * FilterModelsPanel, ExcelPanel) rather than through {@link #publish}.
 * <p>
 * A .publishx file is a zip holding "profile.properties" (type, title and
 * description) and "profile.data" (the profile data).
 */
public class PublishExcelService implements PublishService {

    /** The profile type of the Excel export. */
    public static final String PROFILE_TYPE = "2conciliate_excel";

    static final String PROPERTIES_ENTRY = "profile.properties";
    static final String DATA_ENTRY = "profile.data";

    private static final Logger LOG = Logger.getLogger(PublishExcelService.class.getName());

    @Override
    public String getName() {
        return bundle().getString("PublishExcelService.name");
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/table.png"));
    }

    @Override
    public int getDisplayPreference() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public boolean isCreatable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile != null && PROFILE_TYPE.equals(profile.getType());
    }

    @Override
    public MutablePublishProfile createProfile(String title) {
        throw new PublishProfileException("Excel profiles cannot be created");
    }

    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, Runnable onSave) {
        throw new PublishProfileException("Excel profiles cannot be edited");
    }

    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, ProfileEditorKey key, Runnable onSave) {
        editProfile(owner, profile, onSave);
    }

    @Override
    public boolean isImportCompatible(File file) {
        try {
            Properties props = readProperties(file);
            return props != null && PROFILE_TYPE.equals(props.getProperty("type"));
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Not a profile file: " + file, ex);
            return false;
        }
    }

    @Override
    public PublishProfile importProfile(File file) throws IOException {
        Properties props = readProperties(file);
        if (props == null) {
            throw new IOException("No " + PROPERTIES_ENTRY + " in " + file);
        }
        if (!PROFILE_TYPE.equals(props.getProperty("type"))) {
            throw new IncompatibleProfileException(PROFILE_TYPE, props.getProperty("type"));
        }
        return new ExcelProfile(props.getProperty("title"), props.getProperty("description"));
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws IOException {
        if (!isCompatible(profile)) {
            throw new IncompatibleProfileException(PROFILE_TYPE, profile.getType());
        }
        writeProfileFile(profile, file);
    }

    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message, Map<String, Object> session) {
        return true;
    }

    @Override
    public boolean isDestinationAware() {
        return false;
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile,
            Map<String, Object> properties) {
        return null;
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return true;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) {
        throw new PublishException("The Excel export runs from the publish wizard's Excel pages");
    }

    /**
     * Writes a profile as a .publishx file.
     */
    static void writeProfileFile(PublishProfile profile, File file) throws IOException {
        Properties props = new Properties();
        props.setProperty("type", profile.getType());
        if (profile.getTitle() != null) {
            props.setProperty("title", profile.getTitle());
        }
        if (profile.getDescription() != null) {
            props.setProperty("description", profile.getDescription());
        }
        byte[] data = profile.getProfileData();
        try (OutputStream out = Files.newOutputStream(file.toPath());
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(PROPERTIES_ENTRY));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            props.store(buffer, null);
            zip.write(buffer.toByteArray());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(DATA_ENTRY));
            zip.write(data == null ? new byte[0] : data);
            zip.closeEntry();
        }
    }

    /**
     * @return the properties of a .publishx file, or null when it holds none
     */
    private static Properties readProperties(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath());
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (PROPERTIES_ENTRY.equals(entry.getName())) {
                    Properties props = new Properties();
                    props.load(new ByteArrayInputStream(zip.readAllBytes()));
                    return props;
                }
            }
        }
        return null;
    }

    private static ResourceBundle bundle() {
        return Babel.getInstance().getLanguageBundle();
    }

    /**
     * The profile of the Excel export. It has no settings.
     */
    public static class ExcelProfile implements PublishProfile {

        private final String title;
        private final String description;

        public ExcelProfile() {
            this(null, null);
        }

        ExcelProfile(String title, String description) {
            this.title = title;
            this.description = description;
        }

        @Override
        public String getTitle() {
            return title != null ? title : bundle().getString("PublishExcelService.profileTitle");
        }

        @Override
        public String getDescription() {
            return description != null ? description : bundle().getString("PublishExcelService.profileDescription");
        }

        @Override
        public String getType() {
            return PROFILE_TYPE;
        }

        @Override
        public byte[] getProfileData() {
            return new byte[0];
        }
    }
}
