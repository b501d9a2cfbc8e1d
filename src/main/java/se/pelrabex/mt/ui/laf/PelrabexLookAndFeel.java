/*
 * A Metal look and feel under its own name and ID. After Metal fills its component defaults, this
 * class replaces the colours and borders of panels, labels, selections, tooltips, scroll panes,
 * split panes and tabs with values from UIColorScheme. createDisabledIcon is a static helper that
 * does not depend on which look and feel is installed.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The application's look and feel: Metal with the colours of {@link UIColorScheme}.
 */
public class PelrabexLookAndFeel extends MetalLookAndFeel {

    @Override
    public String getName() {
        return "Pelrabex";
    }

    @Override
    public String getID() {
        return "Pelrabex";
    }

    @Override
    public String getDescription() {
        return "The Pelrabex look and feel";
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // Metal's defaults come first so the entries below replace them; every key not listed
        // keeps Metal's value.
        super.initComponentDefaults(table);
        // UIResource wrappers mark these as look-and-feel values, so Swing swaps them on a
        // look-and-feel change but leaves colours set directly on a component alone.
        ColorUIResource text = new ColorUIResource(UIColorScheme.PELRABEX_TEXT_COLOR);
        ColorUIResource selection = new ColorUIResource(UIColorScheme.PELRABEX_SELECTION);
        table.putDefaults(new Object[]{
            "Panel.background", new ColorUIResource(UIColorScheme.PELRABEX_BACKGROUND),
            "Label.foreground", text,
            "Table.selectionBackground", new ColorUIResource(UIColorScheme.TABLE_SELECTION_BACKGROUND),
            "Table.selectionForeground", new ColorUIResource(UIColorScheme.TABLE_SELECTION_FOREGROUND),
            "List.selectionBackground", selection,
            "List.selectionForeground", text,
            "Tree.selectionBackground", selection,
            "Tree.selectionForeground", text,
            "TextField.selectionBackground", selection,
            "TextArea.selectionBackground", selection,
            "ToolTip.background", new ColorUIResource(UIColorScheme.PELRABEX_TOOLTIP_BACKGROUND),
            "ToolTip.foreground", text,
            "ToolTip.border", new BorderUIResource(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_TOOLTIP_BORDER_COLOR)),
            "ScrollPane.border", new BorderUIResource(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_SCROLL_PANE_BORDER_COLOR)),
            "SplitPane.background", new ColorUIResource(UIColorScheme.PELRABEX_BACKGROUND),
            "TabbedPane.background", new ColorUIResource(UIColorScheme.PELRABEX_TAB_BACKGROUND),
        });
    }

    /**
     * A greyed copy of an icon, as shown for something that cannot be used right now.
     */
    public static Icon createDisabledIcon(Icon icon) {
        // BufferedImage rejects a zero or negative size, so an icon reporting 0 still gets a
        // one-pixel image.
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        // The icon is painted without a component onto a transparent ARGB image, so only the
        // pixels it draws get greyed.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        // GrayFilter gives the same greyed, lightened look Swing uses for disabled images.
        Image gray = GrayFilter.createDisabledImage(img);
        return new ImageIcon(gray);
    }
}
