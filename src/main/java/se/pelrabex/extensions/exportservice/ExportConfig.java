package se.pelrabex.extensions.exportservice;

/**
 * The settings of one run of an {@link ExportService}, filled in by its dialog.
 */
public interface ExportConfig {
}
