/*
 * Supplies the custom Swing look of the navigation bar: the divider painter, large top buttons,
 * icon-only bottom buttons, the bottom and top panels, the options button with its settings entry,
 * the split pane and the hide menu. Colors are read once per factory instance from UIColorScheme
 * fields and shared by the divider painter, the bottom panel and the inner TopButton class. Top
 * buttons track hover through a mouse listener the factory attaches, and they paint their own
 * selected, hover or plain background. Two static helpers paint a gradient with a glass highlight
 * and turn it into a blurred image sized to a component.
 */
package galvovan.sidebars;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviComponentFactory;
import se.pelrabex.mt.ui.navibar.UINaviDividerPainter;

/**
 * Swing look and feel for the navigation
 * sidebars
 */

public class PelrabexNaviComponentFactory
        implements
            UINaviComponentFactory {

    /**
     * Loaded once for the class; the settings item and the hide menu take their labels from it, so
     * it must hold the keys "Navigation_bar_settings" and "Add/Remove_buttons", or getString
     * throws.
     */
    private static ResourceBundle langBundle =
            Babel.getInstance().getLanguageBundle();

    private Color buttonColor              =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON;
    /**
     * The bottom panel reuses the plain button color, so the bottom strip matches unselected top
     * buttons.
     */
    private Color bottomPanelColor         = buttonColor;
    private Color splitPaneBorderColor     =
            UIColorScheme.PELRABEX_NAVIGATION_SPLITPANE_BORDER_COLOR;

    private Color fontColor                =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_FONT;
    private Color selectionFontColor       =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED_FONT;
    private Color selectionColor           =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE;
    private Color hoverFontColor           =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_HOVER_FONT;

    private Color selectionColorBackground =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED;
    private Color hoverColorBackground     =
            UIColorScheme.PELRABEX_NAVIGATION_BUTTON_HOVER;
    private boolean colorChanged;

    private int inset = 0;

    /**
     * Blur filter for the translucent background
     */
    private static float[] BLUR = { 0.1f, 0.1f, 0.1f, 0.1f, 0.3f, 0.1f, 0.1f,
            0.1f, 0.1f };

    /**
     * Installs a painter that fills the divider with a vertical gradient and draws a centred row
     * of five embossed dots.
     */
    @Override
    public void initializeDividerPainter(final UINaviBar navi) {
        // Turns off look-and-feel painting so that the divider painter set below takes over.
        navi.paintUsingCurrentLookAndFeel(false);
        navi.setDividerPainter(new UINaviDividerPainter() {

            public void paintDivider(Graphics2D g2, Rectangle bounds) {
                int x = bounds.x;
                int y = bounds.y;
                int w = bounds.width;
                int h = bounds.height;
                // The background fill is one pixel larger than the bounds in each direction; the
                // gradient that follows covers only the exact bounds.
                Rectangle toDraw = new Rectangle(x, y, w, h);
                g2.setColor(navi.getBackground());
                toDraw.width++;
                toDraw.height++;
                g2.fill(toDraw);
                // Runs vertically from the scheme background at the top edge to a brighter button
                // color at y coordinate h.
                Paint bg = new GradientPaint(x, y,
                        UIColorScheme.PELRABEX_BACKGROUND, x, h,
                        buttonColor.brighter(), false);
                g2.setPaint(bg);
                g2.fillRect(x, y, w, h);
                g2.setColor(splitPaneBorderColor);
                int numDots = 5;
                int dotSize = 3;
                int dotGap = 2;
                // The dot strip is 5 dots of 3 px plus 4 gaps of 2 px, or 23 px, and is centred
                // horizontally; with w = 100 the first dot starts at x + 38.
                int dotAreaSize = (dotSize * numDots)
                        + ((numDots - 1) * dotGap);
                int xDot = x + ((w - dotAreaSize) / 2);
                // Centres the 3 px dot vertically, adding 0.5 before flooring to round; with the 8
                // px divider set below, h = 8 gives y + 3.
                int yDot = (int) Math.floor(y + ((h - 3) / 2.0) + 0.5);
                for (int i = 0; i < numDots; i++) {
                    paintDot(g2, xDot, yDot);
                    xDot += dotSize + dotGap;
                }
            }

            private void paintDot(Graphics2D g2, int x, int y) {
                int dotSize = 3;
                g2.setColor(splitPaneBorderColor);
                g2.fillRect(x, y, dotSize, dotSize);
                // paint a place of light below
                g2.setColor(new Color(255, 255, 255, 90));
                // The translucent white square, offset one pixel right and down, lies over the
                // dark dot's lower right and one pixel past it, giving each dot a light edge.
                g2.fillRect(x + 1, y + 1, dotSize, dotSize);
            }

        });
        // Eight pixels leaves room for the 3 px dots plus their 1 px light offset.
        navi.setDividerSize(8);

    }

    @Override
    public AbstractButton createTopButton(UINaviBar bar, String title,
            Icon icon) {
        final TopButton b = new TopButton(title, icon);
        // Hover is stored on the button and read by TopButton.paintComponent to pick the hover
        // background; setHover itself does not request a repaint.
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                b.setHover(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                b.setHover(false);
            }
        });
        return b;
    }

    /**
     * The title argument is discarded, so bottom buttons show only the icon, at BottomButton's 24
     * by 24 preferred size.
     */
    @Override
    public AbstractButton createBottomButton(UINaviBar bar, String title,
            Icon icon) {
        // hide the title
        return new BottomButton("", icon);
    }

    @Override
    public JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon) {
        final JMenuItem ret = new JMenuItem(title, icon);
        // The font is derived from the item's current font on each state change, so selection
        // toggles between bold and plain while family and size stay the same.
        ret.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (ret.isSelected()) {
                    ret.setFont(ret.getFont().deriveFont(Font.BOLD));
                } else {
                    ret.setFont(ret.getFont().deriveFont(Font.PLAIN));
                }
            }
        });
        return ret;
    }

    @Override
    public JPanel createBottomPanel(final UINaviBar bar) {
        JPanel p = new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {
                // The fill after super covers the whole panel, including the 2 px empty border, in
                // the bottom color.
                super.paintComponent(g);
                g.setColor(bottomPanelColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

        };
        p.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return p;
    }

    @Override
    public JPanel createTopPanel(final UINaviBar bar) {
        return new JPanel();
    }

    @Override
    public AbstractButton createOptionsMenuButton(final UINaviBar bar) {
        JButton option = new BottomButton();
        // The gear image can be any size: the wrapper below always reports 16 by 16 and centres
        // it, so a 12 px wide image is drawn at x + 2, while a wider one gets a negative offset
        // and extends past the box.
        final Icon icon = new HiDpiIcon(
                URLS.createURL("icon:t16/gearwheel.png"));
        Icon use = new Icon() {

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // center the icon at the standard 16px
                int x1 = x + ((16 - icon.getIconWidth()) / 2);
                int y1 = y + ((16 - icon.getIconHeight()) / 2);
                icon.paintIcon(c, g, x1, y1);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        };
        option.setIcon(use);
        return option;
    }

    @Override
    public JPopupMenu createOptionMenu(final UINaviBar bar) {
        // The settings item is added to the bar's own menu, not to the returned popup, which stays
        // empty; each call adds one more such item.
        bar.addMenu(new JMenuItem(
                new AbstractAction(langBundle.getString("Navigation_bar_settings")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The dialog holds the settings panel, whose close callback disposes it;
                        // setLocationRelativeTo(null) centres it on the screen.
                        final UIDialog dlg = new UIDialog(
                                Application.getMainFrame(), true);
                        dlg.add(new PelrabexNaviBarSettings(bar,
                                new PelrabexNaviBarSettings.CloseCallback() {

                                    @Override
                                    public void closeButtonPressed() {
                                        dlg.dispose();
                                    }

                                }));
                        dlg.pack();
                        dlg.setLocationRelativeTo(null);
                        dlg.setVisible(true);
                    }
                }));
        return new JPopupMenu();
    }

    @Override
    public JSplitPane createSplitPane(UINaviBar bar) {
        JSplitPane sp = new JSplitPane();
        // Only the border is customised; the empty border removes the split pane's default
        // outline.
        Border splitPaneBorder = BorderFactory.createEmptyBorder();
        sp.setBorder(splitPaneBorder);
        return sp;
    }

    @Override
    public JMenu createHideMenu(UINaviBar bar) {
        // The hide menu is created empty; only its localised label is set here.
        return new JMenu(langBundle.getString("Add/Remove_buttons"));
    }

    /**
     * Navigation button that paints its own background, an optional left selection stripe, icon
     * and text, preferring the selection look over hover and hover over the plain color.
     */
    public class TopButton
            extends
                JButton {

        private BufferedImage bg;

        private BufferedImage highlight;

        private Dimension dim;

        private Icon icon;

        private boolean hover = false;

        public TopButton(String text, final Icon icon) {
            super(text, icon);
            this.icon = icon;
            // try to figure out size of button
            dim = dim == null ? new Dimension(40, 40) : dim;
            // dim is still null when the constructor runs, so every top button prefers 40 by 40.
            setPreferredSize(dim);
            setBorder(BorderFactory.createEmptyBorder());
            // This bold 14 pt font is the component font, but paintComponent draws the text with a
            // plain 16 pt font derived from the graphics context.
            setFont(getFont().deriveFont(Font.BOLD, 14f));

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                }
            });
        }

        public void setHover(boolean hover) {
            this.hover = hover;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // super.paintComponent is not called, so the button face, icon and text are all
            // painted here.
            Graphics2D g2 = (Graphics2D) g;
            // paint the background
            Rectangle rect = getBounds();
            // getBounds is in parent coordinates, so the origin is reset to zero to paint the
            // button's own area.
            rect.x = 0;
            rect.y = 0;
            Insets i = getInsets();

            if (isSelected()) {
                g2.setColor(selectionColorBackground);
                g2.fill(rect);

                Rectangle selection = new Rectangle(rect);
                // A selected button gets the selection background plus an 8 px stripe of the
                // selection color along its left edge.
                selection.width = 8;
                g2.setColor(selectionColor);
                g2.fill(selection);

            } else if (hover) {
                g2.setColor(hoverColorBackground);
                g2.fill(rect);
            } else {
                g2.setColor(buttonColor);
                g2.fill(rect);
            }

            // paint the icon
            int iconSpace = 0;
            int iconInset = 12;
            int gapToIcon = 6;
            Icon icon = getIcon();
            if (icon != null) {
                int w = icon.getIconWidth();
                int h = icon.getIconHeight();
                int x = i.left + iconInset;
                // With the empty border the insets are zero, so a 16 px icon on a 40 px button
                // lands at x = 12, y = 12 and makes iconSpace 28.
                int y = ((getHeight() - i.top - i.bottom - h) / 2) + i.top;
                iconSpace = (w + x);
                icon.paintIcon(this, g, x, y);
            }

            g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());

            // paint text
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 16f));
            g2.setColor(fontColor);
            // Text starts 6 px after the icon's right edge, at x = 34 in the example above or at x
            // = 6 without an icon, and is always drawn in fontColor.
            g2.drawString(getText(), iconSpace + gapToIcon,
                    getBaseline(getWidth(), getHeight()));

        }

    }

    /**
     * Small icon button used for the bottom strip and for the options button.
     */
    public class BottomButton
            extends
                JButton {

        public BottomButton() {
            this("", null);
        }

        public BottomButton(String title, Icon icon) {
            super(title, icon);
            setBorderPainted(false);
            setFocusPainted(false);
            // Fixed 24 by 24 preferred size with border and focus painting off, leaving only the
            // icon and the default background.
            setPreferredSize(new Dimension(24, 24));
            setMargin(new Insets(0, 5, 0, 5));
        }

    }

    /**
     * Paint the actual gradient background of a component
     *
     * @param baseGradientColor
     *            base color for gradient, the second color ends up as a
     *            brighter shade of this
     * @param toFill
     *            area on graphics that should be filled
     * @param g2
     *            artist to draw with
     * @param alpha
     *            the alpha color component of the background
     * @param inset
     *            distance from the edges of the area to the painted background
     */
    static void paintBackground(Color baseGradientColor, Rectangle toFill,
            Graphics2D g2, float alpha, int inset) {

        // Only the width and height of toFill are used; painting is placed from the graphics
        // origin, offset by inset.
        int vWidth = toFill.width;
        int vHeight = toFill.height;
        int vButtonHeight = vHeight - (2 * inset);
        int vButtonWidth = vWidth - (2 * inset);

        // draw base background
        Graphics2D g2d = (Graphics2D) g2.create();
        // These settings go on the copy made by g2.create(), so the caller's Graphics2D keeps its
        // own hints, composite and clip.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                alpha));
        Color vGradientStartColor = baseGradientColor;
        Color vGradientEndColor = baseGradientColor.brighter();
        // Base layer: a vertical gradient from the base color at the top inset to its brighter
        // shade at y = vButtonHeight, filled at the given alpha.
        Paint vPaint = new GradientPaint(0f, inset, vGradientStartColor, 0,
                vButtonHeight, vGradientEndColor, false);
        g2d.setPaint(vPaint);
        g2d.fillRect(inset, inset, vButtonWidth, vButtonHeight);

        // paint glass effect on top
        int vHighlightInset = 0;
        // vHighlightInset is 0, so the highlight covers the same rectangle as the base layer.
        int vButtonHighlightHeight = vButtonHeight - (2 * vHighlightInset);
        int vButtonHighlightWidth = vButtonWidth - (2 * vHighlightInset);
        vGradientStartColor = Color.WHITE;
        vGradientEndColor = baseGradientColor;
        // Glass layer: white fading to the brighter base color over the top half, drawn at 50%
        // opacity and clipped to the top 40%; for a 40 px tall area with inset 0, the gradient
        // ends at y = 20 and the clip is 16 px tall.
        vPaint = new GradientPaint(0f, inset + vHighlightInset,
                vGradientStartColor, 0, inset + vHighlightInset
                        + (vButtonHighlightHeight / 2),
                baseGradientColor.brighter(), false);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                0.5f));
        g2d.setPaint(vPaint);
        g2d.setClip(new Rectangle(inset + vHighlightInset,
                inset + vHighlightInset, vButtonHighlightWidth,
                (vButtonHighlightHeight * 4) / 10));
        g2d.fillRect(inset + vHighlightInset, inset + vHighlightInset,
                vButtonHighlightWidth, vButtonHighlightHeight);

    }

    /**
     * Paint, blur and create an image of a background
     *
     * @param baseColor
     *            base color of gradient
     * @param component
     *            component that should get a background
     * @param baseAlpha
     *            alpha of the intense color
     * @return the image, never <code>null</code>.
     */
    static BufferedImage createBackgroundImage(Color baseColor,
            JComponent component, float baseAlpha) {
        int vWidth = component.getWidth();
        int vHeight = component.getHeight();

        // Image creation rejects zero sizes, so a component that has not been laid out yet gets a
        // 1 by 1 image.
        vWidth = vWidth == 0 ? 1 : vWidth;
        vHeight = vHeight == 0 ? 1 : vHeight;
        BufferedImage vBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration()
                .createCompatibleImage(vWidth, vHeight);
        Graphics2D image = vBuffer.createGraphics();
        // The component's position within its bounds has no effect, since paintBackground uses
        // only their width and height.
        paintBackground(baseColor, component.getBounds(), image, baseAlpha, 0);

        // creating blur

        ConvolveOp vBlurOp = new ConvolveOp(
                new Kernel(3, 3, BLUR),
                ConvolveOp.EDGE_NO_OP,
                image.getRenderingHints());

        // The 3 by 3 kernel weights the centre pixel 0.3 and each of its eight neighbours 0.1, a
        // total of 1.1; EDGE_NO_OP copies the one-pixel border unblurred, and a null destination
        // makes filter allocate the returned image.
        BufferedImage vBlurredBase = vBlurOp.filter(vBuffer, null);
        // The graphics is disposed only after filtering, once nothing more is drawn into vBuffer.
        image.dispose();
        return vBlurredBase;
    }

}
