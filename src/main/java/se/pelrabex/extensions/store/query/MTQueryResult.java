package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTIterator;

/**
 * The result of an executed query: the ids of the objects found, readable in several forms.
 */
public interface MTQueryResult {

    /** Returns the ids of the objects found, in result order. */
    <T> List<Long> getIDs(Class<T> type);

    /** Iterates over the objects found, as objects of the given type. */
    <T> MTIterator<T> getIterator(Class<T> type);

    /** Iterates over the objects found, loaded as headers of the given type. */
    <T> MTIterator<T> getHeaderIterator(Class<T> type);

    /** Iterates over the objects found, loaded completely (with their contents) as the given type. */
    <T> MTIterator<T> getCompleteIterator(Class<T> type);
}
