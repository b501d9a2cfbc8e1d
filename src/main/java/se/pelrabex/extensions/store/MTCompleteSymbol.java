package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.SymbolVariant;
import java.util.List;
import java.util.function.Predicate;

/**
 * A symbol loaded with its attributes, edit state and ownership.
 */
public interface MTCompleteSymbol extends MTSymbol {

    /** Returns the ID of the symbol's type. */
    String getTypeID();

    /** Returns the symbol's prefix (such as a number shown before its title), or null. */
    String getPrefix();

    /** Returns the reference ID: the UUID of the symbol this one was copied from, or its own UUID. */
    String getReferenceID();

    /** Returns the symbol's own title in the current language, without falling back to another language; empty when it has none. */
    String getRawTitle();

    /** Returns the symbol's own title in the given language, without falling back to another language; empty when it has none. */
    String getRawTitle(MTLanguage language);

    /** Returns true when the symbol's title in the current language is marked as translated from the default language. */
    boolean isTranslated();

    /** Sets the symbol's title in the given language. */
    void setTitle(MTLanguage language, String title);

    /** Returns the symbol's attribute of the given type, created empty when it has none. */
    MTAttribute getAttribute(MTAttributeType type);

    /** Returns the symbol's attributes that the filter accepts. */
    List<MTAttribute> getAttributes(Predicate<MTAttribute> filter);

    /** Returns the IDs of the edges that start or end at the symbol. */
    List<Long> findEdgeIDs();

    /** Returns whether and why the current user may edit the symbol now. */
    MTEditState getEditState();

    /** Returns true when the current user may read the symbol. */
    boolean canUserRead();

    /** Returns true when the current user may write the symbol. */
    boolean canUserWrite();

    /** Returns the permission group the symbol belongs to. */
    MTGroupHeader getGroup();

    /** Returns the user who created the symbol. */
    MTUserHeader getCreatedBy();

    /** Returns the user who changed the symbol last. */
    MTUserHeader getLastModifiedBy();

    /** Writes the changed properties of the symbol to the repository. */
    void save();

    /** Changes the symbol's variant, and with it its type. */
    void setVariant(SymbolVariant variant);
}
