package se.pelrabex.extender;

import java.util.Objects;

import se.pelrabex.extensions.type.EdgeType;

/**
 * Stands for an edge type whose extension is not registered: it keeps the
 * type identifier so that edges of that type still load.
 */
public class UnknownEdgeType implements EdgeType {

    private final String id;

    public UnknownEdgeType(String id) {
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
    public boolean equals(Object obj) {
        return obj instanceof UnknownEdgeType other && Objects.equals(id, other.id);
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
