package se.pelrabex.extensions.store;

/**
 * The light form of an attribute type (a field, such as a description) of a repository.
 */
public interface MTAttributeTypeHeader {

    /** Returns the attribute type's UUID. */
    String getUUID();

    /** Returns the attribute type's title in the current language. */
    String getTitle();

    /** Returns the ID of the attribute data type (such as "se.pelrabex.rich.text") its values have. */
    String getDataType();

    /** Returns the refinement of the data type (such as the choices of a list), or null. */
    String getRefinement();
}
