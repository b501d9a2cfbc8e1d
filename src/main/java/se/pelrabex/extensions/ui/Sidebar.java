package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A panel of the navigation bar of the workspace window, such as the
 * properties or the layers.
 */
public interface Sidebar {

    /** Returns the identifier of the sidebar. */
    String getID();

    /** Returns the title of the sidebar. */
    String getTitle();

    /** Returns the large icon of the sidebar. */
    Icon getIcon();

    /** Returns the medium icon of the sidebar. */
    Icon getMediumIcon();

    /** Returns the small icon of the sidebar. */
    Icon getSmallIcon();

    /** Returns the content of the sidebar. */
    JComponent getContent();

    /** Returns the settings of the sidebar, or null when it has none. */
    SidebarSettings getSettings();

    /** Releases the resources of the sidebar once it is removed. */
    void dispose();

    /** Called when the sidebar loses the focus; does nothing by default. */
    default void focusLost() {
    }
}
