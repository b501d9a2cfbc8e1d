/*
 * Imports an export archive into the current repository. First the file is chosen
 * (selectExportFile) or given (setExportFile). Then validateExportFile fetches the import service,
 * checks version compatibility and reads config.xml from the archive. Last, startImport runs with
 * a repository connection. startImport uses the importService and importFile fields that
 * validation set, so validation must run first. During the import it maps the file's languages and
 * layer types onto the repository, saves a timestamp, runs the import with every conflict resolved
 * as merged, applies the file's default color scheme and records the model count on the
 * connection. Progress and its hiding go through the shared UIProgressBar.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.UISwingUtils;

public class AutoImporter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    /**
     * Shared by validation and import. It is hidden at the end of startImport and when validation
     * reports an error.
     */
    private final UIProgressBar pb;
    /**
     * Set by validateExportFile and used by startImport.
     */
    private MTImportService importService;

    private File importFile;
    private MTImportConfig config;
    /**
     * Holds the text of config.xml read from the archive, or the value given to setExportFile.
     */
    private String configuration;

    /**
     * When true, every import language becomes a repository language. When false, a single import
     * language is mapped onto the current repository language.
     */
    private boolean createLanguages = true;
    
    public AutoImporter(UIProgressBar pb) {
        this.pb = pb;
        this.store = ExtensionFramework.getStore();
    }

    public boolean selectExportFile(Component invoker) {
        // Overwrites any earlier selection, with null if nothing was picked. The parent folder is
        // stored under xmlImportPath only when a file was picked.
        importFile = chooseFile(invoker);
        if(importFile != null) {
            ApplicationProperties.setProperty("xmlImportPath", importFile.getParent());
            return true;
        }
        return false;
    }

    public void setCreateLanguages(boolean createLanguages) {
        this.createLanguages = createLanguages;
    }
    
    public ValidationResult setExportFile(File exportFile, String configuration) {
        importFile = exportFile;
        ValidationResult result = validateExportFile();
        // This assignment runs after validation, so the caller's value replaces any configuration
        // read from the archive, even when the value is null.
        this.configuration = configuration;
        return result;
    }

    public enum ValidationResult {
        NO_FILE_SELECTED,
        OK,
        NEWER_VERSION,
        ERROR;
    }
    
    public ValidationResult validateExportFile() {
        ValidationResult result = ValidationResult.OK;
        if(importFile != null) {
            try {
                importService = ExtensionFramework.getService(MTImportService.class);
                // This RuntimeException is not in the catch list below, so it reaches the caller.
                if (importService == null) {
                    throw new RuntimeException("No service found: " + MTImportService.class.getName());
                }
                config = importService.createConfig(importFile, false);
                // Returns before readConfiguration, so an incompatible file leaves the
                // configuration field unchanged.
                if(!config.isCompatibleVersion()) {
                    return ValidationResult.NEWER_VERSION;
                }
                readConfiguration(importFile);
            } catch (XMLStreamException | SAXException | IOException ex) {
                // readConfiguration handles its own ZipException, so one arriving here comes from
                // createConfig and yields ERROR without a dialog. Other failures hide the progress
                // bar and are reported through ExceptionHandler.
                if(ex instanceof ZipException) {
                    result = ValidationResult.ERROR;
                } else {
                    pb.hideProgress();
                    ExceptionHandler.show(ex);
                }
            }
        } else {
            result = ValidationResult.NO_FILE_SELECTED;
        }
        return result;
    }
    
    public void startImport(MTRepositoryConnection rep) {
        try {
            // A value of -1 means indeterminate progress, matching the update callback below.
            pb.showProgress(langBundle.getString("Connecting_to_repository"), -1);
            rep.open();
            // The inner try closes the connection once it is open, even if the import throws. The
            // outer catch reports any failure, including one from open, and the outer finally
            // hides the progress bar.
            try {                                    
                // A new config from the one-argument overload replaces the one made during
                // validation; it is the object the mappings and the import use.
                config = importService.createConfig(importFile);
                config.validateXMLFiles(p -> {
                    pb.showProgress(langBundle.getString("Validating_export_file"), p);
                });
                config.setAlwaysOverwrite(true);

                // Both mappings must be set on config before runImport reads them.
                setupLanguages();
                setupLayers();

                // Set Auto-import timestamp
                MTTimestamp ts = store.getCurrentRepository().createTimestamp(UUID.randomUUID().toString(), "mt-exp-imp");
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                ts.setTitle("Auto-import: " + df.format(ts.getTime()));
                ts.save();

                pb.showProgress(langBundle.getString("AutoImporter.importingData"), -1);
                importService.runImport(config, new MTImportCallback() {
                    @Override
                    public void update(String message, boolean indeterminate, int percent) {
                        pb.showProgress(message, indeterminate ? -1 : percent);
                    }

                    @Override
                    public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                        return MTMerger.MergeResult.MERGED;
                    }
                });
                // Runs after the import, so the scheme applies to the repository as imported.
                setCurrentColorScheme();
                // The count is taken from the current workspace and stored before the connection
                // closes in the finally block.
                int modelCount = store.getCurrentWorkspace().findModelIDs().size();
                rep.setIntegerProperty("modelCount", modelCount);
            } finally {
                rep.close();
            }
        } catch (Exception ex) {
            ExceptionHandler.show(ex);
        } finally {
            pb.hideProgress();
        }
    }

    public String getConfiguration() {
        return configuration;
    }

    /**
     * Builds the map from import-language UUID to repository language. Without creation, it picks
     * the first import language whose locale equals the repository locale, or shares its language
     * code or its country code; if none matches, it falls back to the first import language. For
     * example, with repository locale en_US and import languages [de_DE, en_GB], en_GB is picked
     * through its language code. With creation, the first import language overwrites the current
     * repository language's title, locale, dictionary and default flag, and each further one
     * becomes a new language. Three import languages therefore give the current language plus two
     * new ones.
     */
    private void setupLanguages() {
        // Setup languages
        Map<String, MTLanguage> langMap = new HashMap<>();
        MTLanguage repoLang = store.getCurrentLanguage();
        List<MTLanguage> importLanguages = config.getImportFileLanguages();

        if (!createLanguages) {
            // An empty language list throws IndexOutOfBoundsException here, which startImport
            // catches and reports.
            MTLanguage mappedLanguage = importLanguages.get(0);
            MTLocale repoLocale = repoLang.getLocale();
            for (MTLanguage importLanguage : importLanguages) {
                MTLocale importLocale = importLanguage.getLocale();
                if (importLocale.equals(repoLocale)
                        || importLocale.getLanguageISOCode().equals(repoLocale.getLanguageISOCode())
                        || importLocale.getCountryISOCode().equals(repoLocale.getCountryISOCode())) {
                    mappedLanguage = importLanguage;
                    break;
                }
            }
            langMap.put(mappedLanguage.getUUID(), repoLang);
        } else {
            for (int i = 0; i < importLanguages.size(); i++) {
                MTLanguage impLang = importLanguages.get(i);
                if (i == 0) {
                    langMap.put(impLang.getUUID(), repoLang);
                    repoLang.setTitle(impLang.getTitle());
                    repoLang.setLocale(impLang.getLocale());
                    repoLang.setHyphenationDictionary(impLang.getHyphenationDictionary());
                    if (impLang.isDefaultLanguage()) {
                        repoLang.setAsDefaultLanguage();
                    }
                    repoLang.save();
                } else {
                    MTLanguage newRepoLang = store.getCurrentRepository().createLanguage();
                    // Keeps the import language's UUID so the new repository language carries the
                    // same identity as the imported one.
                    newRepoLang.setUUID(UUID.fromString(impLang.getUUID()));
                    newRepoLang.setTitle(impLang.getTitle());
                    newRepoLang.setLocale(impLang.getLocale());
                    newRepoLang.setHyphenationDictionary(impLang.getHyphenationDictionary());
                    if(impLang.isDefaultLanguage()) {
                        newRepoLang.setAsDefaultLanguage();
                    }
                    langMap.put(impLang.getUUID(), newRepoLang);
                }
            }
        }
        config.setLanguageMapping(langMap);
    }

    /**
     * Each imported layer type is mapped to itself by UUID. If reading fails, the error is logged
     * and whatever was collected, possibly an empty map, is still set.
     */
    private void setupLayers() {
        // Setup layers
        Map<String, MTLayerType> layerMap = new HashMap<>();
        try {
            for (MTLayerType importType : config.getImportFileLayerTypes()) {
                layerMap.put(importType.getUUID(), importType);
            }
        } catch (XMLStreamException | IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        config.setLayerTypeMapping(layerMap);
    }

    /**
     * Applies the scheme only when the file names a default scheme and the server finds one with
     * that title; the repository is saved after the change.
     */
    private void setCurrentColorScheme() {
        String defaultColorSchemeTitle = config.getDefaultColorSchemeTitle();
        if (defaultColorSchemeTitle != null) {
            MTColorSchemeHeader scheme = store.getServer().findColorScheme(defaultColorSchemeTitle);
            if (scheme != null) {
                store.getCurrentRepository().setColorScheme(scheme);
                store.getCurrentRepository().save();
            }
        }
    }

    private File chooseFile(Component invoker) {
        Window w = SwingUtilities.getWindowAncestor(invoker);
        // Opens the dialog over the invoker's window, filtered to ".bmt" files.
        return UISwingUtils.selectFile(w, JFileChooser.OPEN_DIALOG, null, langBundle.getString("Create_from_export_file"), langBundle.getString("Create"), "MT Export", new String[] { ".bmt" });
    }

    /**
     * Lines of config.xml are joined with "\n" after each one, so the text ends with a newline.
     * InputStreamReader decodes with the platform's default charset. A missing entry leaves the
     * configuration unchanged, and a file that is not a zip archive is skipped.
     */
    private void readConfiguration(File file) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry configEntry = zipFile.getEntry("config.xml");
            if (configEntry != null) {
                StringBuilder b;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(configEntry)))) {
                    String line;
                    b = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        b.append(line);
                        b.append("\n");
                    }
                }
                configuration = b.toString();
            }
        } catch (ZipException e) {
            // Not a zip archive; no configuration to read
        }
    }
}
