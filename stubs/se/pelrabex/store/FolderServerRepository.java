/*
 * Stand-in for a repository as the repository server lists it. Part of the repository server stand-in
 * (see FolderServer).
 */
package se.pelrabex.store;

import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A repository of the server stand-in: its entry in the server database (title, directory, template,
 * status, owner), and its content in its own database, reached through the local store code. Its users,
 * access groups and permission groups are those of its database.
 */
final class FolderServerRepository implements MTRepository {

    private final FolderServer server;
    private final long id;
    private final String uuid;
    private String title;
    private final Long directoryId;
    private final boolean template;
    private final boolean lite;

    FolderServerRepository(FolderServer server, Object[] row) {
        this.server = server;
        this.id = Db.id(row[0]);
        this.uuid = (String) row[1];
        this.title = (String) row[2];
        this.directoryId = Db.idOrNull(row[3]);
        this.template = Db.bool(row[4]);
        this.lite = Db.bool(row[5]);
    }

    boolean isTemplate() {
        return template;
    }

    private RepositoryImpl content() {
        return RepositoryImpl.load(server.requireDatabase(id));
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDraft() {
        return lite;
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() {
        return content().findWorkspaceHeaders();
    }

    @Override
    public List<MTLanguageHeader> findLanguageHeaders() {
        return content().findLanguageHeaders();
    }

    @Override
    public Long getDirectoryId() {
        return directoryId;
    }

    @Override
    public List<MTWorkspace> findWorkspaces() {
        return content().findWorkspaces();
    }

    @Override
    public MTLanguage createLanguage() {
        return content().createLanguage();
    }

    @Override
    public MTLayerType createLayerType(String layerUuid) {
        return content().createLayerType(layerUuid);
    }

    @Override
    public List<MTLayerType> findLayerTypes(ModelType modelType) {
        return content().findLayerTypes(modelType);
    }

    @Override
    public List<MTAttributeType> findAttributeTypes() {
        return content().findAttributeTypes();
    }

    @Override
    public List<MTAttributeType> findAttributeTypes(SymbolType symbolType) {
        return content().findAttributeTypes(symbolType);
    }

    @Override
    public List<MTAttributeTypeHeader> findAttributeTypeHeaders() {
        return content().findAttributeTypeHeaders();
    }

    @Override
    public void createDefaultDescriptionType() {
        content().createDefaultDescriptionType();
    }

    @Override
    public List<MTList> findListsFor(String symbolTypeID) {
        return content().findListsFor(symbolTypeID);
    }

    @Override
    public int findSymbolCount() {
        return content().findSymbolCount();
    }

    @Override
    public int findModelCount() {
        return content().findModelCount();
    }

    @Override
    public MTTimestamp createTimestamp(String timestampUuid, String kind) {
        return content().createTimestamp(timestampUuid, kind);
    }

    @Override
    public MTExtensionDocument createExtensionDocument(String docUuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] iconData) {
        return content().createExtensionDocument(docUuid, href, name, provider, created, isLeaf, iconData);
    }

    @Override
    public MTColorSchemeHeader findColorScheme() {
        return content().findColorScheme();
    }

    @Override
    public MTColorScheme getCurrentColorScheme() {
        return content().getCurrentColorScheme();
    }

    @Override
    public void setColorScheme(MTColorSchemeHeader colorScheme) {
        RepositoryImpl content = content();
        content.setColorScheme(colorScheme);
        content.save();
    }

    @Override
    public List<MTUserHeader> findUsers() {
        return content().findAllUsersWithAccess();
    }

    @Override
    public List<MTUserHeader> findAllUsersWithAccess() {
        return content().findAllUsersWithAccess();
    }

    /** Gives the server user access to the repository, with the names the server knows. */
    @Override
    public void addUser(MTUser user) {
        LocalRepositoryConnection c = server.requireDatabase(id);
        Access.require(c, MTUserHeader.RepositoryPrivilege.MANAGE_USERS);
        server.syncUser(c, user);
    }

    @Override
    public void removeUser(MTUser user) {
        LocalRepositoryConnection c = server.requireDatabase(id);
        Access.require(c, MTUserHeader.RepositoryPrivilege.MANAGE_USERS);
        RepositoryImpl.load(c).removeUser(user);
    }

    @Override
    public List<MTAccessGroup> findAccessGroups() {
        return content().findAccessGroups();
    }

    /** Makes the server group an access group of the repository; its members follow the server group. */
    @Override
    public MTAccessGroup createAccessGroup(MTGroup group) {
        return content().createAccessGroup(group);
    }

    @Override
    public List<MTPermissionGroup> findPermissionGroups() {
        return content().findPermissionGroups();
    }

    @Override
    public MTPermissionGroup createPermissionGroup(MTGroup group) {
        return content().createPermissionGroup(group);
    }

    /** Stores the title in the server's list and in the repository's database. */
    @Override
    public void save() {
        server.db().update("UPDATE srv_repository SET title = ? WHERE id = ?", title, id);
        LocalRepositoryConnection c = server.requireDatabase(id);
        c.db().update("UPDATE repository SET title = ? WHERE id = ?", title, id);
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTRepositoryHeader other && other.getID() == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
