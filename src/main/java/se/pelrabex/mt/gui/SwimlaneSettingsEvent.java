package se.pelrabex.mt.gui;

import java.util.EventObject;
import java.util.Map;
import java.util.Map.Entry;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.SwimlaneSettingPanel.RelationEntry;

/**
 * A change of a {@link SwimlaneSettingsModel}: a swimlane with its relations (added or removed,
 * told by the id 0 or 1), a relation added from a swimlane, or a relation removed between two
 * symbol types.
 */
public class SwimlaneSettingsEvent extends EventObject {

    private final int id;
    private final Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> setting;
    private final SymbolType from;
    private final RelationEntry relation;
    private final SymbolType to;

    /** A swimlane added (id 0) or removed (id 1), with its relations. */
    public SwimlaneSettingsEvent(Object source, int id, Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> setting) {
        this(source, id, setting, setting.getKey(), null, null);
    }

    /** A relation added from a swimlane. */
    public SwimlaneSettingsEvent(Object source, SymbolType from, RelationEntry relation) {
        this(source, -1, null, from, relation, relation.symbolType());
    }

    /** A relation removed between a swimlane and a symbol type. */
    public SwimlaneSettingsEvent(Object source, SymbolType from, SymbolType to) {
        this(source, -1, null, from, null, to);
    }

    private SwimlaneSettingsEvent(Object source, int id, Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> setting,
            SymbolType from, RelationEntry relation, SymbolType to) {
        super(source);
        this.id = id;
        this.setting = setting;
        this.from = from;
        this.relation = relation;
        this.to = to;
    }

    /** 0 for an added swimlane, 1 for a removed one, -1 for relation changes. */
    public int getID() {
        return id;
    }

    /** The swimlane's type and its relations, for swimlane changes. */
    public Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSetting() {
        return setting;
    }

    /** The swimlane's type. */
    public SymbolType getFrom() {
        return from;
    }

    /** The added relation, for an added relation. */
    public RelationEntry getRelation() {
        return relation;
    }

    /** The related symbol type, for relation changes. */
    public SymbolType getTo() {
        return to;
    }
}
