package se.pelrabex.models;

import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge type of the core family, such as the flow.
 */
public class CoreEdgeType implements EdgeType {

    private final String id;
    private final String name;

    /**
     * @param id the type identifier, such as FLOW
     * @param name the display name
     */
    public CoreEdgeType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id;
    }
}
