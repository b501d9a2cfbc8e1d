package se.pelrabex.extensions.attribute;

/**
 * A data type of attribute values; attribute types name it by its id.
 */
public interface AttributeDataType {

    /** Returns the id that attribute types name this data type by. */
    String getID();
}
