package se.pelrabex.extensions.exportservice;

import java.io.IOException;

/**
 * Service that exports repository content to a .bmt file (a zip holding config.xml and the data).
 */
public interface MTExportService {

    /** Creates new, empty export settings. */
    MTExportConfig createConfig();

    /** Runs the export described by the settings. */
    void runExport(MTExportConfig config) throws IOException;
}
