package se.pelrabex.mt.ui.navibar;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the divider between a {@link UINaviBar}'s content and its buttons.
 */
public interface UINaviDividerPainter {

    void paintDivider(Graphics2D g2, Rectangle bounds);
}
