/*
 * Exports a model to an image file in a user-chosen format. saveToImage gathers the image
 * exporters shown in the UI, offers one save-dialog filter per exporter, and maps the chosen
 * filter back to its exporter. It then fixes the extension, asks before overwriting and remembers
 * the folder. export writes the file on a SwingWorker, with the shell marked busy until the worker
 * ends.
 */
package galvovan.publish;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;

/**
 * "Export to image": the user picks a file and one of the formats of the
 * registered image exporters (PNG, SVG, EMF, EPS, ...), then the model is
 * written in the current language.
 */
public final class ModelImageExporterHelper {

    private static final String DIRECTORY_PROPERTY = "exportImageDirectory";

    private ModelImageExporterHelper() {
    }

    /** Asks for a file and format and exports the model to it. */
    public static void saveToImage(MTModelHeader model) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JFrame parent = Application.getShell().map(Shell::getShellFrame).orElse(Application.getMainFrame());
        // The sort key is false for PNG and true otherwise, so PNG exporters come first; the sort
        // is stable, so the rest keep their service order.
        List<ModelImageExporter> exporters = ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(ModelImageExporter::isVisibleInUI)
                .sorted((a, b) -> Boolean.compare(!"image/png".equals(a.getMimeType()),
                        !"image/png".equals(b.getMimeType())))
                .toList();
        // With no visible exporter, no dialog is shown.
        if (exporters.isEmpty()) {
            return;
        }

        Map<FileFilter, ModelImageExporter> byFilter = new HashMap<>();
        // A null stored folder makes the chooser open in its default directory.
        JFileChooser chooser = new JFileChooser(ApplicationProperties.getProperty(DIRECTORY_PROPERTY, null));
        chooser.setDialogTitle(langBundle.getString("Export_To_Image..."));
        chooser.setAcceptAllFileFilterUsed(false);
        for (ModelImageExporter exporter : exporters) {
            chooser.addChoosableFileFilter(exporter.getFilter());
            byFilter.put(exporter.getFilter(), exporter);
        }
        chooser.setFileFilter(exporters.get(0).getFilter());
        // Characters that Windows forbids in file names become '_', so "A/B: C" is suggested as
        // "A_B_ C".
        chooser.setSelectedFile(new File(safeFileName(model.getTitle())));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Lookup is by the filter object the chooser returns; if that object was not registered in
        // the map, the first (preferred) exporter is used.
        ModelImageExporter exporter = byFilter.getOrDefault(chooser.getFileFilter(), exporters.get(0));
        File file = withExtension(chooser.getSelectedFile(), exporter.getFilter());
        if (file.exists() && JOptionPane.showConfirmDialog(parent, langBundle.getString("Overwrite_existing_file?"),
                langBundle.getString("File_already_exists"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // A bare file name has no parent, and then the folder is not remembered.
        if (file.getParentFile() != null) {
            ApplicationProperties.setProperty(DIRECTORY_PROPERTY, file.getParentFile().getAbsolutePath());
        }
        export(model, exporter, file);
    }

    private static void export(MTModelHeader model, ModelImageExporter exporter, File file) {
        // The language is read before the worker starts, so the export uses the language that is
        // current when the user confirms.
        MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
        Map<String, Object> properties = new HashMap<>();
        properties.put("use.shadows", Boolean.toString(ApplicationProfileDudemeister.instance().isDrawShadows()));
        properties.put("use.layer.opacity", "true");
        // Busy is set here and cleared in done, which runs on the event dispatch thread whether
        // the export succeeds or fails.
        Application.getShell().ifPresent(shell -> shell.setBusy(true));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // A header that is already a complete model is used as it is; otherwise it is
                // loaded here, on the background thread.
                MTCompleteModel complete = model instanceof MTCompleteModel m ? m : model.load();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    exporter.write(complete, language, out, properties);
                }
                return null;
            }

            @Override
            protected void done() {
                Application.getShell().ifPresent(shell -> shell.setBusy(false));
                // get rethrows any failure of doInBackground, wrapped in an ExecutionException, so
                // load and write errors reach the user.
                try {
                    get();
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /** Adds the first extension of the format unless the name already ends with one of them. */
    static File withExtension(File file, FileNameExtensionFilter filter) {
        // Matching ignores case: "plan.PNG" with extension "png" is kept, while "plan" becomes
        // "plan.png" using the filter's first extension.
        String name = file.getName().toLowerCase();
        for (String extension : filter.getExtensions()) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return file;
            }
        }
        return new File(file.getParentFile(), file.getName() + "." + filter.getExtensions()[0]);
    }

    private static String safeFileName(String title) {
        // A null title gives the name "model".
        return title == null ? "model" : title.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
