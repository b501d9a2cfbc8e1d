package se.pelrabex.extensions.importservice;

/**
 * The settings of one run of an {@link ImportService}, filled in by its dialog.
 */
public interface ImportConfig {
}
