/*
 * Represents a layer type row of one model type, with per-language titles kept in
 * layer_type_title. Rows are loaded through of(), which also reads their titles. Detached and
 * background layer types have no connection and are not stored. The symbol types are held as a
 * space-separated string of IDs, converted by getSymbolTypes and setSymbolTypes. save() writes the
 * row and replaces all its title rows. save() and remove() both bump a static counter, which
 * callers compare through changes() to see that layer types changed.
 */
package se.pelrabex.store;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import galvovan.language.Babel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A layer type of a local repository: a named layer of one model type that holds symbols of some types.
 */
final class LayerTypeImpl implements MTLayerType {

    /**
     * The order of these columns fixes the indexes that of() reads and the r[4] that
     * findByModelType compares.
     */
    private static final String COLUMNS = "id, uuid, title, icon_url, model_type_id, symbol_type_ids, z_order";
    /**
     * A fixed UUID that marks the unstored background layer type; isBackground() compares against
     * it.
     */
    private static final String BACKGROUND_UUID = "background";
    /** Counts the saves and removals of layer types; a model reads its layers again when it changes. */
    private static final AtomicInteger CHANGES = new AtomicInteger();

    private final LocalRepositoryConnection c;
    /**
     * Zero until the first save, and reset to zero by remove(), so a later save inserts a new row.
     */
    private long id;
    private final String uuid;
    /**
     * The title shown when no title is stored for the language asked for.
     */
    private String title = "";
    private String iconUrl;
    private String modelTypeId;
    /**
     * Symbol type IDs separated by single spaces; the empty string means no symbol types.
     */
    private String symbolTypeIds = "";
    private int zOrder;
    /**
     * Titles keyed by language ID, written to layer_type_title on save().
     */
    private final Map<Long, String> titles = new LinkedHashMap<>();

    LayerTypeImpl(LocalRepositoryConnection c, String uuid) {
        this.c = c;
        this.uuid = uuid;
    }

    private static LayerTypeImpl of(LocalRepositoryConnection c, Object[] r) {
        LayerTypeImpl t = new LayerTypeImpl(c, (String) r[1]);
        t.id = Db.id(r[0]);
        t.title = (String) r[2];
        t.iconUrl = (String) r[3];
        t.modelTypeId = (String) r[4];
        // A null column is read as empty, so getSymbolTypes() can always split it.
        t.symbolTypeIds = r[5] == null ? "" : (String) r[5];
        t.zOrder = Db.integer(r[6]);
        // Each loaded layer type runs one more query for its titles.
        for (Object[] row : c.db().query("SELECT fk_language, title FROM layer_type_title WHERE fk_layer_type = ?", t.id)) {
            t.titles.put(Db.id(row[0]), (String) row[1]);
        }
        return t;
    }

    /** Returns a layer type read from an export file, bound to no repository. */
    static LayerTypeImpl detached(String uuid, String title, String modelTypeId, String symbolTypeIds, int zOrder) {
        LayerTypeImpl t = new LayerTypeImpl(null, uuid);
        t.title = title;
        t.modelTypeId = modelTypeId;
        t.symbolTypeIds = symbolTypeIds == null ? "" : symbolTypeIds;
        t.zOrder = zOrder;
        return t;
    }

    /**
     * Returns the background layer type of a model type: the layer of the vertices that have no layer type. It is
     * below all other layers (negative z-order) and is not stored.
     */
    static LayerTypeImpl background(String modelTypeId) {
        // The title comes from the language bundle, and the z-order is -1. With no connection,
        // getTitle() always returns this title.
        LayerTypeImpl t = detached(BACKGROUND_UUID, Babel.getInstance().getLanguageBundle().getString("[Background]"),
                modelTypeId, "", -1);
        t.iconUrl = "icon:t16/layers.png";
        return t;
    }

    /** Returns the number of saves and removals of layer types so far. */
    static int changes() {
        return CHANGES.get();
    }

    /** Returns true for the background layer type. */
    boolean isBackground() {
        return BACKGROUND_UUID.equals(uuid);
    }

    /** Returns a new, unsaved layer type of the given repository with the definition of this one. */
    LayerTypeImpl copyTo(LocalRepositoryConnection target) {
        // The copy keeps the UUID but has id 0, so saving it in the target inserts a row. The
        // per-language titles are not copied, only the base title.
        LayerTypeImpl t = new LayerTypeImpl(target, uuid);
        t.title = title;
        t.iconUrl = iconUrl;
        t.modelTypeId = modelTypeId;
        t.symbolTypeIds = symbolTypeIds;
        t.zOrder = zOrder;
        return t;
    }

    static LayerTypeImpl findByUuid(LocalRepositoryConnection c, String uuid) {
        Object[] r = c.db().one("SELECT " + COLUMNS + " FROM layer_type WHERE uuid = ?", uuid);
        return r == null ? null : of(c, r);
    }

    static LayerTypeImpl find(LocalRepositoryConnection c, long id) {
        Object[] r = c.db().one("SELECT " + COLUMNS + " FROM layer_type WHERE id = ?", id);
        return r == null ? null : of(c, r);
    }

    static List<LayerTypeImpl> findByModelType(LocalRepositoryConnection c, String modelTypeId) {
        List<LayerTypeImpl> list = new ArrayList<>();
        // Reads every row in z_order, then id, order and filters by model type here; a null
        // modelTypeId keeps all of them.
        for (Object[] r : c.db().query("SELECT " + COLUMNS + " FROM layer_type ORDER BY z_order, id")) {
            if (modelTypeId == null || modelTypeId.equals(r[4])) {
                list.add(of(c, r));
            }
        }
        return list;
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
        // Looks up the current language's title and falls back to the base one. With titles {3:
        // "Roads"}, language 3 gives "Roads" and language 4 gives the base title.
        MTLanguage language = c == null ? null : c.store().getCurrentLanguage();
        String t = language == null ? null : titles.get(language.getID());
        return t != null ? t : title;
    }

    @Override
    public String getTitle(MTLanguage language) {
        String t = language == null ? null : titles.get(language.getID());
        return t != null ? t : title;
    }

    /** Sets the title, in the current language too, since that is the one {@link #getTitle()} shows. */
    @Override
    public void setTitle(String title) {
        this.title = title;
        // Without a connection there is no current language, so only the base title changes.
        MTLanguage language = c == null ? null : c.store().getCurrentLanguage();
        if (language != null) {
            titles.put(language.getID(), title);
        }
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        // Leaves the base title as it is.
        titles.put(language.getID(), title);
    }

    @Override
    public URL getIconURL() {
        try {
            // Null when no icon is set or the stored string cannot be turned into a URL.
            return iconUrl == null ? null : URI.create(iconUrl).toURL();
        } catch (MalformedURLException | IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void setIconURL(URL iconURL) {
        this.iconUrl = iconURL == null ? null : iconURL.toExternalForm();
    }

    @Override
    public ModelType getModelType() {
        return modelTypeId == null ? null : Types.modelType(modelTypeId);
    }

    @Override
    public void setModelType(ModelType modelType) {
        this.modelTypeId = modelType == null ? null : modelType.getID();
    }

    @Override
    public Set<SymbolType> getSymbolTypes() {
        Set<SymbolType> set = new LinkedHashSet<>();
        // Empty pieces are skipped, so "" gives an empty set and a double space adds nothing.
        for (String typeId : symbolTypeIds.split(" ")) {
            if (!typeId.isEmpty()) {
                set.add(Types.symbolType(typeId));
            }
        }
        return set;
    }

    @Override
    public void setSymbolTypes(Set<SymbolType> symbolTypes) {
        StringBuilder b = new StringBuilder();
        for (SymbolType t : symbolTypes) {
            // Puts a space before every ID but the first: types A and B give "A B".
            b.append(b.length() == 0 ? "" : " ").append(t.getID());
        }
        symbolTypeIds = b.toString();
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public void save() {
        Access.require(c, RepositoryPrivilege.MANAGE_LAYERS);
        // the sidebar saves a layer type from several threads at once (rename, reorder); its rows are written whole
        synchronized (c.db()) {
            // The first save inserts the row and takes the generated id.
            if (id == 0) {
                id = c.db().insert("INSERT INTO layer_type (fk_repository, uuid, title, icon_url, model_type_id, symbol_type_ids, "
                        + "z_order) VALUES (?, ?, ?, ?, ?, ?, ?)", c.repositoryId(), uuid, title, iconUrl, modelTypeId,
                        symbolTypeIds, zOrder);
            } else {
                c.db().update("UPDATE layer_type SET title = ?, icon_url = ?, model_type_id = ?, symbol_type_ids = ?, z_order = ? "
                        + "WHERE id = ?", title, iconUrl, modelTypeId, symbolTypeIds, zOrder, id);
            }
            // The titles are replaced wholesale, delete then reinsert, so after save() the table
            // holds exactly the entries of the map.
            c.db().update("DELETE FROM layer_type_title WHERE fk_layer_type = ?", id);
            for (Map.Entry<Long, String> e : titles.entrySet()) {
                c.db().update("INSERT INTO layer_type_title (fk_layer_type, fk_language, title) VALUES (?, ?, ?)",
                        id, e.getKey(), e.getValue());
            }
        }
        // Counted only after the rows are written.
        CHANGES.incrementAndGet();
    }

    /** Removes the layer type; the vertices on it go back to the background. */
    @Override
    public void remove() {
        Access.require(c, RepositoryPrivilege.MANAGE_LAYERS);
        // An unsaved layer type has no rows to delete, and the counter stays as it is.
        if (id == 0) {
            return;
        }
        // Vertices, model layers and titles are released before the layer type row, so nothing is
        // left referring to the deleted id.
        c.db().update("UPDATE vertex SET fk_layer_type = NULL WHERE fk_layer_type = ?", id);
        c.db().update("DELETE FROM model_layer WHERE fk_layer_type = ?", id);
        c.db().update("DELETE FROM layer_type_title WHERE fk_layer_type = ?", id);
        c.db().update("DELETE FROM layer_type WHERE id = ?", id);
        id = 0;
        CHANGES.incrementAndGet();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LayerTypeImpl other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        // Shows the title in the store's current language.
        return getTitle();
    }
}
