/*
 * Stand-in for the product's print plug-in.
 */
package se.pelrabex.plugins.print;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.plugins.publish.ReportPublishService;

/**
 * Asks for a PDF file and prints the open model's picture to it on one page, as the report service writes its PDF.
 */
public class PdfPrintService implements PrintService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void showPrintDialog(Frame owner, Map<String, Object> options) {
        Binder binder = ExtensionFramework.getService(Binder.class);
        Object content = binder == null ? null : binder.getSelectedPage().map(page -> page.getContent()).orElse(null);
        if (!(content instanceof MTModelHeader header)) {
            return;
        }
        File file = UISwingUtils.selectFile(owner, JFileChooser.SAVE_DIALOG, null,
                langBundle.getString("Print_to_PDF"), langBundle.getString("Save"), "PDF", new String[]{".pdf"});
        if (file == null) {
            return;
        }
        if (!file.getName().toLowerCase().endsWith(".pdf")) {
            file = new File(file.getPath() + ".pdf");
        }
        try {
            MTCompleteModel model = header instanceof MTCompleteModel m ? m : header.load();
            MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
            ReportPublishService.writePdf(List.of(Map.entry(model.getTitle(language),
                    ReportPublishService.picture(model, language, null, options.get("use.shadows")))), file);
        } catch (IOException ex) {
            ExceptionHandler.show(ex);
        }
    }
}
