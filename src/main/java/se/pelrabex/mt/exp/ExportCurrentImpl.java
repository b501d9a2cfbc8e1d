/*
 * An export entry that exports only the model on the selected page of the Binder service. It hands
 * the model's single ID to ExportServiceImpl.export, which asks for the .bmt file and writes it.
 * When no page is selected, or the page shows something other than a model, an information message
 * is shown instead.
 */
package se.pelrabex.mt.exp;

import galvovan.language.Babel;

import java.awt.Frame;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/**
 * File &gt; Export of the model shown in the window, with its symbols, to a .bmt export file.
 */
public class ExportCurrentImpl implements ExportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getTitle() {
        return langBundle.getString("ExportCurrentImpl.title");
    }

    @Override
    public ExportConfig createConfig() {
        // The configuration carries no settings; showExportDialog ignores it.
        return new ExportConfig() {
        };
    }

    @Override
    public void showExportDialog(Frame owner, ExportConfig config) {
        // An empty selection maps to null, which fails the instanceof test and leads to the
        // message.
        Object content = ExtensionFramework.getService(Binder.class).getSelectedPage().map(Page::getContent).orElse(null);
        if (content instanceof MTModelHeader model) {
            ExportServiceImpl.export(owner, getTitle(), List.of(model.getID()));
        } else {
            JOptionPane.showMessageDialog(owner, langBundle.getString("ExportCurrentImpl.noModel"), getTitle(),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
