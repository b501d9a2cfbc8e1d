package se.pelrabex.models;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model type of the core family, such as the process model.
 */
public class CoreModelType implements ModelType {

    private final String id;
    private final String name;
    private final ModelExtension family;

    /**
     * @param id the type identifier, such as PROCESS_MODEL
     * @param name the display name
     * @param family the extension that defines the type
     */
    public CoreModelType(String id, String name, ModelExtension family) {
        this.id = id;
        this.name = name;
        this.family = family;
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
    public ModelExtension definedBy() {
        return family;
    }

    @Override
    public ModelExtension getFamily() {
        return family;
    }

    @Override
    public String toString() {
        return id;
    }
}
