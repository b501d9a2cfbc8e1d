/*
 * Presents the folders under the profile's local repository path as a repository tree and carries
 * out tree edits as file operations. loadContent walks the directory tree recursively into one map
 * from each folder to its subfolders and repository connections; creating, removing, renaming and
 * moving map to mkdirs, deltree and Files.move. The rename and move operations run the disk work
 * in a SwingWorker and then either patch the tree nodes in done() or reload. A property listener
 * reloads when the local repository path preference changes, until dispose removes it.
 * Repositories are closed, and detached from the store when current, before their folders are
 * moved or renamed.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The repository source model of the local repositories: every repository is
 * a folder under the profile's local repository path, holding
 * repository.properties and its database. Other folders there are the
 * folders of the repository tree; their names follow the rules of file
 * names.
 */
public class LocalRepositorySourceModel extends RepositorySourceModel {

    private static final Logger LOG = Logger.getLogger(LocalRepositorySourceModel.class.getName());

    private final ResourceBundle langBundle;
    private final MTConnectionFactory connectionFactory;
    private final LocalFolder rootFolder;
    /**
     * Kept in a field so dispose removes the very same listener instance that was added.
     */
    private final PropertyChangeListener pathListener;
    private boolean repositoryTemplates;

    public LocalRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell) {
        // The public constructor looks the connection factory up in the extension framework; the
        // package constructor takes one directly.
        this(store, progress, shell, ExtensionFramework.getService(MTConnectionFactory.class));
    }

    LocalRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell, MTConnectionFactory connectionFactory) {
        super(store, progress, shell);
        this.langBundle = Babel.getInstance().getLanguageBundle();
        this.connectionFactory = connectionFactory;
        // A null directory marks the root, whose directory is resolved from the current preference
        // on each use, so the root follows a path change.
        this.rootFolder = new LocalFolder(null);
        // Only the local repository path property triggers a reload, and invokeLater makes the
        // reload run on the event dispatch thread.
        this.pathListener = evt -> {
            if (ApplicationPreference.LocalRepositoryPath.toString().equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(this::reload);
            }
        };
        ApplicationProfileDudemeister.instance().addPropertyChangeListener(pathListener);
    }

    /**
     * @return the folder holding the local repositories
     */
    File getRootDirectory() {
        // Read from the profile on every call, so it always reflects the current preference.
        return new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
    }

    @Override
    void dispose() {
        // Without this the profile singleton keeps a reference to this model and keeps reloading
        // it on path changes.
        ApplicationProfileDudemeister.instance().removePropertyChangeListener(pathListener);
    }

    @Override
    boolean isFoldersEnabled() {
        return ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled();
    }

    @Override
    boolean setShowFolders(boolean showFolders) {
        // The preference is written and stored only when the value actually changes; super returns
        // the previous value.
        boolean oldValue = super.setShowFolders(showFolders);
        if (oldValue != showFolders) {
            ApplicationProperties.setBoolean("repAdvancedView", showFolders);
            ApplicationProperties.storeProperties();
        }
        return oldValue;
    }

    @Override
    boolean isRepositoryTemplatesEnabled() {
        return repositoryTemplates;
    }

    @Override
    void setRepositoryTemplatesEnabled(boolean repositoryTemplatesEnabled) {
        this.repositoryTemplates = repositoryTemplatesEnabled;
    }

    @Override
    RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    @Override
    Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() throws IOException {
        File root = getRootDirectory();
        // Creates the root folder on first use; when it is neither a directory nor creatable, for
        // example because a file has that name, loading fails with its path.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException(root.getPath());
        }
        Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result = new HashMap<>();
        // Every folder of the tree, the root included, gets its own entry in this one flat map.
        loadFolder(rootFolder, root, result);
        return result;
    }

    private void loadFolder(LocalFolder folder, File dir,
            Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) throws IOException {
        // listFiles returns null when the folder cannot be listed; that becomes an IOException, so
        // the whole load fails instead of showing a partial tree.
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) {
            throw new IOException(dir.getPath());
        }
        // Sorting uses File.compareTo, whose path comparison depends on the platform, and gives
        // the tree a stable order.
        Arrays.sort(children);
        List<RepositoryFolder> folders = new ArrayList<>();
        List<MTRepositoryConnection> repositories = new ArrayList<>();
        for (File child : children) {
            // Folders whose names start with a dot are left out of the tree.
            if (child.getName().startsWith(".")) {
                continue;
            }
            // A repository folder is not descended into, so only folders that are not repositories
            // recurse and appear as tree folders.
            if (isRepositoryDirectory(child)) {
                repositories.add(connectionFactory.connectToLocalRepository(null, child));
            } else {
                LocalFolder subFolder = new LocalFolder(child);
                folders.add(subFolder);
                loadFolder(subFolder, child, result);
            }
        }
        // A folder's entry is put after those of its subfolders, and an empty folder still gets an
        // entry with two empty lists.
        result.put(folder, new AbstractMap.SimpleEntry<>(folders, repositories));
    }

    /**
     * A folder is a repository when it holds repository.properties or a
     * database, as the repository folder move of the settings does.
     */
    static boolean isRepositoryDirectory(File dir) {
        // Any one of the three markers is enough to treat the folder as a repository.
        return new File(dir, "repository.properties").exists()
                || new File(dir, "userdir").exists()
                || new File(dir, "derby.log").exists();
    }

    @Override
    void openRepositoryConnection(MTRepositoryConnection repository, Runnable onOk, Runnable onOkEDT) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Busy is reset in the finally block, so a failing update or open still clears it.
                getShell().setBusy(true);
                try {
                    // Order: bring the repository to the current version first, then open it or,
                    // if already open, refresh its workspace, then make it the store's connection
                    // unless it already is.
                    if (!repository.isCurrentVersion()) {
                        repository.updateToCurrentVersion();
                    }
                    if (!repository.isOpen()) {
                        repository.open();
                    } else {
                        repository.updateWorkspace();
                    }
                    if (getStore().getConnection() != repository) {
                        getStore().setDataSourceConnection(repository);
                    }
                } finally {
                    getShell().setBusy(false);
                }
                // onOk runs on the worker thread and only when no step above threw; onOkEDT runs
                // later on the event dispatch thread.
                if (onOk != null) {
                    onOk.run();
                }
                return null;
            }

            @Override
            protected void done() {
                // The progress is hidden on success and on failure alike.
                LocalRepositorySourceModel.this.getProgress().hideProgress();
                try {
                    get();
                    if (onOkEDT != null) {
                        SwingUtilities.invokeLater(onOkEDT);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    @Override
    List<MTRepositoryHeader> loadTemplates() {
        // Local repositories cannot be made from templates.
        return Collections.emptyList();
    }

    @Override
    Map<String, String> loadConfigurations() {
        // Only the standard and the extended configuration, which the dialog offers itself.
        return new LinkedHashMap<>();
    }

    @Override
    String loadConfigurationContent(String uuid) {
        // Only the two ids the dialog knows give content; any other uuid returns null.
        if (NewRepositoryDialog.DEFAULT_CONFIGURATION_UUID.equals(uuid)) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        }
        if (NewRepositoryDialog.EXTENDED_CONFIGURATION_UUID.equals(uuid)) {
            return RepositoryConfigurationFactory.getExtendedConfiguration();
        }
        return null;
    }

    /**
     * All arguments are ignored; every call returns UNKNOWN_ERROR and no connection.
     */
    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long sourceRepositoryId,
            Collection<Long> languageIds, long requestedProfileId) {
        // Templates live on servers only.
        return new CreateRepositoryResult(null, CreateRepositoryResult.Message.UNKNOWN_ERROR);
    }

    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, boolean template, String configXML) {
        // The name is checked first; a rejected name ending in a period, such as "Sales.", gets
        // ENDS_WITH_PERIOD and any other rejected name ILLEGAL_CHARACTERS.
        if (!FileUtil.isAllowedFileName(name)) {
            return new CreateRepositoryResult(null, name.endsWith(".")
                    ? CreateRepositoryResult.Message.ENDS_WITH_PERIOD
                    : CreateRepositoryResult.Message.ILLEGAL_CHARACTERS);
        }
        if (parent.hasRepository(name)) {
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.DUPLICATE);
        }
        File dir = new File(directoryOf(parent), name);
        // A same-named folder in the tree, or anything on disk such as a dot folder left out of
        // the tree, gives FOLDER_EXISTS.
        if (parent.hasFolder(name) || dir.exists()) {
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.FOLDER_EXISTS);
        }
        if (!dir.mkdirs()) {
            LOG.log(Level.SEVERE, "Could not create the repository folder {0}", dir);
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.UNKNOWN_ERROR);
        }
        MTRepositoryConnection connection = connectionFactory.connectToLocalRepository(null, dir);
        try {
            // Opening a new repository creates its database; then it gets the chosen configuration.
            connection.open();
            // The configuration is written only when one is given and the store has a current
            // workspace; the inner finally closes the connection even when that write fails.
            try {
                MTWorkspace workspace = getStore().getCurrentWorkspace();
                if (configXML != null && workspace != null) {
                    workspace.setConfiguration(configXML);
                    workspace.save();
                }
            } finally {
                connection.close();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not create the repository " + name, ex);
            // Any failure while opening or configuring deletes the new repository again, so no
            // half-made repository is left behind.
            connection.delete();
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.UNKNOWN_ERROR);
        }
        // The returned connection has already been closed by the finally block above.
        return new CreateRepositoryResult(connection, CreateRepositoryResult.Message.OK);
    }

    @Override
    CreateFolderResult createFolderImpl(FolderNode parent, String folderName) {
        // Here name clashes are checked before the name rules, the reverse of
        // createRepositoryImpl, so an existing name is reported as existing even when it is not
        // allowed.
        if (parent.hasRepository(folderName)) {
            return new CreateFolderResult(null, CreateFolderResult.Message.EXISTING_REPOSITORY);
        }
        if (parent.hasFolder(folderName)) {
            return new CreateFolderResult(null, CreateFolderResult.Message.EXISTING_FOLDER);
        }
        if (!FileUtil.isAllowedFileName(folderName)) {
            return new CreateFolderResult(null, folderName.endsWith(".")
                    ? CreateFolderResult.Message.ENDS_WITH_PERIOD
                    : CreateFolderResult.Message.ILLEGAL_CHARACTERS);
        }
        File dir = new File(directoryOf(parent), folderName);
        // Catches folders on disk that the tree does not show, such as dot folders.
        if (dir.exists()) {
            return new CreateFolderResult(null, CreateFolderResult.Message.EXISTING_FOLDER);
        }
        if (!dir.mkdirs()) {
            // Unlike repository creation, a failed mkdirs throws here instead of returning a
            // result.
            throw new IllegalStateException("Could not create the folder " + dir);
        }
        return new CreateFolderResult(new LocalFolder(dir), CreateFolderResult.Message.OK);
    }

    @Override
    void removeFolderImpl(FolderNode folder) throws Exception {
        // The root and any folder for which hasRepositories is true are refused; otherwise deltree
        // removes the folder and everything below it.
        if (folder.getFolder().isRoot() || folder.hasRepositories()) {
            throw new IOException("The folder " + folder.getFolder().getName() + " cannot be removed");
        }
        FileUtil.deltree(directoryOf(folder));
    }

    @Override
    void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode destination) throws Exception {
        File target = directoryOf(destination);
        for (RepositoryNode node : repositories) {
            File dir = directoryOf(node);
            // Each repository is closed, and detached from the store when current, before its
            // folder moves; moveDirectory throws on an existing target, which stops the loop with
            // the earlier repositories already moved.
            closeIfOpen(node.getRepository());
            moveDirectory(dir, new File(target, dir.getName()));
        }
    }

    @Override
    void moveFoldersImpl(Collection<FolderNode> folders, FolderNode destination) throws Exception {
        File target = directoryOf(destination);
        for (FolderNode node : folders) {
            // The root, the destination itself and any folder for which isSubFolder(destination)
            // is true are refused before anything of that folder moves.
            if (node.getFolder().isRoot() || node == destination || node.isSubFolder(destination)) {
                throw new IOException("The folder " + node.getFolder().getName() + " cannot be moved there");
            }
            File dir = directoryOf(node);
            moveDirectory(dir, new File(target, dir.getName()));
        }
    }

    @Override
    void renameRepositoryImpl(RepositoryNode repo, String newName) throws Exception {
        // The name is checked before closing, so a rejected name leaves the repository open.
        checkName(newName);
        File dir = directoryOf(repo);
        closeIfOpen(repo.getRepository());
        // The folder stays in the same parent folder and only its name changes.
        moveDirectory(dir, new File(dir.getParentFile(), newName));
    }

    @Override
    void renameFolderImpl(FolderNode folder, String newName) throws Exception {
        // The root is refused, as its directory comes from the preference.
        if (folder.getFolder().isRoot()) {
            throw new IOException("The root folder cannot be renamed");
        }
        checkName(newName);
        File dir = directoryOf(folder);
        moveDirectory(dir, new File(dir.getParentFile(), newName));
    }

    /**
     * Renames the repository folder and puts a connection to the renamed
     * repository in the tree in place of the old one.
     */
    @Override
    void renameRepository(RepositoryNode repositoryNode, String newName) {
        // The old name is taken before the worker runs so fireRepositoryRenamed can report it.
        String oldName = repositoryNode.getRepository().getName();
        FolderNode parent = repositoryNode.getParent();

        new SwingWorker<MTRepositoryConnection, Void>() {
            @Override
            protected MTRepositoryConnection doInBackground() throws Exception {
                renameRepositoryImpl(repositoryNode, newName);
                // The connection to the renamed folder is made in the background; done then swaps
                // it into the tree for the old node.
                return connectionFactory.connectToLocalRepository(null, new File(directoryOf(parent), newName));
            }

            @Override
            protected void done() {
                try {
                    // get throws when the rename failed; the tree is then left as it was and an
                    // error is shown.
                    RepositoryNode renamed = new RepositoryNode(parent, get());
                    parent.removeRepository(repositoryNode);
                    parent.addRepository(renamed);
                    fireRepositoryRenamed(renamed, oldName);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    showError("galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError",
                            "Cannot_rename_repository");
                }
            }
        }.execute();
    }

    /**
     * Moves the repository folders and puts connections to the moved
     * repositories in the tree in place of the old ones.
     */
    @Override
    void moveRepositories(Collection<RepositoryNode> repositories, FolderNode newParent) {
        // The whole move is skipped without a message when any repository name clashes with a
        // folder or repository in the new parent.
        for (RepositoryNode node : repositories) {
            String name = node.getRepository().getName();
            if (newParent.hasFolder(name) || newParent.hasRepository(name)) {
                return;
            }
        }

        new SwingWorker<Map<RepositoryNode, MTRepositoryConnection>, Void>() {
            @Override
            protected Map<RepositoryNode, MTRepositoryConnection> doInBackground() throws Exception {
                // Connections are made only after all folders have moved, each by repository name
                // inside the new parent.
                moveRepositoriesImpl(repositories, newParent);
                Map<RepositoryNode, MTRepositoryConnection> moved = new LinkedHashMap<>();
                for (RepositoryNode node : repositories) {
                    moved.put(node, connectionFactory.connectToLocalRepository(null,
                            new File(directoryOf(newParent), node.getRepository().getName())));
                }
                return moved;
            }

            @Override
            protected void done() {
                try {
                    for (Map.Entry<RepositoryNode, MTRepositoryConnection> entry : get().entrySet()) {
                        // Each old node is removed from its own parent, since the repositories may
                        // come from different folders.
                        entry.getKey().getParent().removeRepository(entry.getKey());
                        newParent.addRepository(new RepositoryNode(newParent, entry.getValue()));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    showError("galvovan.repository.manager.RepositorySourceModel.moveRepositoriesError",
                            "Cannot_move_repository");
                    // On failure the tree is reloaded, since some repositories may already have
                    // moved before the error.
                    reload();
                }
            }
        }.execute();
    }

    /**
     * Renames the folder on disk, then reloads the tree, since the
     * repositories below it have moved.
     */
    @Override
    void renameFolder(FolderNode folderNode, String newName) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                renameFolderImpl(folderNode, newName);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    showError("galvovan.repository.manager.RepositorySourceModel.renameFolderError",
                            "Cannot_rename_folder");
                }
                // The tree is reloaded after success and failure alike, so it matches the disk
                // either way.
                reload();
            }
        }.execute();
    }

    /**
     * Moves the folders on disk, then reloads the tree, since the
     * repositories below them have moved.
     */
    @Override
    void moveFolders(Collection<FolderNode> folders, FolderNode newParent) {
        for (FolderNode node : folders) {
            String name = node.getFolder().getName();
            // As for repositories, any clash, or the root among the folders, skips the whole move
            // without a message.
            if (node.getFolder().isRoot() || newParent.hasFolder(name) || newParent.hasRepository(name)) {
                return;
            }
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                moveFoldersImpl(folders, newParent);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    showError("galvovan.repository.manager.RepositorySourceModel.moveFoldersError",
                            "Cannot_move_folders");
                }
                // Reloaded in every case, since a failed move may have moved some folders already.
                reload();
            }
        }.execute();
    }

    /**
     * @return the folder on disk of a folder of the tree
     */
    File directoryOf(FolderNode node) {
        // Every folder of this tree is a LocalFolder, which is what makes this cast hold.
        return ((LocalFolder) node.getFolder()).getDirectory();
    }

    /**
     * @return the folder on disk of a repository of the tree
     */
    File directoryOf(RepositoryNode node) {
        // Built from the parent's folder and the repository name, so a repository's folder is
        // expected to carry its name.
        return new File(directoryOf(node.getParent()), node.getRepository().getName());
    }

    private static void checkName(String name) throws IOException {
        if (!FileUtil.isAllowedFileName(name)) {
            throw new IOException("Not an allowed name: " + name);
        }
    }

    private static void moveDirectory(File source, File target) throws IOException {
        // An existing target is refused with a message naming it, before Files.move is tried.
        if (target.exists()) {
            throw new IOException("The folder " + target + " already exists");
        }
        Files.move(source.toPath(), target.toPath());
    }

    private void closeIfOpen(MTRepositoryConnection connection) {
        if (connection.isOpen()) {
            // The store is detached only when this connection is its current one; the connection
            // is closed either way.
            if (getStore() != null && getStore().getConnection() == connection) {
                getStore().setDataSourceConnection(null);
            }
            connection.close();
        }
    }

    private void showError(String messageKey, String titleKey) {
        // With a null parent the message box is not tied to any window.
        JOptionPane.showMessageDialog(null, langBundle.getString(messageKey), langBundle.getString(titleKey),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A folder of the repository tree: a folder on disk that is not a
     * repository. The root is the local repository path.
     */
    private class LocalFolder implements RepositoryFolder {

        private final File directory;

        LocalFolder(File directory) {
            this.directory = directory;
        }

        File getDirectory() {
            // The root's directory is resolved on each call, so it follows a changed preference.
            return directory == null ? getRootDirectory() : directory;
        }

        @Override
        public boolean isRoot() {
            return directory == null;
        }

        @Override
        public String getName() {
            return isRoot() ? langBundle.getString("Repositories") : directory.getName();
        }

        @Override
        public int hashCode() {
            // Hashing and equality both use the directory, so two roots, both null, are equal, and
            // folders loaded again for the same directory match as map keys.
            return Objects.hashCode(directory);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LocalFolder other && Objects.equals(directory, other.directory);
        }
    }
}
