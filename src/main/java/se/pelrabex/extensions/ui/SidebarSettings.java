package se.pelrabex.extensions.ui;

import javax.swing.JComponent;

/**
 * The settings of a sidebar, edited in the navigation bar settings.
 */
public interface SidebarSettings {

    /** Creates the component that edits the settings. */
    JComponent getEditorComponent();

    /** Saves the settings edited in the component. */
    void saveSettings(JComponent editorComponent);

    /** Drops the changes made in the component. */
    void discardSettings(JComponent editorComponent);
}
