/*
 * Wraps the single row of the repository table. load reads its id, uuid, title, draft flag and
 * color scheme key into fields, and save writes the title, draft flag and color scheme key back by
 * id. Most finder and create methods hand off to the matching Impl classes over the shared
 * connection and copy their results into new lists. The color scheme is held as a key plus a
 * lazily resolved object, and the color scheme members synchronize on the instance. Users are
 * added or removed by setting the enabled flag on their mt_user row, so the row itself is kept.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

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
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The repository of a local repository database (its one row in the table "repository").
 */
final class RepositoryImpl implements MTRepository {

    /** The UUID of the description attribute type every repository has. */
    static final String DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    /**
     * Connection through which every query and every delegated Impl call runs.
     */
    private final LocalRepositoryConnection c;
    private final long id;
    private final String uuid;
    private String title;
    private boolean draft;
    /**
     * Key written by save; null means no scheme is chosen.
     */
    private Long colorSchemeId;
    /**
     * Scheme resolved from colorSchemeId by getCurrentColorScheme; it is cleared whenever the key
     * changes so that the next call resolves it again.
     */
    private ColorSchemeImpl colorScheme;

    /**
     * Expects the row's columns in the order id, uuid, title, draft, fk_color_scheme, as load
     * selects them.
     */
    private RepositoryImpl(LocalRepositoryConnection c, Object[] row) {
        this.c = c;
        this.id = Db.id(row[0]);
        this.uuid = (String) row[1];
        this.title = (String) row[2];
        this.draft = Db.bool(row[3]);
        this.colorSchemeId = Db.idOrNull(row[4]);
    }

    static RepositoryImpl load(LocalRepositoryConnection c) {
        // The query has no WHERE clause and relies on the table holding one row; its column order
        // must match the indexes the constructor reads.
        return new RepositoryImpl(c, c.db().one("SELECT id, uuid, title, draft, fk_color_scheme FROM repository"));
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
        return draft;
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() {
        // The list is built fresh on each call, so callers may change it without touching the
        // store.
        return new ArrayList<>(WorkspaceImpl.findAll(c));
    }

    @Override
    public List<MTLanguageHeader> findLanguageHeaders() {
        return new ArrayList<>(LanguageImpl.findAll(c));
    }

    @Override
    public Long getDirectoryId() {
        // A local repository has no directory, so this is always null.
        return null;
    }

    @Override
    public List<MTWorkspace> findWorkspaces() {
        return new ArrayList<>(WorkspaceImpl.findAll(c));
    }

    @Override
    public MTLanguage createLanguage() {
        return new LanguageImpl(c);
    }

    @Override
    public MTLayerType createLayerType(String layerUuid) {
        return new LayerTypeImpl(c, layerUuid);
    }

    @Override
    public List<MTLayerType> findLayerTypes(ModelType modelType) {
        // A null model type is passed on as a null ID to findByModelType.
        return new ArrayList<>(LayerTypeImpl.findByModelType(c, modelType == null ? null : modelType.getID()));
    }

    @Override
    public List<MTAttributeType> findAttributeTypes() {
        return new ArrayList<>(AttributeTypeImpl.findAll(c));
    }

    @Override
    public List<MTAttributeType> findAttributeTypes(SymbolType symbolType) {
        // Filters all attribute types in memory with appliesTo rather than in the query.
        List<MTAttributeType> result = new ArrayList<>();
        for (AttributeTypeImpl type : AttributeTypeImpl.findAll(c)) {
            if (type.appliesTo(symbolType)) {
                result.add(type);
            }
        }
        return result;
    }

    @Override
    public List<MTAttributeTypeHeader> findAttributeTypeHeaders() {
        return new ArrayList<>(AttributeTypeImpl.findAll(c));
    }

    @Override
    public void createDefaultDescriptionType() {
        // Creates the type only when no attribute_type row has this UUID, so repeated calls add it
        // once; listeners are notified only when it is created.
        if (c.db().one("SELECT id FROM attribute_type WHERE uuid = ?", DESCRIPTION_UUID) == null) {
            AttributeTypeImpl type = AttributeTypeImpl.create(c, DESCRIPTION_UUID, "Description", "html", null);
            c.store().fireAttributeTypeAdded(type);
        }
    }

    @Override
    public List<MTList> findListsFor(String symbolTypeID) {
        return new ArrayList<>(ListImpl.findFor(c, symbolTypeID));
    }

    @Override
    public int findSymbolCount() {
        // Reads the first column of the COUNT row, counting only this repository's symbols.
        return Db.integer(c.db().one("SELECT COUNT(*) FROM symbol WHERE fk_repository = ?", id)[0]);
    }

    @Override
    public int findModelCount() {
        return Db.integer(c.db().one("SELECT COUNT(*) FROM model WHERE fk_repository = ?", id)[0]);
    }

    @Override
    public MTTimestamp createTimestamp(String timestampUuid, String kind) {
        // The new timestamp is stamped with the current time.
        return new TimestampImpl(c, timestampUuid, kind, new Date());
    }

    @Override
    public MTExtensionDocument createExtensionDocument(String docUuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] iconData) {
        return ExtensionDocumentImpl.create(c, docUuid, href, name, provider, created, isLeaf, iconData);
    }

    @Override
    public synchronized MTColorSchemeHeader findColorScheme() {
        // Looks the scheme up on every call and does not fill the cached colorScheme.
        return colorSchemeId == null ? null : ColorSchemeImpl.find(c, colorSchemeId);
    }

    @Override
    public synchronized MTColorScheme getCurrentColorScheme() {
        // Resolves the scheme once and caches it. When the key is null, or find returns null for a
        // stored key, a new default ColorSchemeImpl is cached instead, so this never returns null.
        if (colorScheme == null) {
            colorScheme = colorSchemeId == null ? null : ColorSchemeImpl.find(c, colorSchemeId);
            if (colorScheme == null) {
                colorScheme = new ColorSchemeImpl(c);
            }
        }
        return colorScheme;
    }

    @Override
    public synchronized void setColorScheme(MTColorSchemeHeader scheme) {
        // Only the in-memory key changes here; the database is untouched until save.
        colorSchemeId = scheme == null ? null : scheme.getID();
        colorScheme = null;
    }

    synchronized void reloadColorScheme() {
        // Re-reads the key from the database, which discards any unsaved setColorScheme choice.
        colorSchemeId = Db.idOrNull(c.db().one("SELECT fk_color_scheme FROM repository WHERE id = ?", id)[0]);
        colorScheme = null;
    }

    @Override
    public List<MTUserHeader> findUsers() {
        return new ArrayList<>(UserImpl.findAll(c));
    }

    @Override
    public List<MTUserHeader> findAllUsersWithAccess() {
        // Keeps only enabled users, whereas findUsers also returns disabled ones.
        List<MTUserHeader> users = new ArrayList<>();
        for (UserImpl user : UserImpl.findAll(c)) {
            if (user.isEnabled()) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public void addUser(MTUser user) {
        // An unknown user is created through findOrCreate, and a known user is re-enabled.
        Object[] row = c.db().one("SELECT id FROM mt_user WHERE user_id = ?", user.getUserId());
        if (row == null) {
            UserImpl.findOrCreate(c, user.getUserId());
        } else {
            c.db().update("UPDATE mt_user SET enabled = 1 WHERE id = ?", row[0]);
        }
    }

    @Override
    public void removeUser(MTUser user) {
        // Deletes the user's privileges and group memberships but only disables the row, so a
        // later addUser re-enables the user without those privileges.
        Object[] row = c.db().one("SELECT id FROM mt_user WHERE user_id = ?", user.getUserId());
        if (row != null) {
            c.db().update("DELETE FROM user_privilege WHERE fk_user = ?", row[0]);
            c.db().update("DELETE FROM group_member WHERE fk_user = ?", row[0]);
            c.db().update("UPDATE mt_user SET enabled = 0 WHERE id = ?", row[0]);
        }
    }

    @Override
    public List<MTAccessGroup> findAccessGroups() {
        return new ArrayList<>(GroupImpl.findAll(c, GroupImpl.ACCESS));
    }

    @Override
    public MTAccessGroup createAccessGroup(MTGroup group) {
        // Takes the UUID and title from the given group, which must not be null here, unlike in
        // createPermissionGroup.
        return new GroupImpl(c, GroupImpl.ACCESS, group.getUUID(), group.getTitle());
    }

    @Override
    public List<MTPermissionGroup> findPermissionGroups() {
        return new ArrayList<>(GroupImpl.findAll(c, GroupImpl.PERMISSION));
    }

    @Override
    public MTPermissionGroup createPermissionGroup(MTGroup group) {
        // With no group, the new group gets a random UUID and an empty title.
        return new GroupImpl(c, GroupImpl.PERMISSION, group == null ? UUID.randomUUID().toString() : group.getUUID(),
                group == null ? "" : group.getTitle());
    }

    @Override
    public synchronized void save() {
        // Persists only the title, draft flag and color scheme key.
        c.db().update("UPDATE repository SET title = ?, draft = ?, fk_color_scheme = ? WHERE id = ?",
                title, draft, colorSchemeId, id);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode rely on the UUID alone.
        return obj instanceof RepositoryImpl other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
