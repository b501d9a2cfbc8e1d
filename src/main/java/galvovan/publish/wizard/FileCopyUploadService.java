/*
 * Implements the folder upload service and keeps its profiles in the application properties.
 * loadProfiles rebuilds the profiles from the comma-separated id list and the keys for each id,
 * skipping ids that have no folder. store and delete are called from a profile's save and remove;
 * they write or clear those keys, update the id list and then persist the properties.
 * getValidationMessage asks the user to confirm only when overwriting is requested and the target
 * folder already holds something.
 */
package galvovan.publish.wizard;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The program's own upload service: it copies publications into a folder of
 * this computer (or a shared folder). Its profiles are kept in the user's
 * settings (2conciliate.properties): {@value #IDS} lists their ids and each
 * has the settings fileCopyUploadProfile.&lt;id&gt;.title, .description and
 * .folder.
 */
public class FileCopyUploadService implements UploadService {

    /** The id the publish wizard knows this service by. */
    public static final String ID = "20b3e922-fab0-4abf-9024-9e5ff2bcbaee";

    /**
     * Key of the comma-separated list of profile ids, e.g. "a,b" for two profiles.
     */
    static final String IDS = "fileCopyUploadProfiles";
    /**
     * Each profile's settings use this prefix plus the id plus ".title", ".description" or
     * ".folder".
     */
    private static final String PREFIX = "fileCopyUploadProfile.";
    private static final Logger LOG = Logger.getLogger(FileCopyUploadService.class.getName());

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return bundle().getString("FileCopyUploadService.name");
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isCompatible(UploadProfile profile) {
        return profile instanceof FileCopyUploadProfile;
    }

    @Override
    public List<UploadProfile> loadProfiles() throws UploadProfileException {
        List<UploadProfile> result = new ArrayList<>();
        for (String id : ids()) {
            // The folder is the only required setting: a missing title becomes the empty string,
            // and a missing description stays null.
            String folder = ApplicationProperties.getProperty(PREFIX + id + ".folder");
            if (folder == null) {
                LOG.log(Level.WARNING, "Upload profile {0} has no folder, skipped", id);
                continue;
            }
            result.add(new FileCopyUploadProfile(this, id,
                    ApplicationProperties.getProperty(PREFIX + id + ".title", ""),
                    ApplicationProperties.getProperty(PREFIX + id + ".description"),
                    new File(folder)));
        }
        return result;
    }

    /**
     * Creates an unsaved profile for the folder "2conciliate publications" in
     * the user's home folder; the user may choose another folder before saving.
     */
    @Override
    public UploadProfile createProfile(String title, String description) {
        // A random UUID keeps ids distinct across profiles; nothing is written until save.
        return new FileCopyUploadProfile(this, UUID.randomUUID().toString(), title, description, defaultFolder());
    }

    /** Returns the folder new profiles start with. */
    static File defaultFolder() {
        return new File(System.getProperty("user.home"), "2conciliate publications");
    }

    /**
     * Warns before a publication that replaces what the folder holds.
     */
    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
        // Null means no prompt: overwriting was not requested, or the profile belongs to another
        // service.
        if (!alwaysOverwrite || !(profile instanceof FileCopyUploadProfile)) {
            return null;
        }
        File folder = ((FileCopyUploadProfile) profile).getFolder();
        if (isEmptyOrMissing(folder.toPath())) {
            return null;
        }
        // The returned check runs later, when it is given the parent window. The folder is
        // formatted into the message, and only OK counts as consent, so closing the dialog
        // cancels.
        return parent -> JOptionPane.showConfirmDialog(parent,
                String.format(bundle().getString("FileCopyUploadService.overwriteMessage"), folder),
                bundle().getString("FileCopyUploadService.overwriteTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    void store(FileCopyUploadProfile profile) {
        String id = profile.getID();
        ApplicationProperties.setProperty(PREFIX + id + ".title", profile.getTitle());
        ApplicationProperties.setProperty(PREFIX + id + ".description", profile.getDescription());
        ApplicationProperties.setProperty(PREFIX + id + ".folder", profile.getFolder().getAbsolutePath());
        // The id list is read fresh and rewritten only when the id is new, so saving an existing
        // profile changes only its three keys.
        Set<String> ids = ids();
        if (ids.add(id)) {
            ApplicationProperties.setProperty(IDS, String.join(",", ids));
        }
        ApplicationProperties.storeProperties();
    }

    void delete(FileCopyUploadProfile profile) {
        String id = profile.getID();
        Set<String> ids = ids();
        // For an unknown id the list is left untouched, but its keys are still cleared and the
        // properties stored.
        if (ids.remove(id)) {
            ApplicationProperties.setProperty(IDS, String.join(",", ids));
        }
        ApplicationProperties.setProperty(PREFIX + id + ".title", null);
        ApplicationProperties.setProperty(PREFIX + id + ".description", null);
        ApplicationProperties.setProperty(PREFIX + id + ".folder", null);
        ApplicationProperties.storeProperties();
    }

    private static Set<String> ids() {
        Set<String> result = new LinkedHashSet<>();
        String ids = ApplicationProperties.getProperty(IDS);
        if (ids != null) {
            // Ids are trimmed and blank ones dropped, so " a, ,b " gives {a, b}; the LinkedHashSet
            // keeps their order and drops repeats.
            Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        }
        return result;
    }

    private static boolean isEmptyOrMissing(Path folder) {
        // Anything that is not a directory counts as empty, so no warning appears for a folder
        // that upload will create.
        if (!Files.isDirectory(folder)) {
            return true;
        }
        try (Stream<Path> content = Files.list(folder)) {
            return content.findAny().isEmpty();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not list " + folder, ex);
            // A listing error also counts as empty, so the publication goes ahead without the
            // warning.
            return true;
        }
    }

    private static ResourceBundle bundle() {
        return Babel.getInstance().getLanguageBundle();
    }
}
