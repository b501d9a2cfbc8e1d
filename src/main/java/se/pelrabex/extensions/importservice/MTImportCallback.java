package se.pelrabex.extensions.importservice;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;

/**
 * Receives the progress of an import by the {@link MTImportService} and decides its conflicts.
 */
public interface MTImportCallback {

    /** Reports the progress: a message, and a percentage unless indeterminate. */
    void update(String message, boolean indeterminate, int percent);

    /** Decides what to do with an imported object that differs from the existing one. */
    <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences);

    /** Called after the import has created an object of the given type. */
    default <T> void entityCreated(Class<T> type, T entity) {
    }
}
