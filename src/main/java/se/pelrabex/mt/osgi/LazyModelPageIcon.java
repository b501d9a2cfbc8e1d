package se.pelrabex.mt.osgi;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The tab icon of a model page: the icon of the model type, drawn faded until
 * the model has been loaded.
 */
public class LazyModelPageIcon implements Icon {

    private static final float UNLOADED_ALPHA = 0.4f;

    private final Icon icon;
    private volatile boolean loaded;
    private Component lastPainted;

    /**
     * @param typeID the identifier of the model type
     * @param size the width and height of the icon
     */
    public LazyModelPageIcon(String typeID, int size) {
        this.icon = new HiDpiIcon("icon:model/" + size + "/" + typeID);
    }

    /** Marks the model as loaded: the icon is drawn in full from now on. */
    public void setLoaded() {
        loaded = true;
        Component c = lastPainted;
        if (c != null) {
            c.repaint();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        lastPainted = c;
        if (loaded) {
            icon.paintIcon(c, g, x, y);
        } else {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, UNLOADED_ALPHA));
            icon.paintIcon(c, g2, x, y);
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
