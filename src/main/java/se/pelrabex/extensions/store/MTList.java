package se.pelrabex.extensions.store;

/**
 * A list: a stored query on the objects related to a symbol, run with parameters such as the symbol's ID.
 */
public interface MTList extends MTListHeader {

    /** Runs the list's query with the given parameters and returns its results as objects of the given type. */
    <T> MTIterator<T> execute(Class<T> type, String[] parameters);
}
