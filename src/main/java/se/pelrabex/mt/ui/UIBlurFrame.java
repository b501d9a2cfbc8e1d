package se.pelrabex.mt.ui;

import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Base frame of the application windows. While a modal dialog of this frame is open, the frame's
 * content is shown blurred behind it.
 */
public class UIBlurFrame extends JFrame {

    private static final int BLUR_SIZE = 5;

    private final BlurLayer blurLayer = new BlurLayer();

    public UIBlurFrame() {
        getLayeredPane().add(blurLayer, JLayeredPane.DRAG_LAYER);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                Window opposite = e.getOppositeWindow();
                if (opposite instanceof Dialog dialog && dialog.isModal() && dialog.isShowing() && isOwnedByThis(dialog)) {
                    blurLayer.showBlurred(getRootPane());
                    // The frame is not always activated again when the dialog closes (no window
                    // manager, or focus passing to another window), so the dialog's closing clears it.
                    // A hierarchy event is dispatched at once, where a queued event may be dropped
                    // when the dialog is disposed right after hiding.
                    dialog.addHierarchyListener(new HierarchyListener() {
                        @Override
                        public void hierarchyChanged(HierarchyEvent he) {
                            if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !dialog.isShowing()) {
                                dialog.removeHierarchyListener(this);
                                blurLayer.clear();
                            }
                        }
                    });
                }
            }

            @Override
            public void windowActivated(WindowEvent e) {
                blurLayer.clear();
            }
        });
    }

    private boolean isOwnedByThis(Window w) {
        for (Window owner = w.getOwner(); owner != null; owner = owner.getOwner()) {
            if (owner == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the look and feel of everything in the frame.
     */
    public void updateUI() {
        SwingUtilities.updateComponentTreeUI(this);
    }

    private static class BlurLayer extends JComponent {

        private BufferedImage image;

        BlurLayer() {
            setVisible(false);
        }

        void showBlurred(JRootPane rootPane) {
            if (rootPane.getWidth() <= 0 || rootPane.getHeight() <= 0) {
                return;
            }
            BufferedImage snapshot = new BufferedImage(rootPane.getWidth(), rootPane.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = snapshot.createGraphics();
            rootPane.paint(g);
            g.dispose();
            float[] weights = new float[BLUR_SIZE * BLUR_SIZE];
            Arrays.fill(weights, 1f / weights.length);
            image = new ConvolveOp(new Kernel(BLUR_SIZE, BLUR_SIZE, weights), ConvolveOp.EDGE_NO_OP, null)
                    .filter(snapshot, null);
            setBounds(0, 0, rootPane.getWidth(), rootPane.getHeight());
            setVisible(true);
        }

        void clear() {
            image = null;
            setVisible(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }
    }
}
