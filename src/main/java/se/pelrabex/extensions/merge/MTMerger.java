package se.pelrabex.extensions.merge;

/**
 * Merges an imported object into the existing one it conflicts with; handed to
 * {@code MTImportCallback.conflict}, which answers with a {@link MergeResult}.
 */
public interface MTMerger {

    /**
     * The outcome of a conflict.
     */
    enum MergeResult {
        /** The imported object was merged into the existing one. */
        MERGED,
        /** The imported object was skipped; the existing one is kept. */
        SKIPPED
    }
}
