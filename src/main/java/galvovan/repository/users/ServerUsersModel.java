package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTServerConnection;

public class ServerUsersModel implements TreeModel {

    /**
     * The static tree nodes.
     */
    public enum StaticNode {
        SERVER,
        SERVER_USERS,
        SERVER_GROUPS,
        SERVER_REPOSITORIES,
        REPOSITORY_ACCESSORS,
        REPOSITORY_PERM_GROUPS;
    }

    /**
     * The tree nodes.
     * @param <T> the node type.
     */
    public interface Node<T> {

        /**
         * Is this node busy loading the child nodes?
         * @return true if loading.
         */
        public boolean isLoading();

        /**
         * Has this node loaded the child nodes?
         * @return true if loaded.
         */
        public boolean isLoaded();

        /**
         * Get the parent node.
         * @return the parent node.
         */
        public Node getParent();

        /**
         * Get the data object.
         * @return the content.
         */
        public T getContent();

        /**
         * Get the repository this node belongs to.
         * @return the repository or null if the node has none.
         */
        public MTRepository getRepository();

        /**
         * Block until this node is loaded.
         * @throws InterruptedException on interrupt.
         */
        public void waitUntilLoaded() throws InterruptedException;
    }

    // the logger
    private static final Logger LOG =
            Logger.getLogger(ServerUsersModel.class.getName());
    // registered listeners
    private final EventListenerList listeners = new EventListenerList();
    // the store handle
    private final MTStore store;
    // the user store
    private final ServerUserStore userStore;
    // optional waiting task
    private final Future onLoad;
    // root nodes
    private final NodeImpl<StaticNode> root;
    private NodeImpl serverUsersNode;
    private NodeImpl serverGroupsNode;
    private NodeImpl<MTRepository> repositoriesNode;
    // repository nodes
    private final Map<MTRepository,NodeImpl> repoAccessNodes;
    private final Map<MTRepository,NodeImpl> repoPermGroupNodes;

    /**
     * Initialize the instance.
     * @param store the store handle.
     * @param syncUsers to run a user/group syncing task.
     */
    public ServerUsersModel(MTStore store, boolean syncUsers) {
        this.store = store;
        userStore = new ServerUserStore(store);

        repoAccessNodes = new HashMap<>();
        repoPermGroupNodes = new HashMap<>();
        onLoad = syncUsers ? syncUsersAndGroups() : null;
        root = buildRootNode();
    }

    /**
     * Get the current user.
     * @return the current user.
     */
    public MTUser getCurrentUser() {
        return store.getCurrentUser();
    }
    
    public ServerUserStore getUserStore() {
        return userStore;
    } 
    
    /**
     * Fetch the available repositories asynchronously.
     * @return the available repositories.
     */
    public CompletableFuture<List<MTRepository>> getRepositories() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // This waits for the repositories load that the root loader started. If the root
                // has not loaded yet, repositoriesNode is still null.
                repositoriesNode.waitUntilLoaded();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            // getChildren returns an unmodifiable view, so the result is copied into a new list.
            return repositoriesNode.getChildren().stream()
                    .map(NodeImpl::getContent)
                    .map(MTRepository.class::cast)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Initiate a task to sync users with the back-end.
     * @return a task that resolves after the sync is complete.
     */
    public Future syncUsersAndGroups() {
        // The executor is shut down right after the task is submitted. shutdown still lets that
        // task run, after which the thread exits.
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<List<MTUser>> future = es.submit(() -> {
            ((MTServerConnection) store.getConnection()).syncUsers();
            return store.getServer().findUsers(false);
        });
        es.shutdown();
        return future;
    }

    /**
     * Save changes to the users.
     * @param users the users that have been modified.
     */
    public void saveUsers(Collection<MTUser> users) {
        new SwingWorker<Void,Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    user.save();
                    if (getCurrentUser().equals(user)) {
                        // refresh the current user
                        refreshCurrentUser();
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // A null node means the root has not loaded. No user nodes are on screen yet,
                    // so there is nothing to refresh.
                    if (serverUsersNode == null) {
                        return;
                    }

                    // get the occurences of the user in the nodes
                    Set<NodeImpl<MTUser>> changeSet =
                            findUserNodes(serverUsersNode, users);
                    // Users also appear as accessor nodes under every repository whose accessors
                    // node has been built, so those nodes are refreshed too.
                    for (NodeImpl node : repoAccessNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }

                    // update
                    for (NodeImpl<MTUser> node : changeSet) {
                        node.fireChanged();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Find the occurence of a user in a node hierarchy.
     * @param parent the parent node.
     * @param users the users to find.
     * @return the resulting user nodes.
     */
    private Set<NodeImpl<MTUser>> findUserNodes(
            NodeImpl parent, Collection<MTUser> users) {

        Set<NodeImpl<MTUser>> result = new HashSet<>();

        // Only direct children of a loaded node are searched. Unloaded subtrees will show fresh
        // data once they load.
        if (!parent.isLoaded()) {
            return result;
        }

        for (Iterator iterator = parent.children.iterator(); iterator.hasNext();) {
            NodeImpl child = (NodeImpl) iterator.next();
            
            if (users.contains(child.getContent())) {
                result.add(child);
            }
            // check if the repository user access
            if (child.getContent() instanceof RepoAccessor) {
                RepoAccessor acc = (RepoAccessor) child.getContent();
                // Accessor nodes hold a RepoAccessor rather than the user, so the wrapped user is
                // compared as well.
                if (acc.isUser() && users.contains(acc.getUser())) {
                    result.add(child);
                }
            }
        }

        return result;
    }

    /**
     * Insert a user in the given parent node.
     * @param parent the parent node.
     * @param user the user to insert.
     */
    private void insertUser(NodeImpl parent, MTUser user) {
        NodeImpl node = new NodeImpl(this, listeners, parent,
                new RepoAccessor(user));
        node.setRepository(parent.getRepository());
        // Natural order compares the RepoAccessor contents, so RepoAccessor must be Comparable or
        // the insert throws ClassCastException.
        parent.insertSorted(node, Comparator.naturalOrder());
    }

    /**
     * Refresh the current user.
     */
    private void refreshCurrentUser() {
        // must re-fetch the current user so we have fresh privileges
        // and repository level access
        store.getServer().findUser(
                store.getCurrentUser().getUserId()).expand().save();
    }

    /**
     * Insert an access group in the given parent node.
     * @param parent the parent node.
     * @param group the group to insert.
     */
    private void insertAccessGroup(NodeImpl parent, MTAccessGroup group) {
        NodeImpl node = new NodeImpl(this, listeners, parent,
                new RepoAccessor(group));
        node.setRepository(parent.getRepository());
        parent.insertSorted(node, Comparator.naturalOrder());
    }
    
    /**
     * Save changes to the access groups.
     * @param groups the groups that have been modified.
     */
    public void saveAccessGroups(Collection<MTAccessGroup> groups) {
        new SwingWorker<Void,Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTAccessGroup group : groups) {
                    group.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }            
        }.execute();
    }

    /**
     * Insert a permission group in the given parent node.
     * @param parent the parent node.
     * @param group the group to insert.
     */
    private void insertPermissionGroup(NodeImpl parent, MTPermissionGroup group) {
        NodeImpl node = new NodeImpl<>(this, listeners, parent, group);
        node.setRepository(parent.getRepository());
        // Permission groups are ordered by title, ignoring case.
        parent.insertSorted(node,
                (Comparator<MTPermissionGroup>)
                        (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
    }

    /**
     * Change the permissions of the content in this group.
     * @param group the group.
     * @param progress a progress callback.
     */
    public void updateContentPermissions(MTPermissionGroup group,
            Consumer<Integer> progress) {
        userStore.updateContentPermissions(group, progress);
    }

    /**
     * Add users to the given repository.
     * @param repository the repository.
     * @param users the users to add.
     * @return a completable future that will complete when all users have been added
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> addUsers(MTRepository repository, Collection<MTUser> users) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Set<MTUser> toAdd = new HashSet<>();
        NodeImpl parent = findAccessorsNode(repository);

        users.forEach(user -> {
            // make sure the user isn't already in the user tab
            if (parent != null && parent.getChild(user) != null) {
                return;
            }

            toAdd.add(user);
        });

        if (!toAdd.isEmpty()) {
            new SwingWorker<Object, Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    toAdd.forEach(user -> {
                        // add the user
                        repository.addUser(user);
                        // grant the default privileges
                        MTUserHeader.RepositoryPrivilege.getDefault().forEach(
                                priv -> user.addPrivilege(repository, priv));
                    });

                    repository.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // insert the users in the tree model
                        expandPath(parent, repository, () -> {
                            toAdd.forEach(user -> {
                                // do not add the same user twice
                                if (parent.getChild(user) == null) {
                                    insertUser(parent, user);
                                }
                            });
                        });
                    } catch (InterruptedException | ExecutionException ex) {
                        // The future fails first, so a chained stage in updateAccessors sees the
                        // error. The rethrow then surfaces it on the EDT, and complete(null) below
                        // is not reached.
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }

                    future.complete(null);
                }
            }.execute();
        } else {
            future.complete(null);
        }
        
        return future;
    }

    /**
     * Remove users from a repository.
     * 
     * @param repository The repository.
     * @param users the users to remove.
     * @return a completable future that will complete when all users have been removed
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> removeUsers(MTRepository repository, Collection<MTUser> users) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (!users.isEmpty()) {
            new SwingWorker<Object,Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The current user is refreshed once, after every user is saved and the
                    // repository is saved. Its cached repository privileges then reflect all
                    // removals.
                    boolean currentUserRemoved = false;

                    for (MTUser user : users) {
                        // remove the user
                        repository.removeUser(user);
                        // remove privileges
                        Arrays.stream(MTUserHeader.RepositoryPrivilege.values())
                                .forEach(priv -> user.removePrivilege(repository, priv));
                        user.save();
                        
                        // refresh current user
                        if (getCurrentUser().equals(user)) {
                            currentUserRemoved = true;
                        }
                    }

                    repository.save();

                    if (currentUserRemoved) {
                        // must refresh the current user so we have up-to-date info
                        // on the repository level access
                        refreshCurrentUser();
                    }

                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();

                        // This runs after refreshCurrentUser, so the check sees the current user's
                        // privileges after the removal. Losing MANAGE_USERS removes the whole
                        // repository node rather than individual accessors.
                        if (!getCurrentUser().hasPrivileges(repository,
                                MTUserHeader.RepositoryPrivilege.MANAGE_USERS)) {
                            // if the current user does not have management access anymore,
                            // remove the whole repository from the list
                            NodeImpl repositoryNode = findRepositoryNode(repository);
                            repositoryNode.remove();
                        } else {
                            // update the tree model
                            NodeImpl accessorsNode = findAccessorsNode(repository);

                            // Accessor nodes are removed only from a loaded node. An unloaded one
                            // will load the already-updated list from the store.
                            if (accessorsNode != null && accessorsNode.isLoaded()) {
                                for (MTUser user : users) {
                                    NodeImpl node = accessorsNode.getChild(user);
                                    if (node != null) {
                                        node.remove();
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }

                    future.complete(null);
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Append groups to the given repository.
     * @param repository the repository.
     * @param groups to append.
     * @return a completable future that will complete when all groups have been added
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> addGroups(MTRepository repository, Collection<MTGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Set<MTGroup> toAdd = new HashSet<>();
        NodeImpl parent = findAccessorsNode(repository);

        groups.forEach(group -> {
            // make sure the group isn't already in the tab
            if (parent != null && parent.getChild(group) != null) {
                return;
            }

            toAdd.add(group);
        });

        if (!toAdd.isEmpty()) {
            new SwingWorker<List<MTAccessGroup>,Void>() {
                @Override
                protected List<MTAccessGroup> doInBackground() throws Exception {
                    List<MTAccessGroup> result = new ArrayList<>();

                    for (MTGroup group : toAdd) {
                        // create access group
                        MTAccessGroup accessGroup = repository.createAccessGroup(group);
                        result.add(accessGroup);

                        accessGroup.save();
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        final List<MTAccessGroup> accessGroups = get();
                        // insert access group nodes and expand the tree
                        expandPath(parent, repository, () -> {
                            accessGroups.forEach(accessGroup -> {
                                if (parent.getChild(accessGroup) == null) {
                                    insertAccessGroup(parent, accessGroup);
                                }
                            });
                        });
                        future.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                            future.completeExceptionally(ex);
                            throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Remove groups from a repository.
     * 
     * @param repository The repository.
     * @param groups the groups to remove.
     * @return a completable future that will complete when all groups have been removed
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> removeGroups(MTRepository repository, Collection<MTAccessGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (!groups.isEmpty()) {
            new SwingWorker<Object,Object>() {
                @Override
                protected Void doInBackground() throws Exception {
                    boolean currentUserInGroup = false;

                    for (MTAccessGroup accessGroup : groups) {
                        // remove
                        accessGroup.remove();
                        // Membership is tested by comparing the access group's UUID with the group
                        // IDs held by the current user.
                        if (getCurrentUser().getGroups().contains(accessGroup.getUUID())) {
                            currentUserInGroup = true;
                        }
                    }

                    if (currentUserInGroup) {
                        // must refresh the current user so we have up-to-date info
                        // on the repository level access
                        refreshCurrentUser();
                    }

                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();

                        // As in removeUsers, the privilege check happens after the refresh, and
                        // losing MANAGE_USERS drops the repository node.
                        if (!getCurrentUser().hasPrivileges(repository,
                                MTUserHeader.RepositoryPrivilege.MANAGE_USERS)) {
                            // no access, remove repository
                            NodeImpl repositoryNode = findRepositoryNode(repository);
                            repositoryNode.remove();
                        } else {
                            // update the tree model
                            NodeImpl accessorsNode = findAccessorsNode(repository);

                            if (accessorsNode != null && accessorsNode.isLoaded()) {
                                for (MTAccessGroup group : groups) {
                                    NodeImpl node = accessorsNode.getChild(group);
                                    if (node != null) {
                                        node.remove();
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }
                    future.complete(null);
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    public CompletableFuture<Void> updateAccessors(MTRepository repository,
                                                   Collection<MTUser> usersToAdd,
                                                   Collection<MTUser> usersToRemove,
                                                   Collection<MTGroup> groupsToAdd,
                                                   Collection<MTAccessGroup> groupsToRemove) {
        // The stages run one after another, each starting after the previous one completes. Each
        // add step checks for duplicates against the tree only when its stage begins, and a failed
        // stage skips all later ones.
        return addUsers(repository, usersToAdd)
                .thenCompose(notUsed -> removeUsers(repository, usersToRemove))
                .thenCompose(notUsed -> addGroups(repository, groupsToAdd))
                .thenCompose(notUsed -> removeGroups(repository, groupsToRemove));
    }


    /**
     * Add permission groups to the given repository.
     * @param repository the repository to add groups to.
     * @param groups the groups to add.
     * @return a completable future that will complete when all groups have been added
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> addPermissionGroups(MTRepository repository, Collection<MTGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Set<MTGroup> toAdd = new HashSet<>();
        NodeImpl parent = findPermGroupsNode(repository);

        groups.forEach(group -> {
            if (parent != null && parent.getChild(group) != null) {
                return;
            }

            toAdd.add(group);
        });

        if (!toAdd.isEmpty()) {
            new SwingWorker<List<MTPermissionGroup>,Void>() {
                @Override
                protected List<MTPermissionGroup> doInBackground() throws Exception {
                    List<MTPermissionGroup> result = new ArrayList<>();

                    for (MTGroup group : toAdd) {
                        // create
                        MTPermissionGroup permGroup = repository.createPermissionGroup(group);
                        result.add(permGroup);

                        // save
                        permGroup.save();
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        final List<MTPermissionGroup> permGroups = get();
                        // list the permission groups
                        expandPath(parent, repository, () -> {
                            // This is the same two-step duplicate check as for accessors, since
                            // the permission-groups node may have loaded meanwhile.
                            permGroups.forEach(permGroup -> {
                                // make sure we don't add it twice. it could now
                                // been inserted into the tree if the node was expanded.
                                if (parent.getChild(permGroup) == null) {
                                    insertPermissionGroup(parent, permGroup);
                                }
                            });
                        });
                        
                        future.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Remove the given permission groups.
     * @param repository the repository to remove perm groups on.
     * @param groups the groups to remove.
     * @return a completable future that will complete when all perm groups have been removed
     * or complete exceptionally with any possible failure that occurred.
     */
    public CompletableFuture<Void> removePermGroups(MTRepository repository, Collection<MTPermissionGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Unlike the other remove methods, the worker runs even for an empty collection. The
        // future then completes after an empty pass.
        new SwingWorker<Void,Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTPermissionGroup permGroup : groups) {
                    permGroup.remove();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // update the tree model
                    NodeImpl parent = findPermGroupsNode(repository);

                    if (parent != null && parent.isLoaded()) {
                        for (MTPermissionGroup group : groups) {
                            NodeImpl node = parent.getChild(group);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                    future.complete(null);
                } catch (Exception ex) {
                    future.completeExceptionally(ex);
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
        return future;
    }
    
    /**
     * Check if the current user is currently removing himself from the repository, 
     * thus giving up "manage" access.
     * @param repository the repository.
     * @param usersToRemove the users to remove.
     * @param groupsToRemove the groups to remove. 
     * @return true if the current user would be removed and would have no
     * repository access as a result.
     */
    public boolean isRemovingManageUsersPrivilege(MTRepository repository, 
            Collection<MTUser> usersToRemove, 
            Collection<MTAccessGroup> groupsToRemove) {
        // check if current user is an admin, that cannot be removed from the 
        // repository by other users
        MTUser currentUser = store.getCurrentUser();
        // Admins return false at once and skip the accessor lookup below.
        if (currentUser.isAdmin()) {
            return false;
        }
        
        // These calls block with join() until the repository's accessors node has loaded.
        Collection<MTUser> initialUsers = getInitialUsers(repository);
        Collection<MTAccessGroup> initialGroups = getInitialGroups(repository);
        Set<MTUser> remainingUsers = new HashSet<>(initialUsers);
        remainingUsers.removeAll(usersToRemove);
        Set<MTAccessGroup> remainingGroups = new HashSet<>(initialGroups);
        remainingGroups.removeAll(groupsToRemove); 
  
        // Returns true when no accessor left after the removals grants MANAGE_USERS to the current
        // user. For example, removing the only group that gives the current user the privilege,
        // while the user has no direct grant, yields true.
        return !accessorsGivingManageUser(repository)
                .thenApply(repoAccessors ->
                        repoAccessors.stream()
                                .anyMatch(accessor -> accessor.isUser()
                                        ? remainingUsers.contains(accessor.getUser())
                                        && accessor.getUser().getUserId().equals(currentUser.getUserId())
                                        : remainingGroups.contains(accessor.getGroup())))
                .join();
    }

    public Collection<MTUser> getInitialUsers(MTRepository repository) {
        return getAccessorsBy(repository)
               .join().stream()
               .filter(RepoAccessor::isUser)
               .map(RepoAccessor::getUser)
               .collect(Collectors.toSet());
    }

    public Collection<MTAccessGroup> getInitialGroups(MTRepository repository) {
        return getAccessorsBy(repository)
               .join().stream()
               .filter(RepoAccessor::isGroup)
               .map(RepoAccessor::getGroup)
               .collect(Collectors.toSet());
    }

    /**
     * Run an insert callback for a loaded node and ask the listeners to
     * expand the path from the root node to that node.
     * @param parent the node.
     * @param repository the repository whose node is expanded when the
     * parent node is missing.
     * @param insertCallback the callback to perform inserting objects into
     * the parent node.
     */
    private void expandPath(NodeImpl parent, MTRepository repository,
            Runnable insertCallback) {

        // expand path
        TreePath expandPath = null;

        // The callback runs only when the parent's children are already loaded. An unloaded parent
        // will fetch the saved objects from the store when it loads, so inserting them here as
        // well would list them twice.
        if (parent != null) {
            if (parent.isLoaded()) {
                // the parent is loaded, execute the callback
                insertCallback.run();
            }

            expandPath = parent.getPath();
        } else {
            // the parent is not created, expand the repository node only
            NodeImpl repoNode = findRepositoryNode(repository);
            if (repoNode != null) {
                expandPath = repoNode.getPath();
            }
        }

        if (expandPath != null) {
            for (ServerUsersEditor.ExpandTreeListener l :
                    listeners.getListeners(
                            ServerUsersEditor.ExpandTreeListener.class)) {
                // The event always names REPOSITORY_ACCESSORS, including when called for a
                // permission-groups parent.
                l.handleExpandPath(
                        new ServerUsersEditor.ExpandTreeListener
                                .ExpandTreeEvent(
                                        expandPath,
                                        StaticNode.REPOSITORY_ACCESSORS));
            }
        }
    }

    /**
     * Get the RepoAccessor objects associated with a specific repository, e.g. private users, or users and groups.
     * Waits for children to be loaded if necessary.
     *
     * @param repository the repository to get accessors from
     * @return a future that resolves to the list of repo accessors
     */
    public CompletableFuture<Collection<RepoAccessor>> getAccessorsBy(MTRepository repository) {
        return getRepositoryStaticNode(repository, StaticNode.REPOSITORY_ACCESSORS)
                .thenCompose(accessorsRoot -> getChildrenAsync(accessorsRoot)
                        .thenApply(accessorNodes -> convertToType(accessorNodes, RepoAccessor.class)));
    }

    /**
     * Get the permission groups associated with a specific repository.
     * Waits for children to be loaded if necessary.
     *
     * @param repository the repository to get permission groups from
     * @return a future that resolves to the list of permission groups
     */
    public CompletableFuture<Collection<MTPermissionGroup>> getPermissionGroupsBy(MTRepository repository) {
        return getRepositoryStaticNode(repository, StaticNode.REPOSITORY_PERM_GROUPS)
                .thenCompose(permissionGroupsRoot -> getChildrenAsync(permissionGroupsRoot)
                        .thenApply(permissionGroupNodes -> convertToType(permissionGroupNodes, MTPermissionGroup.class)));
    }

    private CompletableFuture<NodeImpl> getRepositoryStaticNode(MTRepository repository, StaticNode staticNode) {
        NodeImpl repositoryNode = findRepositoryNode(repository);
        return getChildrenAsync(repositoryNode)
                .thenApply(repoNodes -> repositoryNode.getChild(staticNode));
    }

    private CompletableFuture<Collection> getChildrenAsync(NodeImpl parent) {
        Collection<NodeImpl> children = parent.getChildren();
        // children is an unmodifiable view of the node's list. When the load finishes later, the
        // same view shows the loaded children.
        if (parent.loaded) {
            return CompletableFuture.completedFuture(children);
        } else {
            // The wait runs on the common ForkJoin pool. An interrupt there completes the future
            // exceptionally instead of blocking the caller.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    parent.waitUntilLoaded();
                    return children;
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
    }

    private <T> Collection<T> convertToType(Collection<NodeImpl> accessorNodes, Class<T> type) {
        // Contents of another type are dropped. Collecting to a Set loses child order and merges
        // contents that are equal.
        return accessorNodes.stream()
                .map(NodeImpl::getContent)
                .filter(type::isInstance)
                .map(type::cast)
                .collect(Collectors.toSet());
    }

    /**
     * Determine which accessors give the current user "manage" access.
     * @param repository the repository to check on.
     * @return a future that resolves to the accessors granting MANAGE_USERS.
     */
    public CompletableFuture<Set<RepoAccessor>> accessorsGivingManageUser(MTRepository repository) {
        MTUser currentUser = getCurrentUser();
        // The group IDs are read once, when this method is called. A later refresh of the current
        // user does not change this result.
        Set<String> currentGroupIDs = currentUser.getGroups();

        return getAccessorsBy(repository)
               .thenApply(accessors -> {
                   Set<RepoAccessor> manageUsersAccessors = new HashSet<>();

                   // At most one user accessor can match, the one whose user ID equals the current
                   // user's. findFirst keeps only that one.
                   accessors.stream()
                           .filter(RepoAccessor::isUser)
                           .filter(accessor -> accessor.getUser().getUserId().equals(currentUser.getUserId()))
                           .filter(accessor -> accessor.getUser().hasPrivileges(repository,
                                   MTUserHeader.RepositoryPrivilege.MANAGE_USERS))
                           .findFirst()
                           .ifPresent(manageUsersAccessors::add);

                   // All matching group accessors are kept, so the set is empty only when neither
                   // a direct grant nor any group grants MANAGE_USERS.
                   accessors.stream()
                           .filter(RepoAccessor::isGroup)
                           .filter(accessor -> accessor.getGroup().getPrivileges().contains(
                                   MTUserHeader.RepositoryPrivilege.MANAGE_USERS))
                           .filter(accessor -> currentGroupIDs.contains(accessor.getGroup().getUUID()))
                           .forEach(manageUsersAccessors::add);

                   return manageUsersAccessors;
               });
    }

    private NodeImpl findRepositoryNode(MTRepository repository) {
        return repositoriesNode == null ? null : repositoriesNode.getChild(repository);
    }

    private NodeImpl findAccessorsNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_ACCESSORS);
    }

    private NodeImpl findPermGroupsNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_PERM_GROUPS);
    }

    private NodeImpl<StaticNode> buildRootNode() {
        // server header
        return new NodeImpl(this, listeners, null, StaticNode.SERVER, new NodeImpl.Loader() {
            @Override
            public List<NodeImpl> load(NodeImpl parent) {

                // wait for any store tasks
                if (onLoad != null) {
                    try {
                        // The root loader waits for the sync before building any child nodes. A
                        // failed sync is only logged, and the tree then loads whatever the store
                        // already holds.
                        onLoad.get();
                    } catch (Exception ex) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                                "Failed to load server users model.", ex);
                    }
                }

                // create sub-items
                serverUsersNode = buildServerUsersNode(parent);
                serverGroupsNode = buildServerGroupsNode(parent);
                repositoriesNode = buildRepositoriesNode(parent);
                // The repositories are loaded eagerly, without waiting for the user to expand the
                // node. getRepositories can then wait on a load that is already running.
                repositoriesNode.load();

                return Arrays.asList(new NodeImpl[]{
                    serverUsersNode, serverGroupsNode, repositoriesNode
                });
            }
        });
    }

    private NodeImpl buildServerUsersNode(NodeImpl parent) {
        return new NodeImpl(this, listeners, parent, StaticNode.SERVER_USERS,
                    (NodeImpl parentNode) -> {
                        List<NodeImpl> userNodes = new ArrayList<>();

                        for (MTUser user : userStore.loadUsers()) {
                            userNodes.add(buildUserNode(parentNode, user));
                        }

                        return userNodes;
                    });
    }
    
    private NodeImpl buildServerGroupsNode(NodeImpl parent) {
        return new NodeImpl(this, listeners, parent, StaticNode.SERVER_GROUPS,
                    (NodeImpl parentNode) -> {
                        List<NodeImpl> groupNodes = new ArrayList<>();

                        for (MTGroup group : userStore.getGroups()) {
                            groupNodes.add(buildGroupNode(parentNode, group));
                        }

                        return groupNodes;
                    });
    }
    
    private NodeImpl buildUserNode(NodeImpl parent, MTUser user) {
        return new NodeImpl<>(this, listeners, parent, user);
    }
    
    private NodeImpl buildGroupNode(NodeImpl parent, MTGroup group) {
        return new NodeImpl<>(this, listeners, parent, group);
    }
    
    private NodeImpl buildRepositoriesNode(NodeImpl parent) {
        return new NodeImpl(this, listeners, parent,
                    StaticNode.SERVER_REPOSITORIES,
                    (NodeImpl parentNode) -> {
                        List<NodeImpl> repoNodes = new ArrayList<>();

                        for (MTRepository repo : userStore.loadRepositories()) {
                            repoNodes.add(buildRepositoryNode(parentNode, repo));
                        }

                        return repoNodes;
                    });
    }
    
    private NodeImpl buildRepositoryNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node;
        
        // the accessors and permission groups nodes are created lazily
        node = new NodeImpl(this, listeners, parent, repo,
                (NodeImpl parentNode) -> {
                    // The two child nodes are created only when the repository node loads, and
                    // each loads its own children lazily.
                    return Arrays.asList(new NodeImpl[]{
                        buildAccessorsNode(parentNode, repo),
                        buildPermGroupsNode(parentNode, repo)
                    });
                });
        
        // The repository is set on the node so children can copy it through
        // parent.getRepository().
        node.setRepository(repo);
       
        return node;
    }
    
    private NodeImpl buildAccessorsNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node = new NodeImpl(this, listeners, parent,
                    StaticNode.REPOSITORY_ACCESSORS,
                    (NodeImpl parentNode) -> {
                        List<NodeImpl> accessorNodes = new ArrayList<>();

                        // disabled users are skipped
                        for (RepoAccessor accessor : userStore.getAccessors(repo, true)) {
                            // Disabled users are left out of the accessors list, while groups are
                            // always listed.
                            if (!accessor.isGroup() && !accessor.getUser().isEnabled()) {
                                continue;
                            }

                            NodeImpl userNode
                                    = buildAccessorNode(parentNode, accessor);
                            userNode.setRepository(repo);

                            accessorNodes.add(userNode);
                        }

                        return accessorNodes;
                    });
        
        node.setRepository(repo);
        
        // The node is registered so that saveUsers can find the user nodes under every
        // repository's accessors node.
        repoAccessNodes.put(repo, node);
        
        return node;
    }
    
    private NodeImpl buildAccessorNode(NodeImpl parent, RepoAccessor accessor) {
        NodeImpl node = new NodeImpl(this, listeners, parent, accessor);
        
        node.setRepository(parent.getRepository());

        return node;
    }
    
    private NodeImpl buildPermGroupsNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node = new NodeImpl(this, listeners, parent,
                    StaticNode.REPOSITORY_PERM_GROUPS,
                    (NodeImpl parentNode) -> {
                        List<NodeImpl> groupNodes = new ArrayList<>();

                        for (MTPermissionGroup group : userStore.getPermissionGroups(repo)) {
                            NodeImpl userNode
                                    = buildPermGroupNode(parentNode, group);
                            userNode.setRepository(repo);

                            groupNodes.add(userNode);
                        }

                        return groupNodes;
                    });
        
        node.setRepository(repo);
        
        repoPermGroupNodes.put(repo, node);
        
        return node;
    }
    
    private NodeImpl buildPermGroupNode(NodeImpl parent, MTPermissionGroup group) {
        NodeImpl node = new NodeImpl(this, listeners, parent, group);
        
        node.setRepository(parent.getRepository());

        return node;
    }
    
    /**
     * Add an event listener.
     * @param c the event class.
     * @param listener the listener.
     */
    public void addEventListener(Class c, EventListener listener) {
        // This registers listeners under any class, such as the expand-tree listeners used by
        // expandPath.
        listeners.add(c, listener);
    }
    
    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public int getChildCount(Object parent) {
        NodeImpl node = (NodeImpl) parent;
        return node.getChildCount();
    }

    @Override
    public Object getChild(Object parent, int index) {
        NodeImpl node = (NodeImpl) parent;
        // This may start a lazy load. index must be below the current child count.
        return node.getChildren().get(index);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        NodeImpl node = (NodeImpl) parent;
        // Returns -1 when the child is not present, following List.indexOf.
        return node.getChildren().indexOf(child);
    }

    @Override
    public boolean isLeaf(Object node) {
        NodeImpl n = (NodeImpl) node;
        return n.isLeaf();
    }

    /**
     * Edits made through the tree are ignored.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    
    public static final class NodeImpl<T> implements Node<T> {

        /**
         * Each node has its own pool, so loads of different nodes run independently of one
         * another.
         */
        private final ExecutorService exec = Executors.newCachedThreadPool();

        /**
         * A node loader interface.
         */
        public static interface Loader {

            public List<NodeImpl> load(NodeImpl parent);
        }
        // the parent model
        private final ServerUsersModel model;
        // the listeners
        private final EventListenerList listeners;
        // the user data
        private final T content;
        // the node loader
        private final Loader loader;
        // the parent node
        private final NodeImpl parent;
        // the child nodes
        private final List<NodeImpl> children = new ArrayList<>();
        // has this node loaded the children?
        private boolean loaded = false;
        // is this node in the process of loading children?
        private boolean loading = false;
        // the repository associated wirh the node
        private MTRepository repository;
        // group information
        private MTAccessGroup group;

        /**
         * Create an empty node.
         *
         * @param model the model.
         * @param listeners the tree model listeners.
         * @param parent the parent node.
         * @param content the node content, e.g. a MTUser object.
         */
        public NodeImpl(ServerUsersModel model, EventListenerList listeners,
                NodeImpl parent, T content) {

            this(model, listeners, parent, content, null);
        }

        /**
         * Create a node.
         *
         * @param model the model.
         * @param listeners the tree model listeners.
         * @param parent the parent node.
         * @param content the node content.
         * @param loader the child loader or null if static.
         */
        public NodeImpl(ServerUsersModel model, EventListenerList listeners,
                NodeImpl parent, T content, Loader loader) {
            this.model = model;
            this.listeners = listeners;
            this.parent = parent;
            this.content = content;
            this.loader = loader;

            // if not dynamically loaded, we are done already
            if (loader == null) {
                // A node without a loader counts as loaded from the start. Its children change
                // only through insertSorted and removal.
                loaded = true;
            }
        }
        
        @Override
        public MTRepository getRepository() {
            return repository;
        }
        
        public void setRepository(MTRepository repository) {
            this.repository = repository;
        }
        
        @Override
        public Node getParent() {
            return parent;
        }

        /**
         * Is this node a leaf?
         *
         * @return true if leaf.
         */
        public boolean isLeaf() {
            // A lazily loaded node reports non-leaf until it has loaded. The tree then offers to
            // expand it, and expanding triggers the load.
            if (loader == null) {
                return children.isEmpty();
            } else {
                // return false until children have been loaded
                return isLoaded() ? children.isEmpty() : false;
            }
        }

        /**
         * Get the child nodes.
         *
         * @return the child nodes.
         */
        public List<NodeImpl> getChildren() {
            synchronized (children) {
                // The first call starts the load and returns the still-empty view. Later callers
                // see the children after load completes.
                if (!isLoaded() && !isLoading()) {
                    // start loading
                    load();
                }
                return Collections.unmodifiableList(children);
            }
        }

        /**
         * Get the number of children.
         *
         * @return the number of children.
         */
        public int getChildCount() {
            synchronized (children) {
                // This returns 0 until the load finishes. The rows appear through the insertion
                // event fired in loadCompleted.
                if (!isLoaded() && !isLoading()) {
                    // start loading
                    load();
                }

                // return 0 until the node has been loaded
                return children.size();
            }
        }

        /**
         * Find the loaded child node holding the given content.
         *
         * @param content the content to look for.
         * @return the child node or null if not found.
         */
        public NodeImpl getChild(Object content) {
            // Only loaded nodes are searched. An unloaded parent reports every content as absent,
            // so callers cannot tell "not present" from "not loaded yet". content must not be
            // null.
            if (this.loaded) {
                for (NodeImpl child : children) {
                    Object childContent = child.getContent();
                    // Directly compare content
                    if (content.equals(child.getContent())) {
                        return child;
                    }
                    // If the child content is a RepoAccessor and the content is an MTUser,
                    // this content should match the user of this accessor.
                    if (content instanceof MTUser &&
                            childContent instanceof RepoAccessor userAccessor &&
                            userAccessor.isUser() &&
                            userAccessor.getUser().equals(content)) {
                        return child;
                    }
                    // Same but MTAccessGroup instead
                    if (content instanceof MTAccessGroup &&
                            childContent instanceof RepoAccessor groupAccessor &&
                            groupAccessor.isGroup() &&
                            groupAccessor.getGroup().equals(content)) {
                        return child;
                    }
                }
            }
            return null;
        }

        @Override
        public T getContent() {
            return content;
        }

        @Override
        public boolean isLoaded() {
            synchronized (children) {
                return loaded;
            }
        }

        @Override
        public boolean isLoading() {
            synchronized (children) {
                return loading;
            }
        }

        /**
         * Wait until this node has been loaded.
         * @throws InterruptedException on interrupt.
         */
        public void waitUntilLoaded() throws InterruptedException {
            synchronized (children) {
                // This polls with a 10 ms timed wait, which releases the monitor so the loader
                // thread can take it. It returns at once when no load is running, including when
                // none has started yet, so callers wanting children must trigger a load first.
                while (isLoading()) {
                    children.wait(10);
                }
            }
        }

        /**
         * Notify that this node has changed contents.
         */
        public void fireChanged() {
            if (parent == null) {
                // The root has no parent index, so a null path is passed to mark the root itself
                // as changed.
                TreeModelEvent evt = new TreeModelEvent(model, (TreePath) null);
                for (TreeModelListener l :
                        listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesChanged(evt);
                }
            } else {
                synchronized (parent.children) {
                    int index = parent.children.indexOf(this);
                    TreeModelEvent evt = new TreeModelEvent(model,
                            parent.getPath(),
                            new int[]{index}, new Object[]{this});
                    for (TreeModelListener l :
                            listeners.getListeners(TreeModelListener.class)) {

                        l.treeNodesChanged(evt);
                    }
                }
            }
        }
        
        /**
         * Remove this node from the parent.
         */
        public void removeFromParent() {
            if (parent != null) {
                synchronized (parent.children) {
                    // The node must still be in its parent's list. Otherwise indexOf yields -1 and
                    // List.remove throws IndexOutOfBoundsException.
                    int index = parent.children.indexOf(this);
                    parent.children.remove(index);

                    // fire event
                    TreeModelEvent evt = new TreeModelEvent(model,
                            parent.getPath(),
                            new int[]{index}, new Object[]{this});
                    for (TreeModelListener l :
                            listeners.getListeners(TreeModelListener.class)) {

                        l.treeNodesRemoved(evt);
                    }
                }
            }
        }

        /**
         * Insert a node sorted.
         *
         * @param child the node to insert.
         * @param comp the comparator, accepting content objects.
         */
        public void insertSorted(NodeImpl child, Comparator comp) {
            // This is a linear scan that inserts before the first child not smaller than the new
            // one, so a new child goes ahead of existing equal ones. The comparator receives
            // content objects, not nodes.
            int index = 0;

            while (index < children.size()
                    && comp.compare(child.getContent(),
                            children.get(index).getContent()) > 0) {
                index++;
            }
            
            children.add(index, child);

            // fire event
            TreeModelEvent evt = new TreeModelEvent(model,
                    getPath(),
                    new int[]{index}, new Object[]{child});
            for (TreeModelListener l :
                    listeners.getListeners(TreeModelListener.class)) {

                l.treeNodesInserted(evt);
            }
        }
        
        /**
         * Remove this node from the parent.
         */
        public void remove() {
            // Unlike removeFromParent, this throws for the root and for an unloaded parent instead
            // of doing nothing.
            if (parent == null) {
                throw new IllegalStateException("Cannot remove the root");
            }

            if (!parent.isLoaded()) {
                throw new IllegalStateException("Parent is not loaded");
            }

            synchronized (parent.children) {
                int index = parent.children.indexOf(this);
                parent.children.remove(index);

                // fire event
                TreeModelEvent evt = new TreeModelEvent(model,
                        parent.getPath(), new int[]{index},
                        new Object[]{this});
                for (TreeModelListener l :
                        listeners.getListeners(TreeModelListener.class)) {

                    l.treeNodesRemoved(evt);
                }
            }
        }

        /**
         * Get the tree path from the root node to this node.
         *
         * @return the tree path.
         */
        private TreePath getPath() {
            List<NodeImpl> nodes = new ArrayList<>();

            NodeImpl current = this;
            while (current != null) {
                // Nodes are prepended so the path runs from the root. For example, root,
                // repositories, repo gives [root, repositories, repo].
                nodes.add(0, current);
                current = current.parent;
            }

            return new TreePath(nodes.toArray());
        }

        /**
         * Submit a task to the executor to load the nodes.
         */
        private void load() {
            // The flag is set before the task is queued so that a second getChildren or
            // getChildCount call does not start another load. Callers reach here from inside
            // synchronized (children).
            loading = true;

            // A SwingWorker is a Runnable, so the executor thread runs doInBackground and done()
            // is later called on the event dispatch thread. Tree events are therefore fired on the
            // EDT, while the children list is filled in the background.
            exec.submit(new SwingWorker<List<NodeImpl>, Void>() {
                @Override
                protected List<NodeImpl> doInBackground() throws Exception {
                    List<NodeImpl> loadedChildren;
                    try {
                        loadedChildren = loader.load(NodeImpl.this);
                    } catch (RuntimeException | Error ex) {
                        // If the loader fails, loading is cleared but loaded stays false. Waiters
                        // stop waiting, and the next getChildren or getChildCount call starts a
                        // fresh load.
                        synchronized (children) {
                            loading = false;
                        }
                        throw ex;
                    }

                    // loading, loaded and the new children change together under the lock. A
                    // thread in waitUntilLoaded or isLoaded never sees loaded=true with an empty
                    // list that is about to be filled.
                    synchronized (children) {
                        loading = false;
                        loaded = true;

                        children.addAll(loadedChildren);
                    }

                    // This returns the live children list, so loadCompleted receives the same list
                    // it reads under the lock.
                    return children;
                }

                @Override
                protected void done() {
                    try {
                        loadCompleted(get());
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        /**
         * Fire an insertion event for the loaded nodes.
         *
         * @param result the loaded children.
         */
        private void loadCompleted(List<NodeImpl> result) {
            synchronized (children) {
                // The insertion event covers every child at indices 0..n-1. For example, three
                // loaded children give indices {0,1,2}.
                int[] childIndices = new int[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    childIndices[i] = i;
                }

                TreeModelEvent evt = new TreeModelEvent(model, getPath(),
                        childIndices, children.toArray());

                for (TreeModelListener l :
                        listeners.getListeners(TreeModelListener.class)) {

                    l.treeNodesInserted(evt);
                }

                // This wakes threads blocked in waitUntilLoaded. They would also notice the change
                // within 10 ms through their timed wait.
                children.notifyAll();
            }

            // also issue change event
            fireChanged();
        }
    }
}
