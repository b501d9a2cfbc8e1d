package se.pelrabex.extensions.store.query;

/**
 * A query on the objects of a workspace, created by {@code MTWorkspace.createQuery()}.
 * It is narrowed to models or symbols, then executed.
 */
public interface MTQuery {

    /**
     * A column the results can be sorted by.
     */
    enum SortColumn {
        TITLE
    }

    /** Narrows the query to the models of the workspace. */
    MTModelQuery models();

    /** Narrows the query to the symbols of the workspace. */
    MTSymbolQuery symbols();
}
