/*
 * Links the repository manager to one remote server. It opens and closes the server connection,
 * builds the folder tree from server directories and repository connections, and keeps seven
 * dashboard lists of model references. The first load on an open connection subscribes this model
 * to the "/mt/repositories" topic, and onMessage then turns each message into status or progress
 * updates on the Swing event thread. Create, rename, move and remove calls act on the server
 * directory and repository objects held by FolderImpl wrappers. Each server's show-folders choice
 * is kept in its own local properties file through LocalServerSettings. Until login opens the
 * connection, loading yields only an empty root folder.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * Server-backed source model that also listens for messages, so status and progress changes on the
 * server reach the tree without a reload.
 */
public class ServerRepositorySourceModel extends RepositorySourceModel implements MessageListener {

    private final ResourceBundle langBundle;
    private final MTConnectionFactory connectionFactory;
    private final FolderImpl rootFolder;
    /**
     * Maps each server configuration template's UUID to its XML. Every loadConfigurations call
     * refills it, so loadConfigurationContent can answer without another server call.
     */
    private final Map<String, String> customConfigurations = new HashMap<>();
    // dashboard models
    private final List<ModelReference> drafts = new ArrayList<>();
    private final List<ModelReference> newModels = new ArrayList<>();
    private final List<ModelReference> underReview = new ArrayList<>();
    private final List<ModelReference> underApproval = new ArrayList<>();
    /**
     * These three lists hold models tied to the current user by role. On each load, the reviewer
     * and approver lists are de-duplicated by model UUID, while the maintainer list keeps whatever
     * the server returned.
     */
    private final List<ModelReference> maintainedByUser = new ArrayList<>();
    private final List<ModelReference> reviewedByUser = new ArrayList<>();
    private final List<ModelReference> approvedByUser = new ArrayList<>();
    /**
     * Null until the first connected loadContent subscribes. logout unsubscribes and resets it to
     * null, so the next load after a new login subscribes again.
     */
    private MessageService messageService;
    private final MTServerConnection connection;
    private final LocalServerSettings serverSettings;
    /**
     * Held in memory only; unlike the show-folders choice, it is not written to the settings file.
     */
    private boolean repositoryTemplates;

    /**
     * The names of these constants serve as the property-change keys fired by
     * loadDashboardContent, one key per dashboard list. Each name equals its constant's name.
     */
    public enum DashboardModelType {

        DRAFT("DRAFT"), NEW_MODEL("NEW_MODEL"), UNDER_REVIEW("UNDER_REVIEW"), UNDER_APPROVAL("UNDER_APPROVAL"),
        MAINTAINED_BY_USER("MAINTAINED_BY_USER"), REVIEWED_BY_USER("REVIEWED_BY_USER"), APPROVED_BY_USER("APPROVED_BY_USER");

        private final String name;

        private DashboardModelType(String modelType) {
            name = modelType;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only builds the connection object; login opens it when isConnected reports false. Reading
     * the settings file happens here, and any failure is rethrown unchecked, so construction
     * fails.
     */
    public ServerRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell, Server server) {
        super(store, progress, shell);
        langBundle = Babel.getInstance().getLanguageBundle();
        connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        connection = connectionFactory.connectToServer(server);
        // The root wraps no directory, so it overrides getName to take its label from the language
        // bundle instead of calling directory.getName().
        this.rootFolder = new FolderImpl(null, true) {
            @Override
            public String getName() {
                return langBundle.getString("Repositories");
            }
        };

        try {
            serverSettings = new ServerRepositorySourceModel.LocalServerSettings(server.getID());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the settings file to disk; an I/O failure surfaces as a RuntimeException.
     */
    @Override
    void dispose() {
        try {
            serverSettings.save();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Synchronized, so message handling runs on the same monitor as loadDashboardContent and one
     * message at a time. Example: id "42", type "progress", progress "0.5" finds or loads the node
     * for repository 42 and calls setProgress with 0.5. A missing or non-numeric id throws
     * NumberFormatException. Types other than the three handled are ignored.
     */
    @Override
    public synchronized void onMessage(se.pelrabex.extensions.messaging.Message message) {
        Long id = Long.valueOf(message.getValue("id"));
        RepositoryNode repoNode = findRepository(t -> Objects.equals(t.getRepository().getRepositoryID(), id));
        // A repository not yet in the tree, for instance after a "created" message, is fetched
        // from the server and inserted before its status is applied.
        if (repoNode == null) {
            repoNode = loadRepository(id);
        }
        if (repoNode != null) {
            // "created" and "update" are handled the same way: both only refresh the status shown
            // for the node.
            switch (message.getValue("type")) {
                case "created":
                case "update":
                    setStatus(repoNode, message.getValue("status"));
                    break;
                case "progress":
                    Double progress = Double.valueOf(message.getValue("progress"));
                    setProgress(repoNode, progress);
                    break;
            }
        } else {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "could not find repository with id=" + id);
        }
    }

    /**
     * Looks up the repository by ID on the server and returns null if it is unknown. Otherwise it
     * wraps the repository in a connection and finds its folder by directory ID, where a null ID
     * means the root. The node is added on the event thread with invokeAndWait, so the tree
     * already holds it when this returns. If that wait is interrupted, the error is logged and the
     * node is still returned.
     */
    private RepositoryNode loadRepository(long id) {
        MTRepository repo = ExtensionFramework.getStore().getServer().findRepository(id);
        if (repo == null) {
            return null;
        }
        MTServerRepositoryConnection conn = connectionFactory.connectToServerRepository(repo);
        FolderNode node = findFolder(repo.getDirectoryId());
        RepositoryNode repoNode = new RepositoryNode(node, conn);
        try {
            SwingUtilities.invokeAndWait(() -> {
                node.addRepository(repoNode);
            });

        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return repoNode;
    }

    /**
     * Bumps the matching repository's local "modelCount" property by one without a server round
     * trip. Example: a count of 4 becomes 5. When no repository has that ID, nothing happens.
     */
    void draftImported(MTModel model, MTRepository repository) {
        this.getAllRepositories().stream()
                .filter(repo -> repo.getRepositoryID() == repository.getID())
                .findAny()
                .ifPresent(repo -> {
                    long count = repo.getModelCount();
                    repo.setIntegerProperty("modelCount", (int) count + 1);
                });
    }

    @Override
    public RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    @Override
    public boolean isFoldersEnabled() {
        return true;
    }

    @Override
    boolean isRepositoryTemplatesEnabled() {
        return repositoryTemplates;
    }

    @Override
    void setRepositoryTemplatesEnabled(boolean enabled) {
        this.repositoryTemplates = enabled;
    }

    /**
     * Persists only when the value really changes, so calling this again with the current value
     * does not write the file. Returns the previous value reported by the superclass.
     */
    @Override
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = super.setShowFolders(showFolders);
        if (oldValue != showFolders) {
            serverSettings.setShowFolders(showFolders);
            try {
                serverSettings.save();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return oldValue;
    }

    /**
     * The result maps each folder to a pair: its subfolders and its repository connections. The
     * same call also refreshes the dashboard lists.
     */
    @Override
    Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() {
        Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result = new HashMap<>();
        loadContent(rootFolder, result);
        loadDashboardContent();
        return result;
    }

    /**
     * Returns a map of template UUID to title. The cache is cleared first, so templates removed on
     * the server stop resolving in loadConfigurationContent.
     */
    @Override
    Map<String, String> loadConfigurations() {
        customConfigurations.clear();
        Map<String, String> configs = new HashMap<>();
        RepositoryService service = ExtensionFramework.getStore().service(RepositoryService.class);
        for (ValueMap vm : service.getConfigurationTemplates()) {
            String title = vm.getString("name");
            String uuid = vm.getString("uuid");
            String configXML = vm.getString("configuration");
            configs.put(uuid, title);
            customConfigurations.put(uuid, configXML);
        }
        return configs;
    }

    /**
     * Server templates are checked first, so a server template with one of the two built-in UUIDs
     * takes precedence. Those two fixed UUIDs map to the standard and extended configurations from
     * RepositoryConfigurationFactory. Any other UUID gives null.
     */
    @Override
    String loadConfigurationContent(String uuid) {
        if (customConfigurations.containsKey(uuid)) {
            return customConfigurations.get(uuid);
        }
        if ("f486baf0-c231-11de-8a39-0800200c9a66".equals(uuid)) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        }
        if ("f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d".equals(uuid)) {
            return RepositoryConfigurationFactory.getExtendedConfiguration();
        }
        return null;
    }

    /**
     * A locked repository only shows a dialog; neither callback runs. Otherwise a worker opens a
     * closed repository, with the shell busy during the open, or updates the workspace of an open
     * one. onOk runs on that worker thread. An exception from opening or from onOk reaches
     * ExceptionHandler and skips onOkEDT.
     */
    @Override
    void openRepositoryConnection(MTRepositoryConnection repository, Runnable onOk, Runnable onOkEDT) {
        MTServerRepositoryConnection remoteRepo = (MTServerRepositoryConnection) repository;
        if (remoteRepo.isLocked()) {
            JOptionPane.showMessageDialog(null, langBundle.getString("[This_repository_is_locked_by_an_administrator.Please_check_back_later.]"));
            return;
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                if (!repository.isOpen()) {
                    getShell().setBusy(true);
                    try {
                        repository.open();
                    } finally {
                        getShell().setBusy(false);
                    }
                } else {
                    repository.updateWorkspace();
                }
                if (onOk != null) {
                    onOk.run();
                }
                return null;
            }

            @Override
            protected void done() {
                // done runs on the event thread and hides the progress bar whatever the outcome.
                // get() rethrows any background failure so it lands in the catch.
                ServerRepositorySourceModel.this.getProgress().hideProgress();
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

    /**
     * Asks the server to create a repository from a template ID. The result carries no connection
     * and reports IN_PROGRESS, because the repository is not added to the tree here; onMessage can
     * load a repository it does not yet know. A name already used in the parent folder gives
     * DUPLICATE, and any server exception gives UNKNOWN_ERROR.
     */
    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long templateId, Collection<Long> languageIds, long defaultLanguageId) {
        CreateRepositoryResult.Message message = CreateRepositoryResult.Message.IN_PROGRESS;
        if (parent.hasRepository(name)) {
            message = CreateRepositoryResult.Message.DUPLICATE;
        }
        if (message == CreateRepositoryResult.Message.IN_PROGRESS) {
            try {
                // A null directory means the parent is the root folder, so the server call without
                // a directory ID is used.
                MTDirectory mtDir = ((FolderImpl) parent.getFolder()).directory;
                if (mtDir == null) {
                    getStore().getServer().createRepository(name, templateId, languageIds, defaultLanguageId);
                } else {
                    getStore().getServer().createRepository(name, mtDir.getID(), templateId, languageIds, defaultLanguageId);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
            }
        }
        return new CreateRepositoryResult(null, message);
    }

    /**
     * Unlike the template-ID variant, this one saves the new repository and connects to it right
     * away, returning OK with the connection. Any failure gives UNKNOWN_ERROR with a null
     * connection.
     */
    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, boolean template, String configXML) {
        MTServerRepositoryConnection repository = null;
        CreateRepositoryResult.Message message = CreateRepositoryResult.Message.OK;
        if (parent.hasRepository(name)) {
            message = CreateRepositoryResult.Message.DUPLICATE;
        }
        if (message == CreateRepositoryResult.Message.OK) {
            try {
                MTDirectory mtDir = ((FolderImpl) parent.getFolder()).directory;
                MTRepository mtRepo;
                if (mtDir == null) {
                    mtRepo = getStore().getServer().createRepository(name, template, configXML);
                } else {
                    mtRepo = getStore().getServer().createRepository(name, template, mtDir.getID(), configXML);
                }
                mtRepo.save();
                repository = connectionFactory.connectToServerRepository(mtRepo);

            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
            }
        }
        return new CreateRepositoryResult(repository, message);
    }

    @Override
    void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) {
        ((MTServerRepositoryConnection) repositoryNode.getRepository()).renameTo(newName);
    }

    /**
     * The repository-name clash is checked before the folder-name clash, so a name used by both
     * reports EXISTING_REPOSITORY. A root parent sends a null parent ID. Exceptions from
     * createDirectory or save are not caught here and reach the caller.
     */
    @Override
    CreateFolderResult createFolderImpl(FolderNode parent, String name) {
        RepositoryFolder folder = null;
        CreateFolderResult.Message message = CreateFolderResult.Message.OK;
        if (parent.hasRepository(name)) {
            message = CreateFolderResult.Message.EXISTING_REPOSITORY;
        } else if (parent.hasFolder(name)) {
            message = CreateFolderResult.Message.EXISTING_FOLDER;
        } else {
            FolderImpl parentFolder = (FolderImpl) parent.getFolder();
            Long parentId = parentFolder.isRoot() ? null : parentFolder.getDirectory().getID();
            MTDirectory mtDir = getStore().getServer().createDirectory(name, parentId);
            mtDir.save();
            folder = new FolderImpl(mtDir, false);
        }
        return new CreateFolderResult(folder, message);
    }

    /**
     * Searches the tree from the root node; a null ID returns the root itself.
     */
    private FolderNode findFolder(Long id) {
        return findFolder(getRootNode(), id);
    }

    /**
     * Depth-first search that returns the first node whose directory has the given ID, or null if
     * none in the subtree matches. Example: with id 7, the root's directory is null and is
     * skipped, and the search recurses until it reaches the subfolder whose directory ID is 7.
     */
    private FolderNode findFolder(FolderNode parent, Long id) {
        if (id == null) {
            return parent;
        }
        // the root folder has no directory
        MTDirectory parentDirectory = ((FolderImpl) parent.getFolder()).directory;
        if (parentDirectory != null && parentDirectory.getID() == id) {
            return parent;
        }
        for (FolderNode subFolder : parent.getSubFolders()) {
            FolderNode repo = findFolder(subFolder, id);
            if (repo != null) {
                return repo;
            }
        }
        return null;
    }

    /**
     * The server directory is removed only when the folder holds no repositories; otherwise the
     * call does nothing.
     */
    @Override
    void removeFolderImpl(FolderNode node) {
        if (!node.hasRepositories()) {
            ((FolderImpl) node.getFolder()).directory.remove();
        }
    }

    /**
     * The new name is saved to the server at once.
     */
    @Override
    void renameFolderImpl(FolderNode folderNode, String newName) {
        MTDirectory mtDir = ((FolderImpl) folderNode.getFolder()).directory;
        mtDir.setName(newName);
        mtDir.save();
    }

    /**
     * Moving to the root passes a null directory, because the root folder wraps none.
     */
    @Override
    void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent) {
        MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();
        for (RepositoryNode repoNode : repositories) {
            ((MTServerRepositoryConnection) repoNode.getRepository()).move(mtDir);
        }
    }

    /**
     * Each folder gets the target as its new parent directory and is saved one by one. A target of
     * root sets a null parent.
     */
    @Override
    void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) {
        MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();
        for (FolderNode folderNode : folders) {
            MTDirectory directory = ((FolderImpl) folderNode.getFolder()).getDirectory();
            directory.setAncestorDirectory(mtDir);
            directory.save();
        }
    }

    @Override
    public boolean isConnected() {
        return getConnection().isOpen();
    }

    /**
     * Marks the shell busy, reloads the dashboard lists, then clears the busy flag in the final
     * step even when loading fails. After that, a failure is rethrown unchecked.
     */
    @Override
    void reloadDashboard() {
        WorkChain.start().make(() -> {
            getShell().setBusy(true);
            return true;
        }).thenMake((_b) -> {
            loadDashboardContent();
            return true;
        }).send((b, ex) -> {
            getShell().setBusy(false);
            if (ex.isPresent()) {
                throw new RuntimeException(ex.get());
            }
        }).done();
    }

    /**
     * The server call runs off the event thread. On success, done repaints the node and fires the
     * converted event on the event thread; a failure is logged and reported in an error dialog.
     */
    void setTemplate(RepositoryNode repositoryNode, boolean template) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                ((MTServerRepositoryConnection) repositoryNode.getRepository()).setTemplate(template);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    repositoryNode.nodeChanged();
                    fireRepositoryConverted(repositoryNode);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError"),
                            langBundle.getString("Cannot_rename_repository"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Called from onMessage. The status is set on the calling thread, then the node repaint and
     * the status event run on the event thread. invokeAndWait makes the caller wait until
     * listeners have run.
     */
    void setStatus(RepositoryNode repositoryNode, String status) {
        try {
            ((MTServerRepositoryConnection) repositoryNode.getRepository()).setStatus(status);
            ((MTServerRepositoryConnection) repositoryNode.getRepository()).getModelCount();
            SwingUtilities.invokeAndWait(() -> {
                repositoryNode.nodeChanged();
                fireRepositoryStatusChanged(repositoryNode);
            });

        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Unlike setStatus, the progress value itself is also set on the event thread, together with
     * the repaint and the event. Example: 0.5 from a progress message is stored before listeners
     * are told.
     */
    void setProgress(RepositoryNode repositoryNode, Double progress) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                ((MTServerRepositoryConnection) repositoryNode.getRepository()).setProgress(progress);
                repositoryNode.nodeChanged();
                fireRepositoryProgressChanged(repositoryNode);
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public Server getServer() {
        return getConnection().getServer();
    }

    public MTServerConnection getConnection() {
        return connection;
    }

    /**
     * Does nothing but report ALREADY_LOGGED_ON when already connected. After opening, it queues
     * the "connected" false-to-true event for the event thread and restores the saved show-folders
     * choice. Every failure is logged and mapped to a result: IOException gives FAILED_TO_CONNECT,
     * and a version mismatch gives INCORRECT_VERSION with both versions parsed.
     */
    public LoginResult login() {
        if (!isConnected()) {
            try {
                getConnection().open();
                Thread.sleep(200);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        firePropertyChange("connected", false, true);
                    }
                });
                // Re-applies this server's saved show-folders choice; the file is rewritten only
                // if the value differs from the current one.
                this.setShowFolders(serverSettings.isShowFolders());
                return new LoginResult(LoginResult.Message.LOGGED_ON);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
            } catch (VersionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                ServerVersion clientVersion = ServerVersion.fromString(ex.getClientVersion());
                ServerVersion serverVersion = ServerVersion.fromString(ex.getServerVersion());
                return new LoginResult(LoginResult.Message.INCORRECT_VERSION, clientVersion, serverVersion);
            } catch (DisabledUserException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.DISABLED_USER);
            } catch (MessageServiceException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.MESSAGE_SERVICE_FAILED);
            } catch (ServiceConnectException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);

                // Only the exact message "Unauthorized" counts as bad credentials; any other
                // service connect error reports FAILED_TO_CONNECT.
                if ("Unauthorized".equals(ex.getMessage())) {
                    return new LoginResult(LoginResult.Message.FAILED_CREDENTIALS);
                }
                return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
            } catch (Throwable th) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", th);

                if (th instanceof ExceptionInInitializerError) {
                    return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                }

                return new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
            }
        } else {
            return new LoginResult(LoginResult.Message.ALREADY_LOGGED_ON);
        }
    }

    /**
     * A no-op when not connected. Otherwise it unsubscribes from the repository topic before
     * closing the connection and clears the model, then queues the "connected" true-to-false event
     * for the event thread.
     */
    public void logout() {
        if (isConnected()) {
            if (messageService != null) {
                messageService.unsubscribe("/mt/repositories", this);
                messageService = null;
            }
            getConnection().close();
            clear();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    firePropertyChange("connected", true, false);
                }
            });
        }
    }

    /**
     * Builds a new connection wrapper on each call; earlier ones are not reused.
     */
    public MTRepositoryConnection connectTo(MTRepository repo) {
        return connectionFactory.connectToServerRepository(repo);
    }
    /**
     * Holds the outcome of login. The message is always set; the version fields are set only
     * through the three-argument constructor, which login uses for INCORRECT_VERSION.
     */
    public static class LoginResult {

        enum Message {

            LOGGED_ON, ALREADY_LOGGED_ON, FAILED_TO_CONNECT, INCORRECT_VERSION,
            DISABLED_USER, FAILED_CREDENTIALS, UNKNOWN_EXCEPTION, SERVER_NOT_DEPLOYED,
            MESSAGE_SERVICE_FAILED;
        };
        private Message message;
        private String portVerifierErrorMessage;
        private ServerVersion clientVersion;
        private ServerVersion serverVersion;

        LoginResult(Message message) {
            this.message = message;
        }

        LoginResult(Message message, ServerVersion clientVersion, ServerVersion serverVersion) {
            this.message = message;
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }

        LoginResult(Message message, String portVerifierErrorMessage) {
            this.message = message;
            this.portVerifierErrorMessage = portVerifierErrorMessage;
        }

        public Message getMessage() {
            return message;
        }

        public ServerVersion getClientVersion() {
            return clientVersion;
        }

        public ServerVersion getServerVersion() {
            return serverVersion;
        }

        public String getPortVerifierErrorMessage() {
            return portVerifierErrorMessage;
        }
    }

    /**
     * Each getter returns a copy, so callers cannot change the model's lists, and the copy does
     * not follow later reloads.
     */
    public List<ModelReference> getDrafts() {
        return new ArrayList<>(drafts);
    }

    public List<ModelReference> getNewModels() {
        return new ArrayList<>(newModels);
    }

    public List<ModelReference> getUnderReview() {
        return new ArrayList<>(underReview);
    }

    public List<ModelReference> getUnderApproval() {
        return new ArrayList<>(underApproval);
    }

    public List<ModelReference> getMaintainedByUser() {
        return new ArrayList<>(maintainedByUser);
    }

    public List<ModelReference> getReviewedByUser() {
        return new ArrayList<>(reviewedByUser);
    }

    public List<ModelReference> getApprovedByUser() {
        return new ArrayList<>(approvedByUser);
    }

    /**
     * When connected, it groups directories by parent ID and repository connections by directory
     * ID, then creates one result entry for the root and one for every server directory. Example:
     * a repository in directory 3 goes into repMap[3] and ends up in the entry for the folder
     * wrapping directory 3. When not connected, only the root gets an entry, with empty lists.
     */
    private void loadContent(FolderImpl root, Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) {
        if (isConnected()) {
            Map<Long, List<RepositoryFolder>> dirMap = findDirectories();
            Map<Long, List<MTServerRepositoryConnection>> repMap = new HashMap<>();
            for (MTRepository repo : ExtensionFramework.getStore().getServer().findRepositories(this.isShowModelCount())) {
                List<MTServerRepositoryConnection> list = repMap.get(repo.getDirectoryId());
                if (list == null) {
                    list = new ArrayList<>();
                    repMap.put(repo.getDirectoryId(), list);
                }
                MTServerRepositoryConnection conn = connectionFactory.connectToServerRepository(repo);
                list.add(conn);
            }
            // The null key holds top-level directories and repositories outside any directory;
            // HashMap allows a null key, so both end up under the root.
            fillMap(root, dirMap.get(null), repMap.get(null), result);
            for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
                long id = dir.getID();
                // A fresh FolderImpl works as the key because its equality depends only on the
                // wrapped directory.
                fillMap(new FolderImpl(dir, false), dirMap.get(id), repMap.get(id), result);
            }
            // Subscribes only once per connection, since logout is the only place that resets
            // messageService.
            if (messageService == null) {
                messageService = ExtensionFramework.getService(MessageService.class);
                messageService.subscribe("/mt/repositories", this);
            }
        } else {
            fillMap(root, null, null, result);
        }
    }

    /**
     * Takes copies of the old lists, clears and refills all seven from the server, then fires one
     * change per list with the old copy and the live list. computeIfAbsent puts an empty list into
     * the returned map for any workflow state it lacks, so a state with no models clears its list
     * instead of failing. Reviewer and approver references are keyed by UUID, so if one UUID
     * appears twice, the last one wins and iteration order follows the HashMap.
     */
    private synchronized void loadDashboardContent() {
        if (isConnected()) {
            List<ModelReference> oldDraft = new ArrayList<>(drafts);
            List<ModelReference> oldNew = new ArrayList<>(newModels);
            List<ModelReference> oldReview = new ArrayList<>(underReview);
            List<ModelReference> oldApprove = new ArrayList<>(underApproval);

            List<ModelReference> oldMeMaintainer = new ArrayList<>(maintainedByUser);
            List<ModelReference> oldMeReview = new ArrayList<>(reviewedByUser);
            List<ModelReference> oldMeApprover = new ArrayList<>(approvedByUser);
            drafts.clear();
            newModels.clear();
            underReview.clear();
            underApproval.clear();

            maintainedByUser.clear();
            reviewedByUser.clear();
            approvedByUser.clear();

            Map<WorkflowState, List<? extends ModelReference>> dashboardModels
                    = getStore().getServer().findDashboardModels();
            List<? extends ModelReference> draftRefs = dashboardModels.computeIfAbsent(WorkflowState.DRAFT, (state) -> new ArrayList<>());
            List<? extends ModelReference> newRefs = dashboardModels.computeIfAbsent(WorkflowState.NEW, (state) -> new ArrayList<>());
            List<? extends ModelReference> approveRefs = dashboardModels.computeIfAbsent(WorkflowState.UNDER_APPROVAL, (state) -> new ArrayList<>());
            List<? extends ModelReference> reviewRefs = dashboardModels.computeIfAbsent(WorkflowState.UNDER_REVIEW, (state) -> new ArrayList<>());

            Map<String, ModelReference> meReviewerRefs = new HashMap<>();
            Map<String, ModelReference> meApproverRefs = new HashMap<>();
            List<ModelReference> meMaintainerRefs = new ArrayList<>(getStore().getServer().findModelsByMaintainer());
            getStore().getServer().findModelsByApprover().forEach((m) -> {
                meApproverRefs.put(m.getUUID(), m);
            });
            getStore().getServer().findModelsByReviewer().forEach((m) -> {
                meReviewerRefs.put(m.getUUID(), m);
            });

            drafts.addAll(draftRefs);
            newModels.addAll(newRefs);
            underReview.addAll(reviewRefs);
            underApproval.addAll(approveRefs);
            maintainedByUser.addAll(meMaintainerRefs);
            reviewedByUser.addAll(meReviewerRefs.values());
            approvedByUser.addAll(meApproverRefs.values());

            // The new value passed is the live field, so listeners hold the model's own list
            // rather than a copy.
            firePropertyChange(DashboardModelType.DRAFT.getName(), oldDraft, drafts);
            firePropertyChange(DashboardModelType.NEW_MODEL.getName(), oldNew, newModels);
            firePropertyChange(DashboardModelType.UNDER_REVIEW.getName(), oldReview, underReview);
            firePropertyChange(DashboardModelType.UNDER_APPROVAL.getName(), oldApprove, underApproval);

            firePropertyChange(DashboardModelType.MAINTAINED_BY_USER.getName(), oldMeMaintainer, maintainedByUser);
            firePropertyChange(DashboardModelType.REVIEWED_BY_USER.getName(), oldMeReview, reviewedByUser);
            firePropertyChange(DashboardModelType.APPROVED_BY_USER.getName(), oldMeApprover, approvedByUser);
        }
    }

    /**
     * Null lists become empty ones so every folder has both parts. The repository list is copied
     * into a list typed as MTRepositoryConnection to fit the result type, while the directory list
     * is stored as given.
     */
    private void fillMap(FolderImpl folder,
            List<RepositoryFolder> dirList, List<MTServerRepositoryConnection> repList,
            Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) {
        if (dirList == null) {
            dirList = new ArrayList<>();
        }
        if (repList == null) {
            repList = new ArrayList<>();
        }
        result.put(folder, new AbstractMap.SimpleEntry<>(dirList, new ArrayList<MTRepositoryConnection>(repList)));
    }

    /**
     * Groups server directories by parent ID, with top-level ones under the null key. It returns
     * an empty map when not connected.
     */
    private Map<Long, List<RepositoryFolder>> findDirectories() {
        Map<Long, List<RepositoryFolder>> dirs = new HashMap<>();
        if (isConnected()) {
            for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
                List<RepositoryFolder> list = dirs.get(dir.getAncestorDirectoryId());
                if (list == null) {
                    list = new ArrayList<>();
                    dirs.put(dir.getAncestorDirectoryId(), list);
                }
                list.add(new FolderImpl(dir, false));
            }
        }
        return dirs;
    }

    /**
     * Appends the platform line separator after every line, including the last, so "a" then "b"
     * yields "a", separator, "b", separator. The reader is closed even if reading fails.
     */
    private String readToString(BufferedReader reader) throws IOException {
        try {
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }

            return builder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Returns an empty list when not connected instead of asking the server.
     */
    @Override
    List<MTRepositoryHeader> loadTemplates() {
        if (isConnected()) {
            return ExtensionFramework.getStore().getServer().findRepositoryTemplateHeaders();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Wraps one server directory; the root wraps null and supplies its name by overriding getName.
     * equals and hashCode use only the directory and ignore the root flag. Equality also requires
     * the same runtime class, so the anonymous root never equals a plain FolderImpl.
     */
    private class FolderImpl implements RepositorySourceModel.RepositoryFolder {

        private MTDirectory directory;
        private boolean root;

        public FolderImpl(MTDirectory dir, boolean root) {
            this.directory = dir;
            this.root = root;
        }

        @Override
        public boolean isRoot() {
            return root;
        }

        @Override
        public String getName() {
            return directory.getName();
        }

        public MTDirectory getDirectory() {
            return directory;
        }

        public void setFile(MTDirectory dir) {
            directory = dir;
        }

        @Override
        public int hashCode() {
            // Example: a null directory hashes to 67 * 7 + 0 = 469.
            int hash = 7;
            hash = 67 * hash + Objects.hashCode(this.directory);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FolderImpl other = (FolderImpl) obj;
            if (!Objects.equals(this.directory, other.directory)) {
                return false;
            }
            return true;
        }
    }

    /**
     * One properties file per server, named after the server ID, in a settings/servers folder
     * under the path a system property names. The file is created empty if it is missing and read
     * once in the constructor; only save writes it.
     */
    private class LocalServerSettings {

        /**
         * If that property is unset, File treats the parent as absent and the folder becomes just
         * /settings/servers.
         */
        private final File SETTINGS_FOLDER = new File(System.getProperty("2c8.appdata.roaming"), "/settings/servers");
        private final String SHOW_FOLDERS = "showFolders";

        private Properties serverSettings = new Properties();
        private File settingsFile;

        public LocalServerSettings(String uuid) throws FileNotFoundException, IOException {
            // Creates any missing parent folders as well, so the file can be created below.
            if (!SETTINGS_FOLDER.exists()) {
                SETTINGS_FOLDER.mkdirs();
            }

            settingsFile = new File(SETTINGS_FOLDER, uuid + ".properties");
            if (!settingsFile.exists()) {
                settingsFile.createNewFile();
            }
            try (FileInputStream in = new FileInputStream(settingsFile)) {
                serverSettings.load(in);
            }
        }

        /**
         * Overwrites the whole file with every property, and Properties.store also writes its
         * comment and date lines.
         */
        public void save() throws FileNotFoundException, IOException {
            try (FileOutputStream out = new FileOutputStream(settingsFile)) {
                serverSettings.store(out, "");
            }
        }

        /**
         * A missing key defaults to false. Any value other than "true", in any letter case, also
         * reads as false.
         */
        public boolean isShowFolders() {
            return Boolean.parseBoolean(serverSettings.getProperty(SHOW_FOLDERS, "false"));
        }

        /**
         * Changes only the in-memory properties; save must follow for the change to persist.
         */
        public void setShowFolders(boolean showFolders) {
            serverSettings.setProperty(SHOW_FOLDERS, String.valueOf(showFolders));
        }
    }
}
