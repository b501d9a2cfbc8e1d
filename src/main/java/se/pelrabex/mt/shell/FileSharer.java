/*
 * Exports a model as a PNG image or as a PDF or Word report, then hands the file to the user.
 * Images come from the first PNG image exporter. Reports are built by each publish service whose
 * profile type matches the report profile, and the result is copied to a temporary path through an
 * upload profile. The finished file is shared by platform: on Windows through the mail executable
 * found in the registry, or else through an .eml draft opened in the default mail app; on macOS
 * through that .eml draft; on other systems through a save dialog. Each output goes into its own
 * temporary directory, and temporary files are deleted when the JVM exits.
 */
package se.pelrabex.mt.shell;

import galvovan.Application;
import galvovan.language.Babel;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

public class FileSharer {

    /**
     * Supplies every subject, body, dialog message and button label shown by the sharing paths.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Owner of the save dialog used on platforms with no mail path.
     */
    private final Frame parent;
    private final MTLanguage currentLanguage;
    /**
     * Layers to render, used by both the image and the report paths; their layer-type UUIDs are
     * joined with ':'.
     */
    private final Collection<MTCompleteLayer> visibleLayers;

    public FileSharer(Frame parent, MTLanguage currentLanguage, Collection<MTCompleteLayer> visibleLayers) {
        this.parent = parent;
        this.currentLanguage = currentLanguage;
        this.visibleLayers = visibleLayers;
    }

    /**
     * If no PNG exporter exists, createImage returns null and nothing is shared or shown.
     */
    public void shareImage(MTCompleteModel model) throws IOException {
        Path path = createImage(model);
        if (path != null) {
            share(path);
        }
    }

    /**
     * Both report entry points pass a null target, so the generated report is always shared, never
     * saved to a chosen path.
     */
    public void shareWordReport(MTCompleteModel model) throws IOException {
        shareReport(model, "application/docx", null);
    }

    public void sharePDFReport(MTCompleteModel model) throws IOException {
        shareReport(model, "application/pdf", null);
    }

    private void shareReport(MTCompleteModel model, String contentType, Path target) {
        // The template stored on the server for the report profile type is fetched once and reused
        // for every matching service; it may be null, which selects the bundled default profile.
        MTPublishTemplate reportTemplate = ExtensionFramework.getStore().getServer().getDefaultPublishTemplate("2conciliate_report_profile");

        // Each service whose profile type matches runs its own publish and share, so none matching
        // means nothing happens and two matching produce two reports.
        ExtensionFramework.getServices(PublishService.class).stream()
                .filter((service) -> ("2conciliate_report_profile".equals(service.getProfileType())))
                .forEach((service) -> {
                    shareReport(model, currentLanguage, service, reportTemplate, contentType, target);
                });
    }

    private void shareReport(MTCompleteModel model, MTLanguage language, PublishService service, MTPublishTemplate reportTemplate, String contentType, Path target) {
        try {
            InputStream profileStream;
            // A stored template's bytes take priority; otherwise the profile bundled for the
            // current UI language is read, e.g. ISO name "sv" gives
            // "/default-profile_sv.publishx".
            if (reportTemplate != null) {
                profileStream = new ByteArrayInputStream(reportTemplate.getPublishTemplateData());
            } else {
                profileStream = getClass().getResourceAsStream(String.format("/default-profile_%s.publishx", Babel.getInstance().getCurrentLanguage().getISOName()));
            }

            // The profile is copied to a temporary file because importProfile reads from a File,
            // not from a stream.
            Path profileZip = Files.createTempFile("report", ".publishx");
            Files.copy(profileStream, profileZip, StandardCopyOption.REPLACE_EXISTING);

            PublishProfile profile = service.importProfile(profileZip.toFile());

            // Any content type other than "application/pdf" gets the .docx suffix.
            String suffix = "application/pdf".equals(contentType) ? ".pdf" : ".docx";
            // Only the target path is chosen here; ReportUploadProfile.upload creates the file
            // when the service hands over its output.
            Path path = createTempFile(model.getTitle(), suffix);

            Map<String, Object> props = new HashMap<>();
            // The service receives a one-element list holding this model's ID as the content to
            // publish.
            props.put("content", Arrays.asList(new Long[]{model.getID()}));
            props.put("content-type", contentType);
            props.put("language", language);

            if (!visibleLayers.isEmpty()) {
                // With two visible layers whose types have UUIDs u1 and u2, the value is "u1:u2";
                // with none, the key is present with a null value.
                props.put("visibleLayers", visibleLayers.stream().map(MTCompleteLayer::getLayerType).map(MTNamedObject::getUUID).collect(Collectors.joining(":")));
            } else {
                props.put("visibleLayers", null);
            }

            // The upload profile writes the output to path and the progress callback discards
            // progress, so the file must exist before share or save below reads it.
            service.publish(profile, new ReportUploadProfile(path), new ReportProgressCallback(), props, false, new HashMap<>());

            if (target == null) {
                share(path);
            } else {
                save(path, target);
            }
        } catch (IOException | PublishException ex) {
            // Import, publish and copy failures are only logged; the user sees no message.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private Path createImage(MTCompleteModel model) throws IOException {
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            // Only the first exporter reporting "image/png" is used; the loop returns inside this
            // branch.
            if ("image/png".equals(exporter.getMimeType())) {

                Path path = createTempFile(model.getTitle(), ".png");

                Rectangle bounds = model.getBounds();

                Properties props = new Properties();

                StringJoiner stringJoiner = new StringJoiner(":");
                visibleLayers.forEach(layer -> stringJoiner.add(layer.getLayerType().getUUID()));

                // Width and height reach the bounds' far edge from the origin, so the image
                // includes the offset: bounds x=10, width=200 gives a width of 210 px.
                props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "false");
                props.setProperty("visibleLayers", stringJoiner.toString());
                props.setProperty("use.layer.opacity", "true");
                // Scratch directory passed to the exporter for fill images; it is removed once the
                // write completes, but is left behind if write throws.
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());

                // The stream is closed before returning, so the PNG is fully flushed when the path
                // is shared.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile()))) {
                    exporter.write(model, ExtensionFramework.getStore().getCurrentLanguage(), out, props);
                }

                FileUtil.deltree(fillImgDir.toFile());

                return path;
            }
        }
        return null;
    }

    private Path createTempFile(String title, String suffix) throws IOException {
        // A fresh directory per call lets the file keep the plain sanitized title as its name
        // without colliding with earlier exports; the file itself is not created here.
        Path dir = Files.createTempDirectory("lite-share");
        return dir.resolve(StringUtil.stripFileNameOfInvalidCharacters(title) + suffix);
    }

    private void save(Path path, Path target) {
        try {
            FileUtil.copy(path.toFile(), target.toFile());
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The temporary source is scheduled for deletion whether or not the copy succeeded.
            path.toFile().deleteOnExit();
        }
    }

    /**
     * Only the executable path on Windows passes every attachment; every other branch uses just
     * the first one.
     */
    private void share(Path... attachments) {
        if (Application.WINDOWS) {
            Path outlook = findOutlookExecutable();

            if (outlook != null) {
                shareToOutlook(outlook, attachments);
            } else {
                shareToMail(attachments[0]);
            }

        } else if (Application.MAC_OS_X) {
            shareToMail(attachments[0]);
        } else {
            // The dialog runs later on the Swing event thread, so share returns before the user
            // picks a file.
            SwingUtilities.invokeLater(() -> {
                String suffix = attachments[0].toFile().getName();
                // The suffix runs from the last dot, e.g. "Plan.pdf" gives ".pdf", and it serves
                // as the dialog's only file filter.
                suffix = suffix.substring(suffix.lastIndexOf("."));

                File file = UISwingUtils.selectFile(parent, 1, null, "", langBundle.getString("Save"), "2c8 Shared Files", new String[]{suffix});
                if (file != null) {
                    save(attachments[0], file.toPath());
                }
            });
        }
    }

    private void shareToOutlook(Path outlook, Path... attachments) {
        String subject = langBundle.getString("FileSharer.shareSubject");
        String body = langBundle.getString("FileSharer.shareBody");
        // The body template's placeholder is filled with a fixed web address.
        body = String.format(body, "http://www.vendor.example/");
        // Turns literal backslash-n pairs in the bundle text into real line breaks.
        body = body.replace("\\n", "\n");

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Sharing to outlook: {0}", attachments[0].toAbsolutePath().toString());

        List<String> cmd = new ArrayList<>();
        cmd.add(outlook.toAbsolutePath().toString());

        for (Path attachment : attachments) {
            cmd.add("/a");
            // Each attachment becomes a "/a" flag followed by its absolute path in double quotes.
            cmd.add("\"" + attachment.toAbsolutePath() + "\"");
        }

        cmd.add("/m");
        // Subject and body are passed in a single argument after "/m", in query-string form and
        // without encoding.
        cmd.add("?subject=" + subject + "&body=" + body);

        ProcessBuilder pb = new ProcessBuilder(cmd);

        try {
            // The process is started but not waited on, so only a failure to launch reaches the
            // fallback below.
            pb.start();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to start outlook", ex);
            shareToMail(attachments[0]);
        } finally {
            for (Path path : attachments) {
                // Attachments are kept until JVM exit because the launched process reads them
                // after this method returns.
                path.toFile().deleteOnExit();
            }
        }
    }

    private void shareToMail(Path attachment) {

        String subject = langBundle.getString("FileSharer.shareSubject");
        String body = langBundle.getString("FileSharer.shareBody");
        body = String.format(body, "http://www.vendor.example/");
        body = body.replace("\\n", "\n");

        MailSharer.MailOperationResult result = MailSharer.openMailWithAttachmentInDefaultApp(body, subject, attachment.toFile());

        // Each failure shows a localized dialog; the write and attachment failures also append the
        // path held in moreInfo.
        if (result.type() != MailSharer.MailOperationResultType.SUCCESS) {
            switch (result.type()) {
                case TEMPORARY_FILE_FAILED -> {
                    JOptionPane.showMessageDialog(null, langBundle.getString("FileSharer.temporaryFileFailed"));
                }
                case WRITE_MAIL_TO_FILE_FAILED -> {
                    JOptionPane.showMessageDialog(null, "%s%s".formatted(langBundle.getString("FileSharer.writeMailToFileFailed"), result.moreInfo()));
                }
                case CREATE_MAIL_MESSAGE -> {
                    JOptionPane.showMessageDialog(null, langBundle.getString("FileSharer.createMailMessage"));
                }
                case ATTACHMENT_FAILED -> {
                    JOptionPane.showMessageDialog(null, "%s%s".formatted(langBundle.getString("FileSharer.attachmentFailed"), result.moreInfo()));
                }
                case OPEN_DEFAULT_APP -> {
                    JOptionPane.showMessageDialog(null, langBundle.getString("FileSharer.openDefaultApp"));
                }
            }
        }
    }

    /**
     * Builds a draft mail as an .eml file and asks the desktop to open it with its default
     * application.
     */
    private static class MailSharer {

        public enum MailOperationResultType {
            SUCCESS, TEMPORARY_FILE_FAILED, WRITE_MAIL_TO_FILE_FAILED, CREATE_MAIL_MESSAGE, ATTACHMENT_FAILED, OPEN_DEFAULT_APP
        }

        /**
         * moreInfo carries the .eml path or the attachment path, depending on which step failed;
         * on success it is null.
         */
        public record MailOperationResult(MailOperationResultType type, String moreInfo, Exception ex) { }

        public static MailOperationResult openMailWithAttachmentInDefaultApp(String bodyHtml, String subjectText, File attachment) {
            // A null session is enough here because the message is only serialized to a file and
            // never sent.
            MimeMessage message = new MimeMessage((Session) null);

            File temporaryFile;
            try {
                // The temporary file is created first, so every later failure can report its path.
                temporaryFile = Files.createTempFile("2c8-share", ".eml").toFile();
            } catch (IOException ex) {
                Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, null, ex);

                //Could not create a temp file to put the mail message file.
                return new MailOperationResult(MailOperationResultType.TEMPORARY_FILE_FAILED, null, ex);
            }

            try {
                message.setSubject(subjectText);
                MimeBodyPart bodyPart = new MimeBodyPart();
                // The body is sent as UTF-8 HTML, so line breaks in plain text may not show as
                // breaks.
                bodyPart.setContent(bodyHtml, "text/html; charset=utf-8");
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.attachFile(attachment);
                // The file name is Q-encoded as UTF-8 so characters outside ASCII survive in the
                // MIME header.
                attachmentPart.setFileName(MimeUtility.encodeText(attachment.getName(), "UTF-8", "Q"));
                message.setContent(new MimeMultipart(bodyPart, attachmentPart));
                // The X-Unsent header and the draft flag mark the file as an unsent draft for mail
                // clients that check them.
                message.setHeader("X-Unsent", "1");
                message.setFlag(Flags.Flag.DRAFT, true);
                // saveChanges updates the message headers from the content before it is written
                // out.
                message.saveChanges();

                try (FileOutputStream fis = new FileOutputStream(temporaryFile)) {
                    message.writeTo(fis);
                } catch (IOException ex) {
                    Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, null, ex);

                    //Unable to write mail to file.
                    return new MailOperationResult(MailOperationResultType.WRITE_MAIL_TO_FILE_FAILED, temporaryFile.getAbsolutePath(), ex);
                }
            } catch (MessagingException ex) {
                Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, null, ex);

                //Unable to create mail message.
                return new MailOperationResult(MailOperationResultType.CREATE_MAIL_MESSAGE, temporaryFile.getAbsolutePath(), ex);
            } catch (IOException ex) {
                Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, null, ex);

                //Unable to attach the file.
                return new MailOperationResult(MailOperationResultType.ATTACHMENT_FAILED, attachment.getAbsolutePath(), ex);
            }

            try {
                // Opens the .eml with whatever application the desktop associates with it; a
                // failure there is the last failure reported.
                Desktop.getDesktop().open(temporaryFile);
            } catch (IOException ex) {
                Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, null, ex);

                //Unable to open default mail client with the file.
                return new MailOperationResult(MailOperationResultType.OPEN_DEFAULT_APP, temporaryFile.getAbsolutePath(), ex);
            }

            return new MailOperationResult(MailOperationResultType.SUCCESS, null, null);
        }
    }

    /**
     * Runs the registry lookup alone; its result is discarded and only a failure is logged.
     */
    public static void main(String[] args) {
        findOutlookExecutable();
    }

    private static Path findOutlookExecutable() {
        // Execute command
        try {
            // Queries the default value of the App Paths registry key for OUTLOOK.EXE.
            ProcessBuilder builder = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\OUTLOOK.EXE", "/ve");

            Process proc = builder.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // Read the result of the command
                String content = reader.lines()
                        .skip(2)
                        .collect(Collectors.joining(""));

                // The first 27 characters of the joined text are dropped, and the rest, trimmed,
                // is taken as the path; too little output makes substring throw, which is caught
                // below.
                String path = content.substring(27).trim();
                // Output not ending in OUTLOOK.EXE is turned into an exception carrying the raw
                // text, so it is logged and null is returned.
                if (!path.endsWith("OUTLOOK.EXE")) {
                    throw new Exception(content);
                }

                return Paths.get(path);
            }
        } catch (Exception ex) {
            Logger.getLogger(FileSharer.class.getName()).log(Level.SEVERE, "Failed to get outlook path from registry: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Sends the publish service's output to one fixed local path instead of uploading it.
     */
    private class ReportUploadProfile implements UploadProfile {

        private final Path path;

        public ReportUploadProfile(Path path) {
            this.path = path;
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            // copy the single published file to the target path
            if (source.isDirectory()) {
                File[] files = source.listFiles();
                // The file is copied only when the output directory holds exactly one regular
                // file; a plain-file source or any other layout copies nothing.
                if (files != null && files.length == 1 && files[0].isFile()) {
                    FileUtil.copy(files[0], path.toFile());
                }
            }
        }

        @Override
        public String getID() {
            // Each call returns a new random ID, so two calls never match.
            return UUID.randomUUID().toString();
        }

        @Override
        public boolean isEditable() {
            return false;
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
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public URL getURL() {
            return null;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            return null;
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Ignores progress steps and logging, never asks to abort, reports itself as non-GUI, and only
     * logs exceptions.
     */
    private class ReportProgressCallback implements ProgressCallback {

        @Override
        public void startProgress(int steps) {
        }

        @Override
        public void startStep(int step, String description, boolean indeterminate) {
        }

        @Override
        public void stepProgress(int percent) {
        }

        @Override
        public void stepDescription(String description) {
        }

        @Override
        public void finished() {
        }

        @Override
        public boolean isUserAborting() {
            return false;
        }

        @Override
        public void aborted() {
        }

        @Override
        public void exception(Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        @Override
        public void log(String msg) {
        }

        @Override
        public void logWarning(String msg) {
        }

        @Override
        public boolean isGUI() {
            return false;
        }

    }

}
