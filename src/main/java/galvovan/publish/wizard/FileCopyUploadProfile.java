/*
 * Describes one destination folder for publications and performs the copy into it. The editable
 * title, description and folder live only in memory until save hands the profile to the owning
 * service to be persisted; remove asks that service to forget it. upload creates the folder,
 * deletes the entries the caller's filter selects, and then copies the source over the folder, so
 * entries that the filter did not select and the source does not replace remain. getURL and
 * isWebbable both treat an index.html file in the folder as the sign of a web publication.
 */
package galvovan.publish.wizard;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * A destination folder of {@link FileCopyUploadService}. Uploading removes
 * what the publish service marks as its previous publication and then copies
 * the published files into the folder, replacing files of the same name.
 */
public class FileCopyUploadProfile implements UploadProfile {

    private static final Logger LOG = Logger.getLogger(FileCopyUploadProfile.class.getName());
    /**
     * The presence of this file decides both getURL and isWebbable.
     */
    private static final String START_PAGE = "index.html";

    private final FileCopyUploadService service;
    /**
     * Final, because it is the key under which the service stores this profile's settings.
     */
    private final String id;
    private String title;
    private String description;
    private File folder;

    FileCopyUploadProfile(FileCopyUploadService service, String id, String title, String description, File folder) {
        this.service = service;
        this.id = id;
        this.title = title;
        this.description = description;
        this.folder = folder;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Returns the folder the publications are copied to. */
    public File getFolder() {
        return folder;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void save() {
        service.store(this);
    }

    @Override
    public void remove() {
        service.delete(this);
    }

    /**
     * The start page of a web publication in the folder, else the folder.
     */
    @Override
    public URL getURL() {
        File page = new File(folder, START_PAGE);
        try {
            // Example: with index.html present the URL points at that file, otherwise at the
            // folder itself.
            return (page.isFile() ? page : folder).toURI().toURL();
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /** True when the folder holds a web publication. */
    @Override
    public boolean isWebbable() {
        return new File(folder, START_PAGE).isFile();
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public URL getBrowsableURL() throws MalformedURLException {
        return folder.toURI().toURL();
    }

    @Override
    public Class<? extends UploadService> getUploadService() {
        return FileCopyUploadService.class;
    }

    @Override
    public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException {
        // Created first, so that listing the folder and copying into it also work on a first
        // upload.
        Files.createDirectories(folder.toPath());
        if (removeExistingFilter != null) {
            List<Path> previous;
            // Only the folder's direct entries are offered to the filter, with their path and file
            // name. They are collected and the stream is closed before anything is deleted.
            try (Stream<Path> content = Files.list(folder.toPath())) {
                previous = content.filter(p -> removeExistingFilter.apply(p, p.getFileName().toString()))
                        .collect(Collectors.toList());
            }
            for (Path p : previous) {
                // Directories are removed with their contents; files are deleted only if they
                // still exist.
                if (Files.isDirectory(p)) {
                    FileUtil.deltree(p.toFile());
                } else {
                    Files.deleteIfExists(p);
                }
            }
        }
        // progress may be null, in which case nothing is logged.
        if (progress != null) {
            progress.log("Copying " + source + " to " + folder);
        }
        try {
            // Only copy errors are wrapped in UploadException naming the folder; IOExceptions from
            // the earlier Files calls propagate unchanged.
            FileUtil.copyOverwriteDirectory(source, folder);
        } catch (IOException ex) {
            throw new UploadException("Could not copy the publication to " + folder, ex);
        }
    }

    /** True when the folder exists, or can be created, and may be written. */
    @Override
    public boolean testConnection() throws IOException {
        // Testing also creates the folder if it is missing, so a passing test leaves the folder
        // behind.
        Files.createDirectories(folder.toPath());
        return Files.isWritable(folder.toPath());
    }

    @Override
    public String toString() {
        return title + " (" + folder.getAbsolutePath() + ")";
    }
}
