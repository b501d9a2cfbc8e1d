/*
 * Stand-in for the product's web pages publish plug-in (profile type "2conciliate_pages_profile").
 */
package se.pelrabex.plugins.publish;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Writes index.html, linking one page per model (those of the property "content", else the workspace's), each with
 * the model's title and its PNG picture, and hands the folder to the upload profile. Its profiles, with their title
 * and description, are kept by the repository's profile locator and exported as .publishx files.
 */
public class WebPagesPublishService extends ProfilePublishService {

    static final String PROFILE_TYPE = "2conciliate_pages_profile";
    private static final String INDEX = "index.html";
    private static final String PAGES = "pages";
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public WebPagesPublishService() {
        super(PROFILE_TYPE);
    }

    @Override
    public String getName() {
        return langBundle.getString("WebPagesPublishService.name");
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/earth.png"));
    }

    @Override
    public int getDisplayPreference() {
        return 0;
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /** Asks for the profile's title and description; saving runs onSave. */
    @Override
    public void editProfile(Window owner, MutablePublishProfile profile, Runnable onSave) {
        JTextField title = new JTextField(profile.getTitle(), 30);
        JTextArea description = new JTextArea(profile.getDescription(), 4, 30);
        description.setLineWrap(true);
        JPanel labels = new JPanel(new GridLayout(0, 1));
        labels.add(new JLabel(langBundle.getString("Title")));
        labels.add(title);
        labels.add(new JLabel(langBundle.getString("WebPagesPublishService.description")));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(labels, BorderLayout.NORTH);
        panel.add(new JScrollPane(description), BorderLayout.CENTER);
        if (JOptionPane.showConfirmDialog(owner, panel, langBundle.getString("Edit_Profile"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
                && !title.getText().isBlank()) {
            profile.setTitle(title.getText().trim());
            profile.setDescription(description.getText().isBlank() ? null : description.getText());
            onSave.run();
        }
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return true;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session)
            throws IOException {
        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = properties.get("language") instanceof MTLanguage l ? l : store.getCurrentLanguage();
        List<MTModelHeader> models = store.getModelStore().findModelHeaders(modelIDs(store, properties.get("content")));

        progress.startProgress(2);
        progress.startStep(0, String.format(langBundle.getString("WebPagesPublishService.writingPages"), models.size()), false);
        File folder = FileUtil.createTempDir("webpages");
        try {
            File pages = new File(folder, PAGES);
            pages.mkdirs();
            StringBuilder index = new StringBuilder("<h1>").append(html(profile.getTitle())).append("</h1>\n");
            if (profile.getDescription() != null) {
                index.append("<p>").append(html(profile.getDescription())).append("</p>\n");
            }
            index.append("<ul>\n");
            for (int i = 0; i < models.size(); i++) {
                if (progress.isUserAborting()) {
                    progress.aborted();
                    return;
                }
                MTModelHeader model = models.get(i);
                String name = "model-" + model.getID();
                String title = html(model.getTitle(language));
                Files.write(new File(pages, name + ".png").toPath(),
                        picture(model.load(), language, properties.get("visibleLayers"), null));
                write(new File(pages, name + ".html"), title, "<p><a href=\"../" + INDEX + "\">"
                        + html(profile.getTitle()) + "</a></p>\n<h1>" + title + "</h1>\n<img src=\"" + name
                        + ".png\" alt=\"" + title + "\">\n");
                index.append("<li><a href=\"" + PAGES + "/" + name + ".html\">" + title + "</a></li>\n");
                progress.stepProgress(100 * (i + 1) / models.size());
            }
            write(new File(folder, INDEX), html(profile.getTitle()), index.append("</ul>\n").toString());
            progress.startStep(1, String.format(langBundle.getString("WebPagesPublishService.uploading"),
                    uploadProfile.getTitle()), true);
            uploadProfile.upload(folder, (path, name) -> INDEX.equals(name) || PAGES.equals(name), progress);
        } catch (UploadException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            FileUtil.deltree(folder);
        }
        progress.finished();
    }

    private static void write(File file, String title, String body) throws IOException {
        Files.writeString(file.toPath(), "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body>\n" + body + "</body>\n</html>\n", StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
