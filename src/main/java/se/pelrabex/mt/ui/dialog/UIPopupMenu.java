/*
 * Gives popup menus a one-pixel line border in the shared border colour, with four pixels of empty
 * space above and below the items.
 */
package se.pelrabex.mt.ui.dialog;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A popup menu in the application's style.
 */
public class UIPopupMenu extends JPopupMenu {

    public UIPopupMenu() {
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(4, 0, 4, 0)));
    }
}
