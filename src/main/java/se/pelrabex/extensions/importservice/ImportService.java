package se.pelrabex.extensions.importservice;

import java.awt.Frame;

/**
 * A plug-in that imports data into the current workspace; listed in the File &gt; Import menu.
 */
public interface ImportService {

    /** Returns the title of the import, shown in the menu. */
    String getTitle();

    /** Creates new settings for an import. */
    ImportConfig createConfig();

    /** Shows the dialog that completes the settings and runs the import. */
    void showImportDialog(Frame owner, ImportConfig config);
}
