package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A glass pane for "please wait": while visible it dims the window, shows a loading ticker and
 * takes all mouse and key input.
 */
public class UIWorkingGlassPane extends JComponent {

    /** The size of the ticker. */
    public enum TickerType {
        MEDIUM(new Dimension(32, 32));

        private final Dimension size;

        TickerType(Dimension size) {
            this.size = size;
        }
    }

    private final UIBarsLoadIcon ticker;

    public UIWorkingGlassPane() {
        this(TickerType.MEDIUM);
    }

    public UIWorkingGlassPane(TickerType type) {
        ticker = new UIBarsLoadIcon(type.size, 3);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        setFocusTraversalKeysEnabled(false);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            ticker.start(this);
            requestFocusInWindow();
        } else {
            ticker.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        ticker.paintIcon(this, g, (getWidth() - ticker.getIconWidth()) / 2, (getHeight() - ticker.getIconHeight()) / 2);
    }
}
