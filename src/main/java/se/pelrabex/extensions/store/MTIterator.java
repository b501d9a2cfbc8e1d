package se.pelrabex.extensions.store;

import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Iterator over the results of a store look-up or query. The results are walked once, either with
 * hasNext/next, with a for-each loop or as a stream.
 *
 * @param <T> the type of the results
 */
public interface MTIterator<T> extends Iterator<T>, Iterable<T> {

    /** Returns this iterator itself, so that the remaining results can be walked with a for-each loop. */
    @Override
    Iterator<T> iterator();

    /** Returns the remaining results as a sequential stream. */
    Stream<T> stream();
}
