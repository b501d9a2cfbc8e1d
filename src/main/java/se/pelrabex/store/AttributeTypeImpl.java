/*
 * Loads attribute types from the attribute_type table and creates them there; each instance is
 * built from one row in the COLUMNS order and never changes afterwards. create inserts the row and
 * reads it back through find, so the returned object carries what the database stored. Equality
 * and hash go by uuid alone, so two rows with the same uuid are equal.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * An attribute type (a field symbols can have) of a local repository. With no symbol types given, it
 * applies to symbols of every type.
 */
final class AttributeTypeImpl implements MTAttributeType {

    private static final String COLUMNS = "id, uuid, title, data_type, refinement, symbol_type_ids";

    private final long id;
    private final String uuid;
    private final String title;
    private final String dataType;
    private final String refinement;
    private final String symbolTypeIds;

    private AttributeTypeImpl(Object[] r) {
        id = Db.id(r[0]);
        uuid = (String) r[1];
        title = (String) r[2];
        dataType = (String) r[3];
        refinement = (String) r[4];
        // A null list is stored as empty, which appliesTo reads as applying to every symbol type.
        symbolTypeIds = r[5] == null ? "" : (String) r[5];
    }

    /**
     * The insert names no symbol type ids column; while that column is null, the new type applies
     * to every symbol type.
     */
    static AttributeTypeImpl create(LocalRepositoryConnection c, String uuid, String title, String dataType, String refinement) {
        long id = c.db().insert("INSERT INTO attribute_type (fk_repository, uuid, title, data_type, refinement) VALUES (?, ?, ?, ?, ?)",
                c.repositoryId(), uuid, title, dataType, refinement);
        return find(c, id);
    }

    static AttributeTypeImpl find(LocalRepositoryConnection c, long id) {
        Object[] r = c.db().one("SELECT " + COLUMNS + " FROM attribute_type WHERE id = ?", id);
        return r == null ? null : new AttributeTypeImpl(r);
    }

    static List<AttributeTypeImpl> findAll(LocalRepositoryConnection c) {
        List<AttributeTypeImpl> list = new ArrayList<>();
        // Rows come in id order.
        for (Object[] r : c.db().query("SELECT " + COLUMNS + " FROM attribute_type ORDER BY id")) {
            list.add(new AttributeTypeImpl(r));
        }
        return list;
    }

    boolean appliesTo(SymbolType type) {
        // Ids are separated by single spaces and compared whole: with "a b", type id "b" matches
        // and "ab" does not; a null type matches every attribute type.
        return symbolTypeIds.isBlank() || type == null || Arrays.asList(symbolTypeIds.split(" ")).contains(type.getID());
    }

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
    public String getDataType() {
        return dataType;
    }

    @Override
    public String getRefinement() {
        return refinement;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeTypeImpl other && other.uuid.equals(uuid);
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
