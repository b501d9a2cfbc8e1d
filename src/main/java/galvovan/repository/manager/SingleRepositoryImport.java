/*
 * Imports an export file into a LiteRepositoryDataSource in three steps, chained so that each
 * SwingWorker's done method, on the event thread, starts the next: count the models, pick a
 * language, import. Files with no models or more than one model are rejected with an error
 * message. Imported models whose type is not among the allowed model types go to the deleteModel
 * consumer and are dropped from the result, then the callback runs and a lone remaining model may
 * be opened. Shell busy state is set before each worker starts and cleared in its done.
 */
package galvovan.repository.manager;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UISwingUtils;

public class SingleRepositoryImport {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final LiteRepositoryDataSource dataSource;
    private final Shell shell;
    private final Component parent;
    private final boolean openImportedModel;
    private final Consumer<MTCompleteModel> deleteModel;
    private final Consumer<MTCompleteModel> openModel;
    private final Runnable callback;
    /**
     * Remembered across importModels calls on the same instance as the chooser's starting
     * directory.
     */
    private File loadDir;
    /**
     * Volatile because the workers read it on background threads after the event thread sets it.
     */
    private volatile File importFile;
    private volatile MTLanguage language;

    public SingleRepositoryImport(LiteRepositoryDataSource dataSource, Shell shell, Component parent, boolean openImportedModel, Consumer<MTCompleteModel> deleteModel, Consumer<MTCompleteModel> openModel, Runnable callback) {
        this.dataSource = dataSource;
        this.shell = shell;
        this.parent = parent;
        this.openImportedModel = openImportedModel;
        this.deleteModel = deleteModel;
        this.openModel = openModel;
        this.callback = callback;
    }

    public void importModels() {
        // A null result, as when the chooser is cancelled, ends the import with nothing else done.
        importFile = UISwingUtils.selectFile(parent, JFileChooser.FILES_ONLY, loadDir,
                langBundle.getString("ServerSingleRepositoryDashboard.chooseFile"),
                langBundle.getString("FileChooser.openButtonText"),
                "Example Modeling Tool Export",
                new String[]{"bmt"});
        if (importFile != null) {
            loadDir = importFile.getParentFile();
            shell.setBusy(true);
            new FileValidationWorker().execute();
        }
    }

    private class FileValidationWorker extends SwingWorker<Optional<Integer>, Void> {

        @Override
        protected Optional<Integer> doInBackground() throws Exception {
            return SingleRepositoryImport.this.dataSource.getModelCount(SingleRepositoryImport.this.importFile);
        }

        @Override
        protected void done() {
            try {
                shell.setBusy(false);
                var modelCount = get();
                // An empty Optional, meaning the count is unknown, goes on to the language step
                // just like a count of one.
                if (modelCount.isPresent() && modelCount.get() == 0) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                            SingleRepositoryImport.this.parent,
                            SingleRepositoryImport.this.langBundle.getString("NoModelsToImportMessage").replaceAll("\\\\n", "\n"),
                            SingleRepositoryImport.this.langBundle.getString("IncompatibleExportFileTitle"),
                            JOptionPane.ERROR_MESSAGE));
                } else if (modelCount.isPresent() && modelCount.get() > 1) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                            SingleRepositoryImport.this.parent,
                            SingleRepositoryImport.this.langBundle.getString("TooManyModelsToImportMessage").replaceAll("\\\\n", "\n"),
                            SingleRepositoryImport.this.langBundle.getString("IncompatibleExportFileTitle"),
                            JOptionPane.ERROR_MESSAGE));
                } else {
                    SingleRepositoryImport.this.shell.setBusy(true);
                    new LanguageSelectionWorker().execute();
                }
            } catch (ExecutionException e) {
                // Rethrows the worker's own failure instead of the ExecutionException wrapper.
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private class LanguageSelectionWorker extends SwingWorker<List<MTLanguage>, Void> {

        @Override
        protected List<MTLanguage> doInBackground() throws Exception {
            return SingleRepositoryImport.this.dataSource.getLanguages(SingleRepositoryImport.this.importFile);
        }

        @Override
        protected void done() {
            SingleRepositoryImport.this.shell.setBusy(false);
            try {
                var languages = get();
                // Only exactly one language is taken without asking; zero or several open the
                // dialog, with an empty list in the zero case.
                if (languages.size() != 1) {
                    var langDialog = new LanguageDialog(SingleRepositoryImport.this.shell.getShellFrame(), languages);
                    langDialog.setVisible(true);
                    // exit status 1 means the dialog was cancelled
                    if (langDialog.getExitStatus() == 1) {
                        SingleRepositoryImport.this.language = null;
                    } else {
                        SingleRepositoryImport.this.language = langDialog.getSelectedLanguage();
                    }
                } else {
                    SingleRepositoryImport.this.language = languages.get(0);
                }

                // A cancelled dialog leaves language null, which ends the import with the shell no
                // longer busy.
                if (SingleRepositoryImport.this.language != null) {
                    SingleRepositoryImport.this.shell.setBusy(true);
                    new ModelImportWorker().execute();
                }
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private class ModelImportWorker extends SwingWorker<List<MTCompleteModel>, Void> {

        @Override
        protected List<MTCompleteModel> doInBackground() throws Exception {
            // Blocks this background thread until the import future finishes; its failure surfaces
            // in done as an ExecutionException.
            return SingleRepositoryImport.this.dataSource.importModelsAsync(SingleRepositoryImport.this.importFile, SingleRepositoryImport.this.language).get();
        }

        @Override
        protected void done() {
            SingleRepositoryImport.this.shell.setBusy(false);
            try {
                List<MTCompleteModel> importedModels = get();

                List<ModelType> allowedTypes = RepositoryConfigurationDudemeister.instance().getAllowedModels();
                List<MTCompleteModel> notAllowedModels = new ArrayList<>();
                for (MTCompleteModel model : importedModels) {
                    // Membership uses ModelType equality against the allowed list.
                    if (!allowedTypes.contains(model.getType())) {
                        notAllowedModels.add(model);
                    }
                }

                if (!notAllowedModels.isEmpty()) {
                    JOptionPane.showMessageDialog(SingleRepositoryImport.this.parent, SingleRepositoryImport.this.langBundle.getString("IncompatibleModelInImportFileMessage"), SingleRepositoryImport.this.langBundle.getString("IncompatibleModelInImportFileTitle"), JOptionPane.ERROR_MESSAGE);
                    for (MTCompleteModel model : notAllowedModels) {
                        // Each rejected model is handed to deleteModel and also taken out of
                        // importedModels, so the list returned by the import must be mutable.
                        deleteModel.accept(model);
                        importedModels.remove(model);
                    }
                }

                // Runs after every import that reaches this point, whether or not models were
                // rejected.
                SingleRepositoryImport.this.callback.run();

                // Opens a model only when exactly one remains after rejected models are removed.
                if (openImportedModel && importedModels.size() == 1) {
                    openModel.accept(importedModels.get(0));
                }
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
