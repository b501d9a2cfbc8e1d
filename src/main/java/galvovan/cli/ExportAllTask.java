/*
 * Exports each model of the current workspace to a PNG file. It checks or creates the output
 * folder and picks the first registered image exporter whose MIME type is image/png. It then loads
 * and writes the models one by one in the store's current language. A model that fails is logged
 * and counted and the loop goes on; only after every model has been tried does a nonzero failure
 * count make the task fail.
 */
package galvovan.cli;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;

/**
 * The command line task "export-all": writes every model of the open workspace
 * as a PNG image, named by its title, into the folder given with -o/--output.
 */
public class ExportAllTask implements CommandLineTask {

    private static final Logger LOG = Logger.getLogger(ExportAllTask.class.getName());

    /** The id the task is started by: -ex export-all. */
    public static final String ID = "export-all";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void run(CommandLine commandLine) {
        String output = commandLine.getOptionValue("output");
        if (output == null) {
            throw new IllegalArgumentException("No output folder specified (-o)");
        }
        File folder = new File(output);
        // An existing folder is reused. Otherwise mkdirs creates it along with any missing
        // parents, and if that fails the task stops before any export.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create the output folder " + folder);
        }

        ModelImageExporter exporter = ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(e -> "image/png".equals(e.getMimeType()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No PNG image exporter is registered"));

        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = store.getCurrentLanguage();
        List<MTModelHeader> models = store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs());

        Set<String> usedNames = new HashSet<>();
        int failed = 0;
        for (MTModelHeader model : models) {
            File file = fileFor(folder, model, language, usedNames);
            // try-with-resources closes the stream even when load or write throws. The exception
            // is then caught per model, so one failure does not end the loop.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                exporter.write(model.load(), language, out, new HashMap<>());
                LOG.log(Level.INFO, "Exported {0}", file);
            } catch (IOException | RuntimeException ex) {
                failed++;
                LOG.log(Level.SEVERE, "Could not export " + model.getTitle(language), ex);
            }
        }
        // Example: with 5 models and 2 failures, this logs "Exported 3 of 5 models", and the
        // exception that follows reports 2 models.
        LOG.log(Level.INFO, "Exported {0} of {1} models to {2}", new Object[]{models.size() - failed, models.size(), folder});
        if (failed > 0) {
            throw new IllegalStateException(failed + " models could not be exported");
        }
    }

    /**
     * Builds the file name from the title in the given language, or "model" when the title is
     * missing or blank. The characters \ / : * ? " < > | become underscores, so "Sales/Q1: Plan"
     * becomes "Sales_Q1_ Plan".
     */
    private static File fileFor(File folder, MTModelHeader model, MTLanguage language, Set<String> usedNames) {
        String title = model.getTitle(language);
        String name = (title == null || title.isBlank() ? "model" : title).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Names are compared without regard to case, so "Plan" and "plan" collide. A later
        // duplicate gets the model ID appended in parentheses, as in "Plan (id).png".
        if (!usedNames.add(name.toLowerCase())) {
            name = name + " (" + model.getID() + ")";
        }
        return new File(folder, name + ".png");
    }
}
