package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.ResourceBundle;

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
 * The Excel profile has no profile file: the profiles panel offers no export
 * or copy for it, and it saves what it imports as a stored, mutable profile,
 * which the Excel profile is not. So no .publishx file imports here.
 */
public class PublishExcelService implements PublishService {

    /** The profile type of the Excel export. */
    public static final String PROFILE_TYPE = "2conciliate_excel";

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
        return false;
    }

    @Override
    public PublishProfile importProfile(File file) {
        throw new IncompatibleProfileException(PROFILE_TYPE, null);
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) {
        throw new IncompatibleProfileException(PROFILE_TYPE, profile.getType());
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
