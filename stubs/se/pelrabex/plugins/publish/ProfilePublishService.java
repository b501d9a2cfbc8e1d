/*
 * Stand-in for what the product's publish plug-ins share.
 */
package se.pelrabex.plugins.publish;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Profiles of one type, kept by the repository's profile locator and exported as .publishx files; publications go
 * to an upload profile, with the models' PNG pictures.
 */
public abstract class ProfilePublishService implements PublishService {

    private final String profileType;

    protected ProfilePublishService(String profileType) {
        this.profileType = profileType;
    }

    @Override
    public String getProfileType() {
        return profileType;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile != null && profileType.equals(profile.getType());
    }

    @Override
    public MutablePublishProfile createProfile(String title) {
        return RepositoryPublishProfileLocatorServiceImpl.newProfile(profileType, title, null, new byte[0]);
    }

    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, ProfileEditorKey key,
            Runnable onSave) {
        editProfile(owner, profile, onSave);
    }

    @Override
    public boolean isImportCompatible(File file) {
        try {
            return isCompatible(PublishxFile.read(file));
        } catch (IOException ex) {
            return false;
        }
    }

    /** Reads the .publishx file into a new profile, stored when saved. */
    @Override
    public PublishProfile importProfile(File file) throws IOException {
        PublishxFile read = PublishxFile.read(file);
        if (!isCompatible(read)) {
            throw new IncompatibleProfileException(profileType, read == null ? null : read.getType());
        }
        return RepositoryPublishProfileLocatorServiceImpl.newProfile(profileType, read.getTitle(),
                read.getDescription(), read.getProfileData());
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws IOException {
        PublishxFile.write(profile, file);
    }

    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message, Map<String, Object> session) {
        return true;
    }

    @Override
    public boolean isDestinationAware() {
        return true;
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile,
            Map<String, Object> properties) {
        return null;
    }

    /** The ids of the models to publish: those the "content" property names, else the workspace's. */
    protected static List<Long> modelIDs(MTStore store, Object content) {
        if (content == null) {
            return store.getCurrentWorkspace().findModelIDs();
        }
        Collection<?> items = content instanceof Collection<?> c ? c : Arrays.asList(content.toString().split(","));
        List<Long> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof Number n ? n.longValue() : Long.parseLong(item.toString().trim()));
        }
        return ids;
    }

    /** The model's picture as PNG, from the program's PNG image exporter. */
    public static byte[] picture(MTCompleteModel model, MTLanguage language, Object visibleLayers, Object shadows)
            throws IOException {
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if ("image/png".equals(exporter.getMimeType())) {
                Map<String, Object> props = new HashMap<>();
                props.put("visibleLayers", visibleLayers);
                props.put("use.shadows", shadows);
                props.put("use.layer.opacity", "true");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                exporter.write(model, language, out, props);
                return out.toByteArray();
            }
        }
        throw new IOException("No PNG image exporter");
    }
}
