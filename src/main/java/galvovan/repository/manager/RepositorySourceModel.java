/*
 * Presents the repositories of a store as a tree table for a repository manager view, optionally
 * grouped into folders, and carries out create, rename, remove and move operations on them.
 * Subclasses supply the storage side through the abstract load and ...Impl methods. This class
 * keeps the in-memory node tree and tells listeners about every change. reload() fetches content
 * in a background chain and rebuilds a FolderNode tree from the root folder, while the flat list
 * allRepositories holds every RepositoryNode in the current sort order. The same nodes serve two
 * views: with folders shown, each FolderNode lists its sub folders and then its repositories;
 * otherwise the root lists every repository directly.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * The RepositorySourceModel class implements the data model used in the
 * Repository Manager dialog.
 * <p>
 * This version of the model is intended to manage folders in addition to
 * repositories.
 */
public abstract class RepositorySourceModel implements TreeTableModel {

    /**
     * Column indices used by getValueAt, getColumnName and the sorter. They are final with
     * constant initializers, so they are constant expressions and the switch statements can use
     * them as case labels.
     */
    public final int COLUMN_TITLE = 0;
    public final int COLUMN_VERSION = 1;
    public final int COLUMN_MODEL_COUNT = 2;
    public final int COLUMN_CREATED = 3;
    public final int COLUMN_MODIFIED = 4;

    /**
     * Number of columns reported by getColumnCount. setConstantColumnWidths loops over indices 0
     * up to COLUMN_COUNT - 1, so a new column needs an index below this value.
     */
    public final int COLUMN_COUNT = 5;
    
    /**
     * Set once the last modified column's preferred width has been applied, so later calls to
     * setConstantColumnWidths leave that column at whatever width the user gives it.
     */
    private boolean lastColumnWidthSet = false;
    /**
     * Stays empty until setTableColumnModel is called; until then setConstantColumnWidths does
     * nothing.
     */
    private Optional<TableColumnModel> tableColumnModel = Optional.empty();

    private final ResourceBundle langBundle;
    private final MTStore store;
    private final PropertyChangeSupport pcs;
    private final EventListenerList listeners;
    private final UIProgressBar progress;
    private final Shell shell;
    /**
     * Replaced on each successful reload by createContent. getRootNode builds an empty node lazily
     * when no content has been loaded yet.
     */
    private FolderNode rootFolderNode;
    /**
     * Holds every repository node in the tree, sorted by the current column and direction. It is
     * the child list of the root in the flat view and the source for getAllRepositories and
     * getRepositoryCount.
     */
    private final List<RepositoryNode> allRepositories;
    /**
     * Holds the user preference only; isShowFolders also requires isFoldersEnabled(), so read the
     * effective value through that method.
     */
    private boolean showFolders;
    private int sortColumn = COLUMN_TITLE;
    private boolean sortAscending = true;

    /**
     * reloading marks a reload in flight. A reload() call during it sets reloadAgain, so exactly
     * one more reload runs after the current one succeeds, however many calls arrived in the
     * meantime.
     */
    private boolean reloading = false;
    private boolean reloadAgain = false;
    /**
     * When false, setConstantColumnWidths squeezes the model count column to zero width.
     */
    private boolean showModelCount = false;

    public RepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell) {
        langBundle = Babel.getInstance().getLanguageBundle();
        this.store = store;
        this.pcs = new PropertyChangeSupport(this);
        this.listeners = new EventListenerList();
        this.progress = progress;
        this.shell = shell;
        // Initial folder visibility comes from the stored property "repAdvancedView", and is false
        // when that property is unset.
        this.showFolders = ApplicationProperties.getBoolean("repAdvancedView", false);
        // Starts empty; nothing is loaded until reload() runs.
        this.allRepositories = new ArrayList<>();
    }

    Shell getShell() {
        return shell;
    }

    public boolean isShowModelCount() {
        return showModelCount;
    }

    /**
     * Flips the flag. With reload false no content is fetched again, and only later calls see the
     * new value.
     */
    public void toggleShowModelCount(boolean reload) {
        this.showModelCount = !showModelCount;

        if (reload) {
            reload();
        }
    }
    abstract void dispose();

    abstract boolean isFoldersEnabled();

    abstract boolean isRepositoryTemplatesEnabled();

    abstract void setRepositoryTemplatesEnabled(boolean repositoryTemplatesEnabled);

    abstract RepositoryFolder getRootFolder();

    abstract Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() throws IOException;

    abstract void openRepositoryConnection(MTRepositoryConnection repo, Runnable onSuccess, Runnable onError);

    abstract List<MTRepositoryHeader> loadTemplates();

    abstract Map<String, String> loadConfigurations();

    abstract String loadConfigurationContent(String config);

    abstract CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long sourceRepositoryId, Collection<Long> languageIds, long requestedProfileId);

    abstract CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, boolean template, String configXML);

    abstract CreateFolderResult createFolderImpl(FolderNode parent, String folderName);

    abstract void removeFolderImpl(FolderNode folder) throws Exception;

    abstract void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode destination) throws Exception;

    abstract void moveFoldersImpl(Collection<FolderNode> folders, FolderNode destination) throws Exception;

    abstract void renameRepositoryImpl(RepositoryNode repo, String newName) throws Exception;

    abstract void renameFolderImpl(FolderNode folder, String newName) throws Exception;

    /**
     * Stores the new ordering before sorting, because compareRepositories reads sortColumn and
     * sortAscending on every comparison. sortContent then reorders the whole tree and fires
     * structure changes. rootFolderNode must already be set, by getRootNode or a reload.
     */
    final void sortByColumn(int column, boolean ascending) {
        sortColumn = column;
        sortAscending = ascending;

        rootFolderNode.sortContent();
    }

    final int getSortColumn() {
        return sortColumn;
    }

    final boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Folders appear only when both the user preference and the subclass allow them. Every
     * child-count, index, leaf and path method in the nodes branches on this value.
     */
    final boolean isShowFolders() {
        return showFolders && isFoldersEnabled();
    }

    /**
     * Returns the previous preference. Only a real change fires a structure change from the root,
     * since the whole child layout switches between the flat and folder views; a "showFolders"
     * property change follows.
     */
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = this.showFolders;
        if (this.showFolders != showFolders) {
            this.showFolders = showFolders;
            fireStructureChanged(getRootNode().getPath());
            firePropertyChange("showFolders", !showFolders, showFolders);
        }

        return oldValue;
    }

    /**
     * Counts the nodes in the flat list, including repositories that sit inside folders.
     */
    public int getRepositoryCount() {
        return this.allRepositories.size();
    }

    /**
     * Returns all of the repositories found in the store staged for this
     * tree table model.
     * <p>
     * The returned list is a snapshot of the currently known repositories. If
     * the repositories are modified while this list is being used, then the
     * list would have to be acquired again.
     * @return the list of repositories found in the store.
     */
    public List<? extends MTRepositoryConnection> getAllRepositories() {
        // Builds a new list on each call, so callers may keep it, but it does not follow later
        // changes.
        List<MTRepositoryConnection> result = new ArrayList<>();

        for (RepositoryNode node : allRepositories) {
            result.add(node.getRepository());
        }

        return result;
    }

    /**
     * Returns the repository identified by the specified id, or null if no
     * repository matching the specified id was found.
     * @param _id the identifier to look for.
     * @return the repository identified by the specified id.
     * @see MTRepositoryConnection#getRepositoryID()
     */
    public MTRepositoryConnection getRepositoryById(long _id) {
        // Scans a fresh snapshot linearly. If several repositories share an id, any one of them
        // may be returned.
        return getAllRepositories().stream()
                .filter(repo -> repo.getRepositoryID() == _id)
                .findAny()
                .orElse(null);
    }

    /**
     * Returns the repository identified by the specified name, or null if no
     * repository matching the specified name was found.
     * @param name the name of the repository
     * @return the repository identified by the specified name.
     * @see MTRepositoryConnection#getName()
     */
    public MTRepositoryConnection getRepositoryByName(String name) {
        // Matches the name exactly and case-sensitively; findRepository(String, boolean) offers a
        // prefix search over the tree instead.
        return getAllRepositories().stream()
                .filter(repo -> repo.getName().equals(name))
                .findAny().orElse(null);
    }

    /**
     * Returns only repositories placed directly in the root folder, not those in sub folders. It
     * reads rootFolderNode directly, so content must already be loaded.
     */
    public List<? extends MTRepositoryConnection> getRootRepositories() {
        List<MTRepositoryConnection> result = new ArrayList<>();

        for (RepositoryNode node : rootFolderNode.repositories) {
            result.add(node.getRepository());
        }

        return result;
    }

    /**
     * Repository listeners share one EventListenerList with the tree listeners; the class key
     * keeps the two kinds apart.
     */
    public void addRepositorySourceModelListener(RepositorySourceModelListener l) {
        listeners.add(RepositorySourceModelListener.class, l);
    }

    public void removeRepositorySourceModelListener(RepositorySourceModelListener l) {
        listeners.remove(RepositorySourceModelListener.class, l);
    }

    /**
     * A call made while a reload is running only records a request, so loads never overlap. The
     * chain first asks a remote store's server whether repository templates are enabled (a local
     * store always gives false) and stores the answer. It then calls loadContent(), and the last
     * step receives either the content or the failure.
     */
    void reload() {
        if (reloading) {
            reloadAgain = true;
            return;
        }
        reloading = true;

        WorkChain.start()
                .make(() -> {
                    // The shell stays busy until the final step, which clears it on both success
                    // and failure.
                    getShell().setBusy(true);

                    if (getStore().isRemote()) {
                        return getStore().getServer().isRepositoryTemplatesEnabled();
                    }
                    return false;
                })
                .send(repositoryTemplates -> setRepositoryTemplatesEnabled(repositoryTemplates))
                .thenMake(unused -> loadContent())
                .send((content, ex) -> {
                    getShell().setBusy(false);

                    // On failure the flag is cleared before reporting, so a later reload() can
                    // start. An IOException is shown as an error dialog with its message; any
                    // other failure is rethrown wrapped in a RuntimeException.
                    if (ex.isPresent()) {
                        reloading = false;
                        Throwable th = ex.get();

                        if (th instanceof IOException) {
                            JOptionPane.showMessageDialog(Application.getMainFrame(),
                            th.getMessage(),
                            langBundle.getString("disk.error.list-files.title"),
                            JOptionPane.ERROR_MESSAGE);
                        } else {
                            throw new RuntimeException(th);
                        }
                    } else {
                        // Rebuilds the nodes, then tells tree listeners that the whole structure
                        // below the root changed, since every node object is new.
                        createContent(content);
                        fireStructureChanged(getRootNode().getPath());

                        // The flag is cleared before reloadAgain is checked; otherwise the
                        // recursive reload() would only set reloadAgain again and return.
                        reloading = false;
                        if (reloadAgain) {
                            reloadAgain = false;
                            reload();
                        }
                    }
                }).done();
    }

    void reloadDashboard() {
        // Tip: override if you need to reload the dashboard as well
    }

    /**
     * The first argument is the property name, such as "showFolders", which setShowFolders fires.
     */
    void addPropertyChangeListener(String listener, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(listener, l);
    }

    void removePropertyChangeListener(String listener, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(listener, l);
    }

    void firePropertyChange(String listener, Object oldValue, Object newValue) {
        pcs.firePropertyChange(listener, oldValue, newValue);
    }

    UIProgressBar getProgress() {
        return progress;
    }

    MTStore getStore() {
        return store;
    }

    /**
     * Lazily creates an empty root from getRootFolder(), so the tree has a root to display before
     * any content is loaded; reload replaces it.
     */
    FolderNode getRootNode() {
        if (rootFolderNode == null) {
            rootFolderNode = new FolderNode(null, getRootFolder());
        }

        return rootFolderNode;
    }

    /**
     * Always reports true in this class.
     */
    public boolean isConnected() {
        return true;
    }

    RepositoryNode findRepository(Predicate<RepositoryNode> predicate) {
        return findRepository(getRootNode(), predicate);
    }

    /**
     * Searches depth-first. A match directly in a folder wins over any match below it. Among sub
     * folders, the first in list order that holds a match anywhere below it wins. Returns null
     * when nothing matches.
     */
    private RepositoryNode findRepository(FolderNode parent, Predicate<RepositoryNode> predicate) {
        // Search this folder first.
        for (RepositoryNode repo : parent.repositories) {
            if (predicate.test(repo)) {
                return repo;
            }
        }

        // Next, search sub folders.
        for (FolderNode subFolder : parent.subFolders) {
            RepositoryNode repo = findRepository(subFolder, predicate);

            if (repo != null) {
                return repo;
            }
        }

        // Nothing found, hence the repository does not exist.
        return null;
    }

    /**
     * An exact match compares names case-sensitively; otherwise the search is a case-insensitive
     * prefix match, so "pro" finds "Project A". It starts from rootFolderNode itself, so content
     * must be loaded.
     */
    RepositoryNode findRepository(String title, boolean exaxtMatch) {
        return findRepository(rootFolderNode, t -> exaxtMatch
                ? title.equals(t.getRepository().getName())
                : t.getRepository().getName().toLowerCase().startsWith(title.toLowerCase()));
    }

    /**
     * Both overloads run the subclass creation step synchronously on the caller's thread.
     * createRepositoryCommon then stamps properties and queues the node insert. The result is
     * returned even when its message is not OK.
     */
    CreateRepositoryResult createRepository(FolderNode parent, String title, long sourceRepositoryId, Collection<Long> languageIds, long dashboardId) {
        CreateRepositoryResult result = createRepositoryImpl(parent, title, sourceRepositoryId, languageIds, dashboardId);

        createRepositoryCommon(parent, result);

        return result;
    }

    CreateRepositoryResult createRepository(FolderNode parent, String title, boolean transientRepository, String configuration) {
        CreateRepositoryResult result = createRepositoryImpl(parent, title, transientRepository, configuration);

        createRepositoryCommon(parent, result);

        return result;
    }

    CreateFolderResult createFolder(FolderNode parent, String name) {
        CreateFolderResult result = createFolderImpl(parent, name);

        // Only an OK result gets a node; for any other message the caller reads the reason from
        // the result. The insert is queued with invokeLater, so the tree does not yet contain the
        // folder when this method returns.
        if (result.getMessage() == CreateFolderResult.Message.OK) {
            // Add the node to the tree later, on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    parent.addSubFolder(new FolderNode(parent, result.getFolder()));
                }
            });
        }

        return result;
    }

    void renameRepository(RepositoryNode repositoryNode, String newName) {
        // Captured before the rename so listeners can be told the old name.
        String oldName = repositoryNode.getRepository().getName();

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on a worker thread. done() runs on the event dispatch thread, and get()
                // there rethrows any background failure as an ExecutionException.
                renameRepositoryImpl(repositoryNode, newName);

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // nodeChanged removes and re-adds the node so it moves to its new sorted
                    // place, and then listeners learn of the rename along with the old name. On
                    // failure the node is left as it was and an error dialog appears.
                    repositoryNode.nodeChanged();
                    fireRepositoryRenamed(repositoryNode, oldName);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError"),
                            langBundle.getString("Cannot_rename_repository"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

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

                    // Re-sorts the parent folder's content, so the renamed folder moves to its new
                    // place and a structure change is fired.
                    folderNode.nodeChanged();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameFolderError"),
                            langBundle.getString("Cannot_rename_folder"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Deletes one repository at a time in the background. Each successful delete is published, so
     * process() removes that node from the tree on the event dispatch thread while later deletes
     * continue. The first failed delete throws and stops the loop; repositories already deleted
     * stay removed, and done() shows the error dialog.
     */
    void removeRepositories(Collection<RepositoryNode> nodes) {
        new SwingWorker<Void, RepositoryNode>() {
            @Override
            protected Void doInBackground() throws Exception {
                getShell().setBusy(true);

                for (RepositoryNode node : nodes) {
                    if (node.getRepository().delete()) {
                        publish(node);
                    } else {
                        throw new Exception("Could not delete repository: " + node.getRepository().getName());
                    }
                }

                return null;
            }

            @Override
            protected void process(List<RepositoryNode> chunks) {
                for (RepositoryNode node : chunks) {
                    // A node without a parent has already been detached from the tree, so it is
                    // skipped and no second removed event goes out.
                    if (node.getParent() != null) {
                        node.getParent().removeRepository(node);

                        fireRepositoryRemoved(node);
                    }
                }
            }

            @Override
            protected void done() {
                // Busy is cleared before get(), so the shell is released on both success and
                // failure.
                getShell().setBusy(false);

                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.removeRepositoriesError"),
                            langBundle.getString("Cannot_remove_repositories"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    void removeFolder(FolderNode folder) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                removeFolderImpl(folder);

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // The folder is detached from its parent only after the storage removal
                    // succeeded; the detach fires a nodes-removed event.
                    folder.getParent().removeFolder(folder);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.removeFolderError"),
                            langBundle.getString("Cannot_remove_folder"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * If any repository being moved has the same name as a sub folder or repository of the
     * destination, the whole move is cancelled silently, before anything reaches storage.
     */
    void moveRepositories(Collection<RepositoryNode> repositories, FolderNode newParent) {
        // Check if any name conflicts.
        for (RepositoryNode node : repositories) {
            String name = node.getRepository().getName();
            if (newParent.hasFolder(name) || newParent.hasRepository(name)) {
                return;
            }
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                moveRepositoriesImpl(repositories, newParent);

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // The tree is updated only after the storage move succeeded. Each node leaves
                    // its old folder and joins the new one, which fires a removed and then an
                    // inserted event and keeps both lists sorted.
                    for (RepositoryNode node : repositories) {
                        node.parent.removeRepository(node);
                        newParent.addRepository(node);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.moveRepositoriesError"),
                            langBundle.getString("Cannot_move_repository"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * The whole move is cancelled silently if any folder is the root, or if its name clashes with
     * a sub folder or repository of the destination.
     */
    void moveFolders(Collection<FolderNode> folders, FolderNode newParent) {
        for (FolderNode node : folders) {
            if (node.getFolder().isRoot()) {
                // Cannot move the root.
                return;
            } else {
                // Check if any name conflicts.
                String name = node.getFolder().getName();
                if (newParent.hasFolder(name) || newParent.hasRepository(name)) {
                    return;
                }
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

                    // Uses the same order as the repository move: detach from the old parent,
                    // which fires the removed event there, then addSubFolder, which sets the new
                    // parent and sorts.
                    for (FolderNode node : folders) {
                        node.parent.removeFolder(node);
                        newParent.addSubFolder(node);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.moveFoldersError"),
                            langBundle.getString("Cannot_move_folders"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Each fire method wraps the repository connection in a RepositorySourceModelEvent and calls
     * the matching listener method directly, on the calling thread.
     */
    void fireRepositoryRenamed(RepositoryNode repository, String oldName) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this, 1, repository.getRepository(), oldName);

        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryRenamed(evt);
        }
    }

    void fireRepositoryRemoved(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this, 0, repository.getRepository());

        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryRemoved(evt);
        }
    }

    void fireRepositoryConverted(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this, 2, repository.getRepository());

        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryConverted(evt);
        }
    }

    void fireRepositoryStatusChanged(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this, 3, repository.getRepository());

        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryStatusChanged(evt);
        }
    }

    void fireRepositoryProgressChanged(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this, 4, repository.getRepository());

        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryProgressChanged(evt);
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    /**
     * Any index other than the first four, including COLUMN_MODIFIED, gets the last modified
     * title.
     */
    @Override
    public String getColumnName(int column) {
        switch (column) {
            case COLUMN_TITLE:
                return langBundle.getString("Name");
            case COLUMN_VERSION:
                return langBundle.getString("RepositorySourceModel.version");
            case COLUMN_MODEL_COUNT:
                return langBundle.getString("Model_count");
            case COLUMN_CREATED:
                return langBundle.getString("Created");
            default:
                return langBundle.getString("Last_modified");
        }
    }

    @Override
    public int getHierarchicalColumn() {
        return COLUMN_TITLE;
    }

    /**
     * Folder rows show only their name and leave the other cells empty. Any object that is not a
     * FolderNode is cast to RepositoryNode.
     */
    @Override
    public Object getValueAt(Object object, int column) {
        if (object instanceof FolderNode) {
            return column == COLUMN_TITLE ? ((FolderNode) object).getFolder().getName() : "";
        } else {
            MTRepositoryConnection rep = ((RepositoryNode) object).getRepository();

            switch (column) {
                case COLUMN_TITLE:
                    return rep.getName();
                case COLUMN_VERSION:
                    return getVersion(rep);
                case COLUMN_MODEL_COUNT:
                    // The count is shown only when the status equals "ONLINE"; any other status
                    // shows "#".
                    return !"ONLINE".equals(rep.getStatus()) ? "#" : rep.getModelCount();
                case COLUMN_CREATED:
                    return StringUtil.dateTime(rep.getCreated());
                // The default branch covers COLUMN_MODIFIED and any larger index.
                default:
                    return StringUtil.dateTime(rep.getLastModified());
            }
        }
    }

    /**
     * Nothing is edited in place; renames go through renameRepository and renameFolder.
     */
    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        // Do nothing!
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Repository nodes have no children. A folder picks which list to index from the current
        // view.
        if (parent instanceof FolderNode) {
            return ((FolderNode) parent).getChild(index);
        } else {
            return null;
        }
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof FolderNode) {
            return ((FolderNode) parent).getChildCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent instanceof FolderNode) {
            return ((FolderNode) parent).getIndexOfChild(child);
        } else {
            return -1;
        }
    }

    @Override
    public Object getRoot() {
        return getRootNode();
    }

    @Override
    public boolean isLeaf(Object node) {
        // A repository is always a leaf; a folder's leaf state depends on the view, as
        // FolderNode.isLeaf shows.
        if (node instanceof FolderNode) {
            return ((FolderNode) node).isLeaf();
        } else {
            return true;
        }
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Do nothing.
    }

    /**
     * Fires treeStructureChanged for the subtree at the given path, so listeners reread everything
     * below it.
     */
    private void fireStructureChanged(TreePath path) {
        TreeModelEvent evt = new TreeModelEvent(this, path);

        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    /**
     * Returns the running application's major and minor version, so major 4 and minor 2 give
     * "4.2". conn is not read here; subclasses can override this to report a per-repository value.
     */
    protected String getVersion(MTRepositoryConnection conn) {
        return Application.getVersion().getMajor() + "." + Application.getVersion().getMinor();
    }

    /**
     * Empties only the flat list, while folder nodes keep their repositories. In the flat view the
     * root then reports no children.
     */
    protected void clear() {
        allRepositories.clear();
        fireStructureChanged(new TreePath(getRoot()));
    }

    /**
     * The flat list is cleared first because the recursive build appends every repository it
     * creates. After the build it is sorted as a whole, since sorting within each folder does not
     * order repositories across folders.
     */
    private void createContent(Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        allRepositories.clear();

        rootFolderNode = createContent(null, getRootFolder(), content);

        sortRepositoryNodes(allRepositories);
    }

    /**
     * content maps each folder to its sub folders (key) and repositories (value); a folder with no
     * entry becomes an empty node, and a null folder yields null. Lists are sorted before nodes
     * are made. Example: root maps to ([A], [r1]) and A to ([], [r2]); the result is a root
     * holding sub folder A with r2 and r1 directly, and the flat list holds both r1 and r2.
     */
    private FolderNode createContent(FolderNode parent, RepositoryFolder folder, Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        if (folder == null) {
            return null;
        }

        FolderNode node = new FolderNode(parent, folder);
        Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>> entry = content.get(folder);

        if (entry != null) {
            sortFolders(entry.getKey());
            sortRepositories(entry.getValue());

            for (RepositoryFolder subFolder : entry.getKey()) {
                node.subFolders.add(createContent(node, subFolder, content));
            }
            for (MTRepositoryConnection repo : entry.getValue()) {
                RepositoryNode repoNode = new RepositoryNode(node, repo);
                node.repositories.add(repoNode);
                allRepositories.add(repoNode);
            }
        }

        return node;
    }

    private void sortRepositoryNodes(List<RepositoryNode> list) {
        list.sort((o1, o2) -> compareRepositories(o1.getRepository(), o2.getRepository()));
    }

    private void sortRepositories(List<MTRepositoryConnection> list) {
        list.sort(this::compareRepositories);
    }

    /**
     * Compares by the current sort column, then multiplies by +1 when ascending or -1 when
     * descending. Example: model counts 3 and 7 compare as -1; descending turns that into 1, so 7
     * comes first.
     */
    private int compareRepositories(MTRepositoryConnection repo1, MTRepositoryConnection repo2) {
        int i = isSortAscending() ? 1 : -1;
        int compare;

        switch (sortColumn) {
            case COLUMN_TITLE:
                compare = new AlphaNumComparator().compare(repo1.getName(), repo2.getName());
                break;
            case COLUMN_VERSION:
                // -1 is the default passed for the "databaseVersion" property, so in ascending
                // order a repository without that property sorts before any with a version of zero
                // or more.
                Integer version1 = repo1.getIntegerProperty("databaseVersion", -1);
                Integer version2 = repo2.getIntegerProperty("databaseVersion", -1);
                compare = version1.compareTo(version2);
                break;
            case COLUMN_MODEL_COUNT:
                compare = Integer.compare(repo1.getModelCount(), repo2.getModelCount());
                break;
            case COLUMN_CREATED:
                compare = compareDates(repo1.getCreated(), repo2.getCreated());
                break;
            case COLUMN_MODIFIED:
                compare = compareDates(repo1.getLastModified(), repo2.getLastModified());
                break;
            default:
                compare = 0;
        }

        return i * compare;
    }

    /**
     * A null first date always ranks lower and a null second date higher; when both are null, the
     * first check decides.
     */
    private int compareDates(Date date1, Date date2) {
        if (date1 == null) {
            return -1;
        } else if (date2 == null) {
            return 1;
        }
        return date1.compareTo(date2);
    }

    /**
     * Folders always sort by name, ignoring case and in ascending order, whatever column or
     * direction is chosen for repositories.
     */
    private void sortFolderNodes(List<FolderNode> list) {
        list.sort((o1, o2) -> o1.getFolder().getName().compareToIgnoreCase(o2.getFolder().getName()));
    }

    private void sortFolders(List<RepositoryFolder> list) {
        list.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
    }

    /**
     * Only an OK result gets properties and a node. Created and last modified share one timestamp,
     * and the model count starts at "0". The JDK major version and the data source version are
     * recorded, and so is the default color profile path when that file exists. The tree insert is
     * queued on the event dispatch thread because this method may run on another thread.
     */
    private void createRepositoryCommon(FolderNode parent, CreateRepositoryResult result) {
        if (result.getMessage() == CreateRepositoryResult.Message.OK) {
            // Make sure that the repository has correct creation date and
            // related properties.
            Map<String, String> props = new HashMap<>();

            // Set the creation and modification dates.
            Date date = new Date();
            props.put("created", StringUtil.dateTime(date));
            props.put("lastModified", StringUtil.dateTime(date));

            props.put("modelCount", "0");
            props.put("createdWithJdk", getJDKVersion());

            DataSourceFactory dsFactory = ExtensionFramework.getService(DataSourceFactory.class);

            props.put("databaseVersion", "" + dsFactory.getVersion());

            File defaultProfile = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
            if (defaultProfile != null && defaultProfile.exists()) {
                props.put("defaultColorProfile", defaultProfile.getAbsolutePath());
            }

            result.getRepository().storePropertiesForNewRepository(props);

            // Add the repository to the repository manager view as well.
            SwingUtilities.invokeLater(() -> parent.addRepository(new RepositoryNode(parent, result.getRepository())));
        }
    }

    /**
     * Fixes the version and created columns at 225 pixels, and the model count too when it is
     * shown; otherwise the model count gets zero width. Last modified gets a 225 minimum, and the
     * title takes the rest. Example: with availableWidth 1200 and the other columns currently 225,
     * 0, 225 and 300 wide, the title's preferred width is 1200 - 750 = 450.
     */
    public void setConstantColumnWidths(final int availableWidth) {
        tableColumnModel.ifPresent(model -> {

            model.getColumn(COLUMN_VERSION).setMinWidth(225);
            model.getColumn(COLUMN_VERSION).setMaxWidth(225);
            model.getColumn(COLUMN_CREATED).setMinWidth(225);
            model.getColumn(COLUMN_CREATED).setMaxWidth(225);

            if (isShowModelCount()) {
                model.getColumn(COLUMN_MODEL_COUNT).setMinWidth(225);
                model.getColumn(COLUMN_MODEL_COUNT).setMaxWidth(225);
                model.getColumn(COLUMN_MODEL_COUNT).setPreferredWidth(225);
            } else {
                model.getColumn(COLUMN_MODEL_COUNT).setMinWidth(0);
                model.getColumn(COLUMN_MODEL_COUNT).setMaxWidth(0);
            }

            model.getColumn(COLUMN_MODIFIED).setMinWidth(225);

            // Only set the preferred width on the "last modified" column the first
            // time the table model needs to set the column widths. Subsequent resizing
            // of the last modified column should now be ignored.
            if (!lastColumnWidthSet) {
                model.getColumn(COLUMN_MODIFIED).setPreferredWidth(225);
                lastColumnWidthSet = true;
            }

            // Add up the width of all other columns and then let the column
            // containing the repository name (column 0 - name) take up the
            // remaining width.
            int colWidthsExcludingModelName = 0;
            // Sums the columns' current widths, not their minimums, so a last modified column the
            // user has widened leaves less room for the title.
            for (int col = 0; col < getColumnCount(); col++) {
                if (col != COLUMN_TITLE) {
                    colWidthsExcludingModelName += model.getColumn(col).getWidth();
                }
            }
            model.getColumn(COLUMN_TITLE).setMinWidth(225);
            model.getColumn(COLUMN_TITLE).setPreferredWidth(availableWidth - colWidthsExcludingModelName);
        });
    }

    public void setTableColumnModel(TableColumnModel tableColumnModel) {
        this.tableColumnModel = Optional.of(tableColumnModel);
    }

    /**
     * Returns the major version. "1.8.0_292" starts with "1.", so the single digit after it gives
     * "8". "17.0.2" is cut at the first dot to "17". "21-ea" has no dot and is cut at the dash to
     * "21". A bare "21" is returned whole.
     */
    public static String getJDKVersion() {
        String version = System.getProperty("java.version");
        
        if (version.startsWith("1.")) {
            return version.substring(2, 3);
        }

        int dot = version.indexOf(".");
        int dash = version.indexOf("-");

        int end = dot > -1 ? dot : dash > -1 ? dash : version.length();

        return version.substring(0, end);
    }

    /**
     * Storage-side folder supplied by subclasses. createContent looks up the folders from
     * getRootFolder and from the sub folder lists as keys in the loadContent map, so those objects
     * must match the map's keys.
     */
    public interface RepositoryFolder {

        boolean isRoot();

        String getName();
    }

    /**
     * Tree node wrapping one repository connection; addRepository reassigns its parent and
     * removeRepository clears it.
     */
    class RepositoryNode {

        private FolderNode parent;
        private final MTRepositoryConnection repository;

        public RepositoryNode(FolderNode parent, MTRepositoryConnection repository) {
            this.parent = parent;
            this.repository = repository;
        }

        public MTRepositoryConnection getRepository() {
            return repository;
        }

        FolderNode getParent() {
            return parent;
        }

        /**
         * In the folder view the path runs through every folder above this node. In the flat view
         * it is just the root and then this node, matching how the root lists all repositories.
         */
        public TreePath getPath() {
            if (isShowFolders()) {
                TreePath parentPath = getParent().getPath();

                return parentPath.pathByAddingChild(this);
            } else {
                return new TreePath(new Object[]{rootFolderNode, this});
            }
        }

        /**
         * Removing and then re-adding fires removed and inserted events and re-sorts, which moves
         * a renamed repository to its new position.
         */
        public void nodeChanged() {
            FolderNode theParent = parent;

            // Moving the repository this way will force a refresh on the tree.
            theParent.removeRepository(this);
            theParent.addRepository(this);
        }
    }

    /**
     * Folder node holding sub folder and repository nodes. In the folder view its children are all
     * sub folders first and then repositories, each list kept sorted.
     */
    class FolderNode {

        private FolderNode parent;
        private final RepositoryFolder folder;
        private final List<FolderNode> subFolders;
        private final List<RepositoryNode> repositories;

        public FolderNode(FolderNode parent, RepositoryFolder folder) {
            this.parent = parent;
            this.folder = folder;
            this.subFolders = new ArrayList<>();
            this.repositories = new ArrayList<>();
        }

        FolderNode getParent() {
            return parent;
        }

        /**
         * Sorting happens before the index is read, so the inserted event carries the folder's
         * final position. Example: adding "B" beside "A" and "C" gives index 1.
         */
        void addSubFolder(FolderNode subFolder) {
            subFolder.parent = this;
            subFolders.add(subFolder);
            sortFolderNodes(subFolders);

            int index = getIndexOfChild(subFolder);

            TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this, 
                    getPath(), new int[] { index }, new Object[] { subFolder });
            
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesInserted(evt);
            }
        }

        /**
         * Adds the node to both this folder's list and the flat list, re-sorting each. It then
         * reports the index within the list the current view shows, under the root path when
         * folders are hidden.
         */
        void addRepository(RepositoryNode repository) {
            repository.parent = this;
            repositories.add(repository);

            sortRepositoryNodes(repositories);
            allRepositories.add(repository);
            sortRepositoryNodes(allRepositories);

            int index = getIndexOfChild(repository);

            TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this, 
                    isShowFolders() ? getPath() : rootFolderNode.getPath(), new int[] { index }, new Object[] { repository });
            
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)){
                l.treeNodesInserted(evt);
            }
        }

        /**
         * Sorts sub folders depth-first before this folder. Structure changes fire only for the
         * root or in the folder view, since in the flat view only the root's children are visible.
         */
        public void sortContent() {
            for (FolderNode subFolder : subFolders) {
                subFolder.sortContent();
            }

            sortRepositoryNodes(repositories);
            sortRepositoryNodes(allRepositories);
            sortFolderNodes(subFolders);

            if (this == rootFolderNode || isShowFolders()) {
                fireStructureChanged(getPath());
            }
        }

        public RepositoryFolder getFolder() {
            return folder;
        }

        /**
         * Re-sorts the parent so a renamed folder takes its new place among its siblings. It needs
         * a non-null parent, so it does not apply to the root.
         */
        public void nodeChanged() {
            FolderNode theParent = parent;
            parent.sortContent();
        }

        /**
         * In the folder view, indexes below subFolders.size() are sub folders and the rest are
         * repositories; with 2 sub folders and 3 repositories, index 3 is repositories.get(1). In
         * the flat view any folder answers from the flat list.
         */
        public Object getChild(int index) {
            if (isShowFolders()) {
                return index < subFolders.size()
                        ? subFolders.get(index)
                        : repositories.get(index - subFolders.size());
            } else {
                return allRepositories.get(index);
            }
        }

        /**
         * True when folderNode lies anywhere below this folder, at any depth; false for this
         * folder itself.
         */
        public boolean isSubFolder(FolderNode folderNode) {
            for (FolderNode subFolder : subFolders) {
                if (subFolder == folderNode) {
                    return true;
                } else if (subFolder.isSubFolder(folderNode)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Searches the whole subtree, so a folder whose only repositories sit in nested folders
         * still counts.
         */
        public boolean hasRepositories() {
            if (!repositories.isEmpty()) {
                return true;
            }

            for (FolderNode subFolder : subFolders) {
                if (subFolder.hasRepositories()) {
                    return true;
                }
            }

            return false;
        }

        public int getChildCount() {
            if (isShowFolders()) {
                return subFolders.size() + repositories.size();
            } else {
                return allRepositories.size();
            }
        }

        /**
         * Inverse of getChild. In the folder view, a repository at position 1 in a folder with 2
         * sub folders gets index 3; in the flat view the index is its place in allRepositories.
         * Unknown objects and absent children give -1.
         */
        public int getIndexOfChild(Object child) {
            if (child instanceof FolderNode) {
                return subFolders.indexOf((FolderNode) child);
            } else if (child instanceof RepositoryNode) {
                if (isShowFolders()) {
                    int idx = repositories.indexOf((RepositoryNode) child);

                    return idx == -1 ? -1 : idx + subFolders.size();
                } else {
                    return allRepositories.indexOf((RepositoryNode) child);
                }
            } else {
                return -1;
            }
        }

        /**
         * In the folder view a folder is a leaf only when it has neither sub folders nor
         * repositories; in the flat view every folder reports the flat list's emptiness.
         */
        public boolean isLeaf() {
            if (isShowFolders()) {
                return subFolders.isEmpty() && repositories.isEmpty();
            } else {
                return allRepositories.isEmpty();
            }
        }

        /**
         * Builds the path from the root down to this folder by walking parent links and prepending
         * each one.
         */
        public TreePath getPath() {
            List<Object> path = new ArrayList<>();

            FolderNode node = this;
            do {
                path.add(0, node);
                node = node.parent;
            } while (node != null);

            return new TreePath(path.toArray());
        }

        public List<RepositorySourceModel.FolderNode> getSubFolders() {
            return subFolders;
        }

        /**
         * The index is read before removal, while the node is still in the lists; afterwards
         * indexOf would return -1. A node not found for the current view is left untouched, and no
         * event fires.
         */
        public void removeRepository(RepositoryNode node) {
            int idx = getIndexOfChild(node);

            if (idx != -1) {
                node.parent = null;
                repositories.remove(node);
                allRepositories.remove(node);

                TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this, 
                        isShowFolders() ? getPath() : rootFolderNode.getPath(), new int[] { idx }, new Object[] { node });
            
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
        }

        public void removeFolder(FolderNode node) {
            // The index is taken before the folder leaves subFolders, so the removed event names
            // its old position.
            int idx = getIndexOfChild(node);

            if (idx != -1) {
                node.parent = null;
                subFolders.remove(node);

                TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this, 
                        getPath(), new int[] { idx }, new Object[] { node });
            
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
        }

        /**
         * Checks direct children only, with a case-sensitive name comparison; hasFolder below
         * works the same way for sub folders.
         */
        public boolean hasRepository(String name) {
            for (RepositoryNode repoNode : repositories) {
                if (repoNode.getRepository().getName().equals(name)) {
                    return true;
                }
            }

            return false;
        }

        public boolean hasFolder(String name) {
            for (FolderNode folderNode : subFolders) {
                if (folderNode.getFolder().getName().equals(name)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Outcome of a create-repository call. The message says whether it worked, and
     * createRepositoryCommon acts only on an OK result.
     */
    static class CreateRepositoryResult {

        private MTRepositoryConnection repository;
        private Message message;

        enum Message {
            INCOMPATIBLE_VERSION,
            NAME_RESERVED,
            DUPLICATE,
            ILLEGAL_CHARACTERS,
            ENDS_WITH_PERIOD,
            FOLDER_EXISTS,
            UNKNOWN_ERROR,
            ERROR_IMPORT_FILE,
            IN_PROGRESS,
            OK
        }

        public CreateRepositoryResult(MTRepositoryConnection repository, Message message) {
            this.repository = repository;
            this.message = message;
        }

        public MTRepositoryConnection getRepository() {
            return repository;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Outcome of createFolderImpl; createFolder adds a node only when the message is OK.
     */
    static class CreateFolderResult {

        private RepositoryFolder folder;
        private Message message;

        enum Message {
            EXISTING_FOLDER,
            EXISTING_REPOSITORY,
            ENDS_WITH_PERIOD,
            ILLEGAL_CHARACTERS,
            OK;
        }

        public CreateFolderResult(RepositoryFolder folder, Message message) {
            this.folder = folder;
            this.message = message;
        }

        public RepositoryFolder getFolder() {
            return folder;
        }

        public Message getMessage() {
            return message;
        }
    }
}
