package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Shows a running {@link UIBarsLoadIcon} in renderers and labels: the component it is painted on
 * (for a cell renderer, the table, list or tree behind it) is repainted on each tick.
 */
public class UIAnimatedIcon implements Icon {

    private final UIBarsLoadIcon ticker;

    public UIAnimatedIcon(UIBarsLoadIcon ticker) {
        this.ticker = ticker;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Component target = c;
        while (target != null && target.getParent() instanceof CellRendererPane) {
            target = target.getParent().getParent();
        }
        if (ticker.isRunning()) {
            ticker.addRepaintTarget(target);
        }
        ticker.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return ticker.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return ticker.getIconHeight();
    }
}
