/*
 * Computes a FlowLayout's preferred and minimum sizes as if its components wrapped into rows at
 * the available width, so the container reports more height once they no longer fit on one row.
 * Both size methods call layoutSize, which differs only in reading each component's preferred or
 * minimum size, and addRow folds each finished row into the running total. Placing the components
 * is left to FlowLayout.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size is that of its wrapped rows: the container grows in
 * height when its components no longer fit on one row.
 */
public class UIWrappedLayout extends FlowLayout {

    public UIWrappedLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Container sized = target;
            // A container that has not been laid out yet has width 0, so the width is taken from
            // the nearest ancestor that has one; if none has a width, the width counts as
            // unlimited and all components stay on one row.
            while (sized.getWidth() == 0 && sized.getParent() != null) {
                sized = sized.getParent();
            }
            int targetWidth = sized.getWidth() == 0 ? Integer.MAX_VALUE : sized.getWidth();
            Insets insets = target.getInsets();
            // Example: width 400, left and right insets 5 each, hgap 5 gives 400 - 5 - 5 - 10 =
            // 380 for the rows.
            int maxWidth = targetWidth - insets.left - insets.right - getHgap() * 2;

            Dimension result = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A row wraps only when it is not empty, so a component wider than maxWidth gets a
                // row of its own rather than an empty row before it. Example: maxWidth 100, hgap
                // 5, row width 60, next width 40 gives 60 + 5 + 40 = 105, which wraps.
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    addRow(result, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // The last row is added even when empty; with no visible components the rows add
            // nothing, and only insets and gaps remain.
            addRow(result, rowWidth, rowHeight);
            result.width += insets.left + insets.right + getHgap() * 2;
            result.height += insets.top + insets.bottom + getVgap() * 2;
            return result;
        }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        // The vertical gap goes only between rows, not above the first one.
        if (size.height > 0) {
            size.height += getVgap();
        }
        size.height += rowHeight;
    }
}
