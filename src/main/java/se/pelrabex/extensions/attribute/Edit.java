package se.pelrabex.extensions.attribute;

/**
 * An edit of one attribute value, handed to an {@link AttributeEditor}.
 */
public interface Edit {

    /** Returns the prepared value being edited. */
    PreparedAttribute getPreparedAttribute();

    /** Stores the new value. */
    void setValue(String value);

    /** Tells that the entered value is invalid, and why. */
    void setInvalid(String cause);
}
