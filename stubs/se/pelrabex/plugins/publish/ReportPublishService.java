/*
 * Stand-in for the product's report publish plug-in (profile type "2conciliate_report_profile").
 */
package se.pelrabex.plugins.publish;

import galvovan.language.Babel;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Writes one PDF or Word file holding, for each model, its title and its picture from the PNG image exporter, and
 * hands it to the upload profile. Publication properties: "content" (model ids, else the workspace's models),
 * "content-type" ("application/pdf" or "application/docx"), "language" and "visibleLayers".
 */
public class ReportPublishService extends ProfilePublishService {

    private static final String PROFILE_TYPE = "2conciliate_report_profile";
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ReportPublishService() {
        super(PROFILE_TYPE);
    }

    @Override
    public String getName() {
        return langBundle.getString("ReportPublishService.name");
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:24/pdf.png"));
    }

    @Override
    public int getDisplayPreference() {
        return 10;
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
    public void editProfile(Window owner, MutablePublishProfile profile, Runnable onSave) {
        throw new PublishProfileException("Report profiles cannot be edited");
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session)
            throws IOException {
        MTStore store = ExtensionFramework.getStore();
        List<Long> ids = modelIDs(store, properties.get("content"));
        MTLanguage language = properties.get("language") instanceof MTLanguage l ? l : store.getCurrentLanguage();
        boolean word = "application/docx".equals(properties.get("content-type"));

        progress.startProgress(ids.size() + 1);
        List<Map.Entry<String, byte[]>> pages = new ArrayList<>();
        for (MTModel header : store.getModelStore().findModels(ids)) {
            MTCompleteModel model = header instanceof MTCompleteModel m ? m : header.load();
            progress.startStep(pages.size(), model.getTitle(language), false);
            pages.add(Map.entry(model.getTitle(language),
                    picture(model, language, properties.get("visibleLayers"), null)));
        }
        progress.startStep(pages.size(), profile.getTitle(), true);
        File dir = Files.createTempDirectory("report").toFile();
        try {
            File file = new File(dir, StringUtil.stripFileNameOfInvalidCharacters(profile.getTitle())
                    + (word ? ".docx" : ".pdf"));
            if (word) {
                writeWord(pages, file);
            } else {
                writePdf(pages, file);
            }
            uploadProfile.upload(dir, null, progress);
        } catch (UploadException ex) {
            throw new PublishException(ex.getMessage(), ex);
        } finally {
            FileUtil.deltree(dir);
        }
        progress.finished();
    }

    /** Writes a PDF of one A4 page per entry: its title over its picture, shrunk to fit. */
    public static void writePdf(List<Map.Entry<String, byte[]>> pages, File file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Map.Entry<String, byte[]> entry : pages) {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, entry.getValue(), entry.getKey());
                PDRectangle size = image.getWidth() > image.getHeight()
                        ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4;
                PDPage page = new PDPage(size);
                document.addPage(page);
                float top = size.getHeight() - 36;
                float scale = Math.min(1, Math.min((size.getWidth() - 72) / image.getWidth(),
                        (top - 66) / image.getHeight()));
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                    content.newLineAtOffset(36, top - 16);
                    content.showText(entry.getKey());
                    content.endText();
                    content.drawImage(image, 36, top - 30 - image.getHeight() * scale,
                            image.getWidth() * scale, image.getHeight() * scale);
                }
            }
            document.save(file);
        }
    }

    /** Writes a Word document: per entry its title and its picture, shrunk to the page's width. */
    private static void writeWord(List<Map.Entry<String, byte[]>> pages, File file) throws IOException {
        XWPFDocument document = new XWPFDocument();
        try (OutputStream out = new FileOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : pages) {
                XWPFRun title = document.createParagraph().createRun();
                title.setBold(true);
                title.setFontSize(16);
                title.setText(entry.getKey());
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(entry.getValue()));
                double scale = Math.min(1, 450.0 / image.getWidth());
                document.createParagraph().createRun().addPicture(new ByteArrayInputStream(entry.getValue()),
                        XWPFDocument.PICTURE_TYPE_PNG, entry.getKey() + ".png",
                        Units.toEMU(image.getWidth() * scale), Units.toEMU(image.getHeight() * scale));
            }
            document.write(out);
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException ex) {
            throw new IOException(ex);
        } finally {
            document.close();
        }
    }
}
