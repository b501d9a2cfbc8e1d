/*
 * Runs a publication from the command line. A publish profile is chosen either by importing a
 * profile file or by matching a title among located profiles, and the PublishService that accepts
 * it is stored alongside it. export then publishes with that pair. Services register
 * asynchronously, so each lookup polls or waits with a timeout before giving up. The destination
 * is an upload profile found by title or, failing that, the one passed to export, such as a
 * CliFileUpload that copies output into a local directory.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

public class CustomExportCLI {

    private MTStore store = ExtensionFramework.getStore();

    /**
     * Set together with profile by setProfileFile or setProfileName; export refuses to run while
     * either is null.
     */
    private PublishService service;

    private PublishProfile profile;

    /**
     * Set by setUploadProfileName; when still null at export time, the target passed to export is
     * stored here, so later export calls keep using it.
     */
    private UploadProfile uploadProfile;

    private final Map<String, String> parameters;

    public CustomExportCLI(Map<String, String> parameters) {

        this.parameters = parameters;

        // make sure that publish services are loaded
        ServiceTracker st = ExtensionFramework.createServiceTracker(PublishService.class.getName());
        st.open();
    }

    /**
     * Polls every registered PublishService for one that accepts the file, and imports the profile
     * with the first match. A full pass is repeated up to 12 times with a 5 second pause after
     * each. With no match it gives up after about 60 seconds with a RuntimeException.
     */
    public void setProfileFile(File profileFile) throws Exception {

        if (!profileFile.exists()) {
            throw new IllegalArgumentException("file does not exist: " + profileFile);
        }

        for (int i = 0; i < 12; i++) {
            for (PublishService svc : ExtensionFramework.getServices(PublishService.class)) {
                if (svc.isImportCompatible(profileFile)) {
                    service = svc;
                    profile = svc.importProfile(profileFile);
                    return;
                }
            }
            Thread.sleep(5 * 1000);
        }
        throw new RuntimeException("Could not find a PublishService for the profile '" + profileFile + "'");
    }

    private Object waitForService(String className, String componentName) {

        return ExtensionFramework.waitForServices(className, componentName, null, 60 * 1000L).orElse(null);
    }

    /**
     * Collects every registered service of the given type, waiting up to the given seconds,
     * converted to milliseconds, for the first to appear. An empty list means none appeared in
     * time or the wait was interrupted. The tracker is closed in every case.
     */
    private <T> List<T> waitForServices(Class<T> cls, int seconds) {

        List<T> result = new ArrayList<>();
        ServiceTracker st = ExtensionFramework.createServiceTracker(cls.getName());
        st.open();
        try {
            st.waitForService(seconds * 1000);
            Object[] services = st.getServices();
            if (services != null) {
                for (Object s : services) {
                    result.add((T) s);
                }
            }
        } catch (InterruptedException e) {
            return result;
        } finally {
            st.close();
        }
        return result;
    }

    /**
     * Finds a profile whose title equals name ignoring case across all locators; when several
     * match, the last one visited wins. It then looks for up to 60 seconds for a compatible
     * service, each pass waiting up to 1 second. If none turns up it only logs and clears profile,
     * so the failure surfaces later as an IllegalStateException from export.
     */
    public void setProfileName(String name) throws Exception {

        PublishProfile candidate = null;

        for (PublishProfileLocatorService locator : waitForServices(PublishProfileLocatorService.class, 60)) {
            for (PublishProfile prof : locator.findProfiles()) {
                if (prof.getTitle().compareToIgnoreCase(name) == 0) {
                    candidate = prof;
                }
            }
        }
        if (candidate == null) {
            throw new RuntimeException("Could not find profile with name: " + name);
        }
        long tryUntil = System.currentTimeMillis() + 1000 * 60l;
        while (tryUntil > System.currentTimeMillis()) {
            for (PublishService service : waitForServices(PublishService.class, 1)) {
                if (service.isCompatible(candidate)) {
                    this.service = service;
                    this.profile = candidate;
                    return;
                }
            }

        }
        Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, "Found a profile, but no service is compatible with it!");
        this.profile = null;
    }

    /**
     * Takes the first upload profile, in service order, whose title matches ignoring case;
     * services get up to 10 seconds to appear.
     */
    public void setUploadProfileName(String name) throws Exception {
        for (UploadService service : waitForServices(UploadService.class, 10)) {
            for (UploadProfile prof : service.loadProfiles()) {
                if (prof.getTitle().compareToIgnoreCase(name) == 0) {
                    uploadProfile = prof;
                    return;
                }
            }
        }
        throw new RuntimeException("Could not find upload profile with name: " + name);
    }

    /**
     * Needs a prior setProfile call; targetDirectory is consulted only when no upload profile was
     * chosen by name.
     */
    public void export(UploadProfile targetDirectory, boolean notifications) throws MTAccessException, CustomPublishException, IOException {

        if (this.profile == null) {
            throw new IllegalStateException("No profile selected, setProfile...() must be called first");
        }
        if (this.service == null) {
            throw new IllegalStateException("No service, setProfile...() must be called first");
        }

        if (uploadProfile == null) {
            uploadProfile = targetDirectory;
            if (uploadProfile == null) {
                throw new IllegalStateException("No upload profile selected.");
            }
        }

        // Copied into a Map<String, Object> because publish takes object values; putAll only reads
        // parameters.
        Map<String, Object> props = new HashMap<>();
        props.putAll(parameters);

        service.publish(profile, uploadProfile, new ProgressCallback() {

            private int steps;
            private int nextPercent;

            @Override
            public void startProgress(int steps) {
                this.steps = steps;
            }

            @Override
            public void startStep(int step, String description, boolean indeterminate) {
                // Resetting here restarts the 10% milestones for each step; steps arrive
                // zero-based, hence step + 1 in the message.
                nextPercent = 10;
                String msg = String.format("%n%s (%d/%d) %s %n",
                                           description, step + 1, steps, new Date().toString());
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, msg);
            }

            @Override
            public void stepProgress(int percent) {

                // At most one milestone is logged per call. If progress jumps from 5 to 35, this
                // logs 10% and moves to 20; the 20% and 30% marks are logged only on later calls
                // that report at least those values.
                if (percent >= nextPercent) {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, nextPercent + "% ");
                    nextPercent += 10;
                }
            }

            @Override
            public void stepDescription(String description) {

            }

            @Override
            public void finished() {

            }

            // The CLI offers no way to cancel, so the publish run is never asked to abort.
            @Override
            public boolean isUserAborting() {
                return false;
            }

            @Override
            public void aborted() {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "User aborted!");
            }

            @Override
            public void exception(Exception ex) {
                // Rethrown unchecked out of the callback instead of being logged.
                throw new RuntimeException(ex);
            }

            @Override
            public void log(String msg) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Log: " + msg);
            }

            @Override
            public boolean isGUI() {
                return false;
            }

            @Override
            public void logWarning(String msg) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "WARNING: " + msg);
            }
        }, props, notifications, new HashMap<>());

    }

    /**
     * Upload profile that writes to a local path instead of going through an UploadService, so
     * getUploadService is null and save, remove and getBrowsableURL are unsupported.
     */
    public static class CliFileUpload implements UploadProfile {

        private File output;

        public CliFileUpload(File output) {
            this.output = output;
        }

        @Override
        public String getID() {
            // A fresh random value on every call, so the ID differs from call to call.
            return UUID.randomUUID().toString();
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "CLI File Upload";
        }

        @Override
        public String getDescription() {
            return "CLI File Upload";
        }

        @Override
        public URL getURL() {
            try {
                return output.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        /**
         * Clears matching entries from the output directory first; a failure there is only logged,
         * so the copy of source into output still runs.
         */
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            try {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Removing previous publications");
                removePreviousPublished(removeExistingFilter);
            } catch (Exception ex) {
                Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Failed to remove previous publications", ex);
            }

            FileUtil.copyOverwriteDirectory(source, output);
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return null;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            throw new UnsupportedOperationException("Not supported.");
        }

        /**
         * Looks only at the immediate entries of output; the filter receives each path and its
         * file name. Matching files are deleted and matching directories removed recursively via
         * deltree; entries that are neither are left in place.
         */
        private void removePreviousPublished(BiFunction<Path, String, Boolean> removeExistingFilter) throws IOException {
            List<Path> removeFiles = Files.list(output.toPath()).
                    filter(path -> removeExistingFilter.apply(path, path.getFileName().toString())).
                    collect(Collectors.toList());
            for (Path p : removeFiles) {
                if (Files.isRegularFile(p)) {
                    Files.delete(p);
                }
                if (Files.isDirectory(p)) {
                    FileUtil.deltree(p.toFile());
                }
            }
        }

    }

}
