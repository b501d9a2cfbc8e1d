package se.pelrabex.extensions.exportservice;

import java.awt.Frame;

/**
 * A plug-in that exports data of the current repository; listed in the File &gt; Export menu.
 */
public interface ExportService {

    /** Returns the title of the export, shown in the menu. */
    String getTitle();

    /** Creates new settings for an export. */
    ExportConfig createConfig();

    /** Shows the dialog that completes the settings and runs the export. */
    void showExportDialog(Frame owner, ExportConfig config);
}
