package se.pelrabex.extensions.store;

/**
 * The light form of a list: a stored query on the objects related to a symbol.
 */
public interface MTListHeader {

    /**
     * The kind of objects a list gives.
     */
    enum ResultType {
        /** The list gives models. */
        MODEL,
        /** The list gives symbols. */
        SYMBOL,
        /** The list gives documents. */
        DOCUMENT
    }

    /** Returns the list's title in the current language. */
    String getTitle();

    /** Returns the kind of objects the list gives. */
    ResultType getResultType();
}
