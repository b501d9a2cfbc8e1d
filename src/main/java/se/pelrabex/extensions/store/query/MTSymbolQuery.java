package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query on the symbols of a workspace. Each method returns the narrowed query.
 */
public interface MTSymbolQuery {

    /** Selects the symbols with the given ids. */
    MTSymbolQuery select(Collection<Long> ids);

    /** Selects all symbols of the workspace. */
    MTSymbolQuery selectAll();

    /** Keeps only the selected symbols of one of the given types. */
    MTSymbolQuery withTypes(SymbolType... types);

    /** Keeps only the selected symbols whose title in the language matches the pattern, whole or in part, with or without case. */
    MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    /** Sorts the results by the column, in the language, compared with the locale's collation. */
    MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    /** Runs the query. */
    MTQueryResult execute();
}
