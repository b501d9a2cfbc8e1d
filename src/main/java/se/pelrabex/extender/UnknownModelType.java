/*
 * Placeholder model type used when a model's type identifier matches no registered extension, so
 * the model can still be loaded and its identifier kept. Its identifier also serves as its name
 * and string form. Every instance reports the same shared family object, which defines no model,
 * symbol or edge types. Two placeholders are equal exactly when their identifiers are equal.
 */
package se.pelrabex.extender;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Stands for a model type whose extension is not registered: it keeps the
 * type identifier so that models of that type still load.
 */
public class UnknownModelType implements ModelType {

    /** The family of unknown types: no extension defines them. */
    static final ModelExtension UNKNOWN_FAMILY = new ModelExtension() {

        private final UUID uuid = new UUID(0L, 0L);

        @Override
        public String getID() {
            // The family's identifier is a fixed string shared by all placeholder model types.
            return "UNKNOWN";
        }

        @Override
        public UUID getUUID() {
            return uuid;
        }

        @Override
        public List<ModelType> getModelTypes() {
            // Returning empty lists means nothing can be created from this family; it only gives
            // placeholders a family to report.
            return List.of();
        }

        @Override
        public List<SymbolType> getSymbolTypes() {
            return List.of();
        }

        @Override
        public List<EdgeType> getEdgeTypes() {
            return List.of();
        }
    };

    private final String id;

    /**
     * A null identifier is allowed by equals and hashCode, which both go through Objects.
     */
    public UnknownModelType(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public ModelExtension definedBy() {
        // definedBy and getFamily both return the one static family, so all unknown model types
        // are grouped together.
        return UNKNOWN_FAMILY;
    }

    @Override
    public ModelExtension getFamily() {
        return UNKNOWN_FAMILY;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality never crosses into registered types: only another UnknownModelType with the
        // same identifier matches.
        return obj instanceof UnknownModelType other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
