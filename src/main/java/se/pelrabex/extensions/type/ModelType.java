package se.pelrabex.extensions.type;

/**
 * A model type, such as a process model, contributed by a model extension.
 */
public interface ModelType extends Type {

    /** Returns the model extension that defines this model type. */
    ModelExtension definedBy();

    /** Returns the model family (extension) this type belongs to, with its symbol and edge types. */
    ModelExtension getFamily();
}
