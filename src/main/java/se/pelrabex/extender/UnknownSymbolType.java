/*
 * Placeholder symbol type used when a symbol's type identifier matches no registered extension. It
 * reports its identifier as its name, has itself as group parent, and offers no breakdown types
 * and no description. It owns exactly one inner variant that shares its identifier and points back
 * to it. CoreDrawableFactory recognises that back-reference and draws such symbols as an unknown
 * vertex.
 */
package se.pelrabex.extender;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Stands for a symbol type whose extension is not registered: it keeps the
 * type identifier and has one variant of the same identifier, drawn as an
 * unknown vertex.
 */
public class UnknownSymbolType implements SymbolType {

    private final String id;
    private final List<SymbolVariant> variants;

    public UnknownSymbolType(String id) {
        this.id = id;
        // The single variant is created per type instance and stored in an immutable list, so
        // getVariants always returns the same one-element list.
        this.variants = List.of(new UnknownVariant());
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
    public List<SymbolVariant> getVariants() {
        return variants;
    }

    @Override
    public SymbolType getGroupParent() {
        // Returning itself makes each unknown type the head of its own group.
        return this;
    }

    @Override
    public List<ModelType> getPreferredBreakdownTypes() {
        return List.of();
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnknownSymbolType other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }

    /** The only variant of an unknown symbol type. */
    private class UnknownVariant implements SymbolVariant {

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return id;
        }

        @Override
        public SymbolType getType() {
            // The inner class reaches its enclosing instance, so getType leads back to this type
            // and lets code such as CoreDrawableFactory detect the unknown case with instanceof.
            return UnknownSymbolType.this;
        }

        @Override
        public boolean isDefaultSizeEditable() {
            // Size editing is turned off for placeholder variants.
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            // Two variants are equal when their owning types are equal, which by the outer equals
            // means the same identifier; hashCode uses that same identifier, so the two stay
            // consistent.
            return obj instanceof UnknownVariant other && getType().equals(other.getType());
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
}
