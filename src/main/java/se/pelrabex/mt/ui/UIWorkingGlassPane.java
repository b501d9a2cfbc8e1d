/*
 * Covers a window with a translucent white layer and a centred running ticker while work is in
 * progress, and swallows input meanwhile. Showing the pane records the window's recent focus
 * owner, starts the ticker and takes the focus. Hiding it stops the ticker and hands the focus
 * back if that component is still showing.
 */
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
    /** The component that had the focus before the pane took it; it gets it back afterwards. */
    private java.awt.Component focusBefore;

    public UIWorkingGlassPane() {
        this(TickerType.MEDIUM);
    }

    public UIWorkingGlassPane(TickerType type) {
        ticker = new UIBarsLoadIcon(type.size, 3);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Empty listeners still make the pane a mouse and key target, so events stop here instead
        // of reaching the components below.
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        // Without this, Tab and Shift+Tab would do focus traversal and could move the focus out
        // from under the pane.
        setFocusTraversalKeysEnabled(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // The owner is recorded only on a hidden-to-visible change; if the pane itself held the
        // focus, nothing is recorded.
        if (visible && !isVisible()) {
            java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
            java.awt.Component owner = window == null ? null : window.getMostRecentFocusOwner();
            focusBefore = owner == this ? null : owner;
        }
        super.setVisible(visible);
        if (visible) {
            ticker.start(this);
            requestFocusInWindow();
        } else {
            ticker.stop();
            if (focusBefore != null && focusBefore.isShowing()) {
                focusBefore.requestFocusInWindow();
            }
            // Cleared so that a stale component is not refocused on a later hide.
            focusBefore = null;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only a copy of the graphics gets the 60% alpha, so the ticker, painted on the original
        // g, stays fully opaque.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        ticker.paintIcon(this, g, (getWidth() - ticker.getIconWidth()) / 2, (getHeight() - ticker.getIconHeight()) / 2);
    }
}
