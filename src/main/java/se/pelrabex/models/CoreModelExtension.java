/*
 * Builds the core family's model, symbol and edge types from three fixed tables when an instance
 * is created, and hands them out as read-only lists through the ModelExtension getters. Model
 * types are made first and kept by identifier, because each symbol row names its preferred
 * breakdown model type by identifier and is resolved against them. Every model type gets this
 * extension as its family, so getFamily().getID() on it yields FAMILY_ID, which is what
 * CoreModelingLookAndFeel matches on. The getters return the same list instances on every call.
 */
package se.pelrabex.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The core model family ("core-models"): the model, symbol and edge types that the standard and the extended
 * repository configurations name, with the type identifiers RepositoryConfigurationService translates the
 * configuration's names to.
 */
public class CoreModelExtension implements ModelExtension {

    /** The family identifier of the core types. */
    public static final String FAMILY_ID = "CORE";

    /** The identifier of the core extension, which DefaultBreakdownsModel recognises core model types by. */
    public static final UUID CORE_UUID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");

    /** Model types: identifier, name. */
    private static final String[][] MODEL_TYPES = {
        {"GENERAL_MODEL", "General model"},
        {"PROCESS_MODEL", "Process model"},
        {"SWIMLANE_MODEL", "Swimlane model"},
        {"ORGANISATION_MODEL", "Organisation model"},
        {"INFORMATION_MODEL", "Information model"},
    };

    /** A row of the symbol type table. */
    private record SymbolRow(String id, String name, String breakdownModelType, boolean sizeEditable,
            String[][] variants) {
    }

    /** Symbol types: identifier, name, model type preferred for breakdowns, size editable, variants. */
    private static final SymbolRow[] SYMBOL_TYPES = {
        new SymbolRow("PROCESS", "Process", "PROCESS_MODEL", true, new String[0][]),
        new SymbolRow("ACTIVITY", "Activity", "PROCESS_MODEL", true, new String[0][]),
        new SymbolRow("DECISION", "Decision", null, false,
                new String[][] {{"AND", "AND decision"}, {"OR", "OR decision"}}),
        new SymbolRow("ROLE", "Role", null, true, new String[0][]),
        new SymbolRow("BUSINESS_OBJECT", "Business object", null, true, new String[0][]),
        new SymbolRow("TEXT", "Text", null, true, new String[0][]),
        new SymbolRow("NOTE", "Note", null, true, new String[0][]),
        new SymbolRow("ORGANISATION", "Organisation", "ORGANISATION_MODEL", true, new String[0][]),
        new SymbolRow("POSITION", "Position", null, true,
                new String[][] {{"FIGURE_FULL", "Position"}, {"FIGURE_TORSO", "Position (torso)"}}),
        new SymbolRow("INDIVIDUAL", "Individual", null, true,
                new String[][] {{"UNISEX", "Individual"}, {"MAN", "Man"}, {"WOMAN", "Woman"}}),
        new SymbolRow("APPLICATION", "Application", null, true, new String[0][]),
        new SymbolRow("ARCHIVE", "Archive", null, true, new String[0][]),
    };

    /** Edge types: identifier, name. */
    private static final String[][] EDGE_TYPES = {
        {"FLOW", "Flow"},
        {"INTERRELATES_WITH", "Interrelates with"},
        {"RACI_RESPONSIBLE", "Responsible"},
        {"RACI_ACCOUNTABLE", "Accountable"},
        {"RACI_CONSULTANT", "Consulted"},
        {"RACI_INFORMED", "Informed"},
        {"CONSISTS_OF", "Consists of"},
        {"IS_A_PART_OF", "Is a part of"},
        {"BELONGS_TO", "Belongs to"},
        {"CAN_PLAY", "Can play"},
        {"IS_USED_BY", "Is used by"},
    };

    /**
     * Fixed at construction and unmodifiable, so callers cannot add or remove types through them.
     */
    private final List<ModelType> modelTypes;
    private final List<SymbolType> symbolTypes;
    private final List<EdgeType> edgeTypes;

    /** Builds the types from the tables. */
    public CoreModelExtension() {
        // A LinkedHashMap keeps the table's order, so getModelTypes lists GENERAL_MODEL first and
        // INFORMATION_MODEL last; a repeated identifier would replace the earlier type but keep
        // its first position.
        Map<String, ModelType> models = new LinkedHashMap<>();
        for (String[] row : MODEL_TYPES) {
            // The same extension instance is returned by the type's definedBy and by getFamily.
            models.put(row[0], new CoreModelType(row[0], row[1], this));
        }
        List<SymbolType> symbols = new ArrayList<>();
        for (SymbolRow row : SYMBOL_TYPES) {
            // A breakdownModelType must name a row of MODEL_TYPES, since models.get gives null for
            // any other name and List.of rejects null with a NullPointerException. For example
            // PROCESS gets [PROCESS_MODEL], while DECISION, whose entry is null, gets an empty
            // list.
            List<ModelType> breakdowns = row.breakdownModelType() == null
                    ? List.of() : List.of(models.get(row.breakdownModelType()));
            // An empty variants array, as for PROCESS, gives the type one variant with its own
            // identifier and name; DECISION gets two variants, AND first and then OR.
            symbols.add(new CoreSymbolType(row.id(), row.name(), breakdowns, row.variants(), row.sizeEditable()));
        }
        List<EdgeType> edges = new ArrayList<>();
        for (String[] row : EDGE_TYPES) {
            edges.add(new CoreEdgeType(row[0], row[1]));
        }
        // List.copyOf takes a fixed snapshot of the map's values in table order; the symbol and
        // edge lists are only wrapped, but nothing else holds the lists they wrap.
        this.modelTypes = List.copyOf(models.values());
        this.symbolTypes = Collections.unmodifiableList(symbols);
        this.edgeTypes = Collections.unmodifiableList(edges);
    }

    @Override
    public String getID() {
        return FAMILY_ID;
    }

    @Override
    public UUID getUUID() {
        return CORE_UUID;
    }

    @Override
    public List<ModelType> getModelTypes() {
        return modelTypes;
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return symbolTypes;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return edgeTypes;
    }
}
