package se.pelrabex.mt.imp;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * File &gt; Import of a .bmt export file into the current workspace, read by the store's {@link MTImportService}.
 */
public class ImportServiceImpl implements ImportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getTitle() {
        return langBundle.getString("ImportServiceImpl.title");
    }

    @Override
    public ImportConfig createConfig() {
        return new ImportConfig() {
        };
    }

    /** Lets the user choose the .bmt file and imports it. */
    @Override
    public void showImportDialog(Frame owner, ImportConfig config) {
        File file = UISwingUtils.selectFile(owner, JFileChooser.OPEN_DIALOG, null, getTitle(), langBundle.getString("Import"),
                "MT Export", new String[]{".bmt"});
        if (file != null) {
            try {
                int models = importFile(file);
                // A count of 0 still shows the done message; only a refused file shows none.
                if (models >= 0) {
                    JOptionPane.showMessageDialog(owner, MessageFormat.format(langBundle.getString("ImportServiceImpl.done"), models),
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (IOException | XMLStreamException | SAXException ex) {
                ExceptionHandler.show(ex);
            }
        }
    }

    /**
     * Imports the .bmt file into the current workspace, overwriting the models and symbols already there. Its
     * languages go into the repository's languages of the same UUID or locale, else into the current language.
     * Under the demo licence, a file whose models would take the repository past its limit is refused with the
     * demo message, and nothing is imported.
     *
     * @return the number of models in the file, or -1 when the file is refused
     */
    public static int importFile(File file) throws IOException, XMLStreamException, SAXException {
        MTStore store = ExtensionFramework.getStore();
        MTImportService service = ExtensionFramework.getService(MTImportService.class);
        MTImportConfig config = service.createConfig(file);
        Features features = ExtensionFramework.getService(Features.class);
        // A file that reports no model count adds 0. With 8 models stored, 3 in the file and a
        // limit of 10, the total of 11 exceeds 10 and the file is refused.
        if (features.isDemoLicense() && store.getCurrentRepository().findModelCount()
                + config.getModelCount().orElse(0) > features.getModelLimits()) {
            JOptionPane.showMessageDialog(null,
                    String.format(langBundle.getString("Demo_license_model.message"), features.getModelLimits()),
                    langBundle.getString("Demo_license_restriction.title"), JOptionPane.OK_OPTION);
            // The -1 makes showImportDialog skip its done message.
            return -1;
        }
        // Existing models are overwritten without revisions, nothing is imported as a copy, and
        // the file's users are not kept.
        config.setAlwaysOverwrite(true);
        config.setCreateRevisions(false);
        config.setImportCopies(false);
        config.setKeepUsersFromImportFile(false);
        Map<String, MTLanguage> languages = new HashMap<>();
        List<MTLanguage> fileLanguages = config.getImportFileLanguages();
        // Each file language goes to the first current language with the same UUID or locale; a
        // language with no match stays unmapped here.
        for (MTLanguage l : fileLanguages) {
            store.getCurrentLanguages().stream().filter(r -> r.getUUID().equals(l.getUUID()) || r.getLocale().equals(l.getLocale()))
                    .findFirst().ifPresent(r -> languages.put(l.getUUID(), r));
        }
        // This runs only while no file language maps to the current language. The first unmatched
        // file language, in file order, then maps to it, and any later unmatched ones stay
        // unmapped.
        for (MTLanguage l : fileLanguages) {
            if (!languages.containsValue(store.getCurrentLanguage())) {
                languages.putIfAbsent(l.getUUID(), store.getCurrentLanguage());
            }
        }
        config.setLanguageMapping(languages);
        // Each layer type of the file maps to itself by its UUID.
        Map<String, MTLayerType> layers = new HashMap<>();
        for (MTLayerType type : config.getImportFileLayerTypes()) {
            layers.put(type.getUUID(), type);
        }
        config.setLayerTypeMapping(layers);
        // Progress is ignored, and every conflict is answered with MERGED.
        service.runImport(config, new MTImportCallback() {
            @Override
            public void update(String message, boolean indeterminate, int percent) {
            }

            @Override
            public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                return MTMerger.MergeResult.MERGED;
            }
        });
        // This is the file's model count, 0 when unknown, not a count of the models actually
        // changed.
        return config.getModelCount().orElse(0);
    }
}
