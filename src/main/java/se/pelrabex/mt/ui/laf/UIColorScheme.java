/*
 * Holds the application's colours as shared constants in a class that cannot be instantiated.
 * Several constants are aliases that hold the same Color object as another, so changing a base
 * value also changes its aliases.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The colours of the Pelrabex look and feel, shared by the widgets that paint themselves.
 */
public final class UIColorScheme {

    /**
     * Accent colours, the orange also serving as the stripe of a selected navigation button.
     */
    public static final Color BRAND_ORANGE = new Color(0xF0, 0x7D, 0x00);
    public static final Color PELRABEX_MAIN_COLOR = new Color(0x1F, 0x6F, 0xB2);
    public static final Color MAIN_COLOR_MEDIUM = new Color(0x6A, 0xA2, 0xD2);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xF5, 0xA6, 0x4B);
    public static final Color PELRABEX_RED = new Color(0xD0, 0x32, 0x32);

    /**
     * Window, tab, text and border colours; the look and feel reads the background, tab background
     * and scroll pane border from here.
     */
    public static final Color PELRABEX_BACKGROUND = new Color(0xF5, 0xF6, 0xF7);
    public static final Color PELRABEX_TAB_BACKGROUND = new Color(0xE8, 0xEA, 0xEC);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x33, 0x33, 0x33);
    public static final Color PELRABEX_BORDER_COLOR = new Color(0xCC, 0xCE, 0xD1);
    public static final Color PELRABEX_SCROLL_PANE_BORDER_COLOR = new Color(0xD7, 0xD9, 0xDC);

    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xE0, 0xE0, 0xE0);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(0x9E, 0x9E, 0x9E);
    public static final Color PELRABEX_GRAY_DARK = new Color(0x61, 0x61, 0x61);

    public static final Color PELRABEX_ITEM_HOVER = new Color(0xE3, 0xEE, 0xF8);
    public static final Color PELRABEX_SELECTION = new Color(0xC6, 0xDD, 0xF2);
    /**
     * Aliases: table selection uses the same colours as general selection and text.
     */
    public static final Color TABLE_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color TABLE_SELECTION_FOREGROUND = PELRABEX_TEXT_COLOR;

    /**
     * The look and feel uses this pair for tooltip fill and tooltip border.
     */
    public static final Color PELRABEX_TOOLTIP_BACKGROUND = new Color(0xFF, 0xFD, 0xE7);
    public static final Color PELRABEX_TOOLTIP_BORDER_COLOR = new Color(0xBD, 0xB7, 0x8A);

    /**
     * Navigation button states; most reuse the text, hover, main and orange colours above.
     */
    public static final Color PELRABEX_NAVIGATION_BUTTON = new Color(0xEE, 0xEF, 0xF1);
    public static final Color PELRABEX_NAVIGATION_BUTTON_FONT = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_HOVER = PELRABEX_ITEM_HOVER;
    public static final Color PELRABEX_NAVIGATION_BUTTON_HOVER_FONT = PELRABEX_TEXT_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED = Color.WHITE;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED_FONT = PELRABEX_MAIN_COLOR;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE = BRAND_ORANGE;
    public static final Color PELRABEX_NAVIGATION_SPLITPANE_BORDER_COLOR = PELRABEX_BORDER_COLOR;

    /**
     * Dashboard colours; the border reuses the shared border colour.
     */
    public static final Color DASHBOARD_DEFAULT_HEADER = new Color(0xFA, 0xFA, 0xFB);
    public static final Color DASHBOARD_DEFAULT_BORDER = PELRABEX_BORDER_COLOR;

    /**
     * Private so the class is only a holder of constants.
     */
    private UIColorScheme() {
    }
}
