package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI of the application windows, with a layer that captures the mouse over a part of
 * the window (such as a hand-made splitter) and paints over it.
 */
public class PelrabexRootPaneUI extends BasicRootPaneUI {

    /**
     * Receives the mouse events over a {@link MouseCapturePanel}. Each method returns whether the
     * panel should be repainted.
     */
    public interface CaptureHandler {

        /** Whether the capture takes the mouse at this point (panel coordinates). */
        boolean isActive(int x, int y);

        boolean mousePressed(MouseEvent e);

        boolean mouseReleased(MouseEvent e);

        boolean mouseMoved(MouseEvent e);

        boolean mouseDragged(MouseEvent e);

        boolean mouseExited(MouseEvent e);
    }

    /**
     * A see-through panel that covers the layered pane of a window and takes the mouse only inside
     * a capture area, which a function computes from the panel bounds.
     */
    public static class MouseCapturePanel extends JComponent {

        private final BiConsumer<Area, Graphics2D> painter;
        private final Function<Rectangle, Rectangle> captureArea;
        private final CaptureHandler handler;

        public MouseCapturePanel(RootPaneContainer owner, BiConsumer<Area, Graphics2D> painter,
                Function<Rectangle, Rectangle> captureArea, CaptureHandler handler) {
            this.painter = painter;
            this.captureArea = captureArea;
            this.handler = handler;
            setOpaque(false);

            JLayeredPane layeredPane = owner.getLayeredPane();
            layeredPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
                }
            });
            setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    update(handler.mousePressed(e));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    update(handler.mouseReleased(e));
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    update(handler.mouseMoved(e));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    update(handler.mouseDragged(e));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    update(handler.mouseExited(e));
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private void update(boolean repaint) {
            if (repaint) {
                repaint();
            }
        }

        private Rectangle getCaptureArea() {
            return captureArea.apply(new Rectangle(0, 0, getWidth(), getHeight()));
        }

        @Override
        public boolean contains(int x, int y) {
            Rectangle area = getCaptureArea();
            return area != null && area.contains(x, y) && handler.isActive(x, y);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle area = getCaptureArea();
            if (area != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                painter.accept(new Area(area), g2);
                g2.dispose();
            }
        }
    }
}
