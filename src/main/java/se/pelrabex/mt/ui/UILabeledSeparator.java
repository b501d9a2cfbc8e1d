package se.pelrabex.mt.ui;

import java.awt.Graphics;

import javax.swing.JLabel;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A heading label followed by a horizontal line up to its right edge.
 */
public class UILabeledSeparator extends JLabel {

    private static final int GAP = 6;

    private int rightSeparatorMargin = 10;

    public UILabeledSeparator() {
    }

    /**
     * The space between the end of the line and the right edge.
     */
    public void setRightSeparatorMargin(int margin) {
        this.rightSeparatorMargin = margin;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int textEnd = getUI().getPreferredSize(this).width - getInsets().right;
        int x1 = getText() == null || getText().isEmpty() ? 0 : textEnd + GAP;
        int x2 = getWidth() - getInsets().right - rightSeparatorMargin;
        if (x2 > x1) {
            int y = getHeight() / 2;
            g.setColor(UIColorScheme.PELRABEX_BORDER_COLOR);
            g.drawLine(x1, y, x2, y);
        }
    }
}
