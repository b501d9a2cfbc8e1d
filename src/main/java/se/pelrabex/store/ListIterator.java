/*
 * Wraps one iterator over a list read beforehand, serving as its own Iterable and as the source of
 * a sequential stream. Both share this one cursor, so the elements are traversed once in total.
 */
package se.pelrabex.store;

import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import se.pelrabex.extensions.store.MTIterator;

/**
 * An {@link MTIterator} over a list read beforehand.
 */
final class ListIterator<T> implements MTIterator<T> {

    /**
     * The single cursor that iterator(), stream() and next() all advance.
     */
    private final Iterator<T> it;

    ListIterator(List<T> list) {
        this.it = list.iterator();
    }

    @Override
    public Iterator<T> iterator() {
        // A second for-each sees only what is left.
        return this;
    }

    @Override
    public Stream<T> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public T next() {
        return it.next();
    }
}
