/*
 * Sets the application's selection and text colours once, when the renderer is built, and gives
 * each rendered cell a two-pixel empty border.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Tree cell renderer in the application's colours.
 */
public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    public UITreeCellRenderer() {
        setBackgroundSelectionColor(UIColorScheme.PELRABEX_SELECTION);
        setTextSelectionColor(UIColorScheme.PELRABEX_TEXT_COLOR);
        setTextNonSelectionColor(UIColorScheme.PELRABEX_TEXT_COLOR);
        // With a null border selection colour, DefaultTreeCellRenderer draws no coloured focus
        // rectangle around the selected cell.
        setBorderSelectionColor(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // The border is set after the call to the superclass, on every call, because one renderer
        // component paints all cells.
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return this;
    }
}
