/*
 * Presents the open local repository through the server interface. Lookups of repositories go to
 * the StoreImpl this object was built with. Users, groups and color schemes are read through the
 * local connection that store hands out at call time, so nothing is cached here between calls.
 * Functions with no local counterpart answer with a new empty list or map, false or null. Creating
 * repositories or directories and archiving drafts throw UnsupportedOperationException.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * What the store offers as "server" while a local repository is open: the repository itself, its users
 * and the color schemes kept in its database. Server-only functions (templates, directories, drafts,
 * dashboards) have nothing to show locally; creating repositories goes through the local connections.
 */
final class LocalServer implements MTServer {

    /**
     * Held instead of a connection: c() asks it for the connection on every call.
     */
    private final StoreImpl store;

    LocalServer(StoreImpl store) {
        this.store = store;
    }

    /**
     * Fetched anew on each call, so every query runs on whatever local connection the store holds
     * at that moment.
     */
    private LocalRepositoryConnection c() {
        return store.local();
    }

    @Override
    public String getName() {
        return "Local";
    }

    @Override
    public String getServerID() {
        // There is no server ID locally; callers get null, not an empty string.
        return null;
    }

    @Override
    public String getServerDomain() {
        return "localhost";
    }

    @Override
    public boolean isRepositoryTemplatesEnabled() {
        return false;
    }

    @Override
    public boolean isMailEnabled() {
        return false;
    }

    /**
     * Holds at most one entry, the store's current repository, or is empty when no repository is
     * open.
     */
    @Override
    public List<MTRepository> findRepositories(boolean withModelCount) {
        List<MTRepository> list = new ArrayList<>();
        if (store.getCurrentRepository() != null) {
            list.add(store.getCurrentRepository());
        }
        return list;
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryHeaders() {
        // Reuses findRepositories; copying into a new list widens the element type to headers.
        return new ArrayList<>(findRepositories(false));
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryTemplateHeaders() {
        return new ArrayList<>();
    }

    @Override
    public MTRepository findRepository(long id) {
        // The id is resolved by the store rather than checked against the single repository that
        // findRepositories lists.
        return store.findRepository(id);
    }

    @Override
    public MTRepository findLiteRepository() {
        return null;
    }

    @Override
    public void createRepository(String name, long templateId, Collection<Long> languageIds, long defaultLanguageId) {
        // All four createRepository overloads throw, so callers must create local repositories
        // some other way.
        throw new UnsupportedOperationException("Local repositories are not made from templates");
    }

    @Override
    public void createRepository(String name, long directoryId, long templateId, Collection<Long> languageIds,
            long defaultLanguageId) {
        throw new UnsupportedOperationException("Local repositories are not made from templates");
    }

    @Override
    public MTRepository createRepository(String name, boolean template, String configXML) {
        throw new UnsupportedOperationException("Local repositories are created through MTConnectionFactory");
    }

    @Override
    public MTRepository createRepository(String name, boolean template, long directoryId, String configXML) {
        throw new UnsupportedOperationException("Local repositories are created through MTConnectionFactory");
    }

    @Override
    public List<MTDirectory> findDirectories() {
        return new ArrayList<>();
    }

    @Override
    public MTDirectory createDirectory(String name, Long parentId) {
        throw new UnsupportedOperationException("Local repositories are sorted in folders of the file system");
    }

    /**
     * Loads every user and filters in memory. With onlyEnabled false all users are returned; with
     * true, only those whose isEnabled is true.
     */
    @Override
    public List<MTUser> findUsers(boolean onlyEnabled) {
        List<MTUser> users = new ArrayList<>();
        for (UserImpl u : UserImpl.findAll(c())) {
            if (!onlyEnabled || u.isEnabled()) {
                users.add(u);
            }
        }
        return users;
    }

    /**
     * Linear scan with a case-sensitive equals. The first match is returned, or null if nothing
     * matches; a null userId also gives null, because equals(null) is false.
     */
    @Override
    public MTUserHeader findUser(String userId) {
        for (UserImpl u : UserImpl.findAll(c())) {
            if (u.getUserId().equals(userId)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public List<MTGroup> findGroups() {
        // Only groups of GroupImpl's PERMISSION kind are offered.
        return new ArrayList<>(GroupImpl.findAll(c(), GroupImpl.PERMISSION));
    }

    @Override
    public List<MTColorSchemeHeader> findColorSchemes() {
        return new ArrayList<>(ColorSchemeImpl.findAll(c()));
    }

    /**
     * Same scan as findUser, but by title; if several schemes share a title, the first in findAll
     * order wins.
     */
    @Override
    public MTColorSchemeHeader findColorScheme(String title) {
        for (ColorSchemeImpl s : ColorSchemeImpl.findAll(c())) {
            if (s.getTitle().equals(title)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public MTColorScheme createColorScheme() {
        // The new scheme is bound to the connection current at this call, not to any later one.
        return new ColorSchemeImpl(c());
    }

    @Override
    public MTPublishTemplate getDefaultPublishTemplate(String type) {
        return null;
    }

    @Override
    public Map<WorkflowState, List<? extends ModelReference>> findDashboardModels() {
        // A new, mutable EnumMap keyed by WorkflowState. It is always empty here.
        return new EnumMap<>(WorkflowState.class);
    }

    @Override
    public List<ModelReference> findModelsByMaintainer() {
        return new ArrayList<>();
    }

    @Override
    public List<ModelReference> findModelsByReviewer() {
        return new ArrayList<>();
    }

    @Override
    public List<ModelReference> findModelsByApprover() {
        return new ArrayList<>();
    }

    @Override
    public void archiveDraft(long draftId, String code) {
        throw new UnsupportedOperationException("A local repository has no drafts to archive");
    }
}
