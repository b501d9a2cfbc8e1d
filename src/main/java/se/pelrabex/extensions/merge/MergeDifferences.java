package se.pelrabex.extensions.merge;

/**
 * The differences between an imported object and the existing object it conflicts with.
 *
 * @param <T> the type of the objects
 */
public interface MergeDifferences<T> {
}
