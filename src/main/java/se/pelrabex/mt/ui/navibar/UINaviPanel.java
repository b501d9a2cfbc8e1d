package se.pelrabex.mt.ui.navibar;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A panel of a {@link UINaviBar}: its title and icons for the bar's buttons, and the content
 * shown while it is the active panel.
 */
public interface UINaviPanel {

    String getTitle();

    /** The icon of the panel's large button. */
    Icon getIcon();

    /** The icon used in menus that name the panel. */
    Icon getMediumIcon();

    /** The icon of the panel's small button and of its menu entries in the bar. */
    Icon getSmallIcon();

    /** The component shown while the panel is active. */
    JComponent getContent();

    /** Called when another panel becomes the active one. */
    default void focusLost() {
    }
}
