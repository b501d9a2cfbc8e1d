package se.pelrabex.mt.ui.search;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that shows a fixed icon between its box and its text.
 */
public class UIIconCheckBox extends JCheckBox {

    private static final int GAP = 4;

    private Icon staticIcon;

    /** Sets the icon shown beside the box; it is faded while the check box is disabled. */
    public void setStaticIcon(Icon icon) {
        this.staticIcon = icon;
        setIcon(icon == null ? null : new BoxAndIcon());
    }

    public Icon getStaticIcon() {
        return staticIcon;
    }

    /** The look and feel's check box followed by the static icon. */
    private class BoxAndIcon implements Icon {

        private Icon box() {
            return UIManager.getIcon("CheckBox.icon");
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Icon box = box();
            int height = getIconHeight();
            if (box != null) {
                box.paintIcon(c, g, x, y + (height - box.getIconHeight()) / 2);
                x += box.getIconWidth() + GAP;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            if (!c.isEnabled()) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            }
            staticIcon.paintIcon(c, g2, x, y + (height - staticIcon.getIconHeight()) / 2);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            Icon box = box();
            return (box == null ? 0 : box.getIconWidth() + GAP) + staticIcon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            Icon box = box();
            return Math.max(box == null ? 0 : box.getIconHeight(), staticIcon.getIconHeight());
        }
    }
}
