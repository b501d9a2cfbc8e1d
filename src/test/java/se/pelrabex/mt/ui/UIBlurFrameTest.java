package se.pelrabex.mt.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The frame is blurred while its modal dialog is open, and clear again once the dialog is closed, even
 * when the frame is not activated again (no window manager, or the focus goes elsewhere).
 */
class UIBlurFrameTest {

    /**
     * The frame counts as blurred while any component in its drag layer is visible.
     */
    private static boolean blurred(UIBlurFrame frame) {
        for (Component c : frame.getLayeredPane().getComponentsInLayer(JLayeredPane.DRAG_LAYER)) {
            if (c.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void closingTheModalDialogClearsTheBlur() throws Exception {
        AtomicBoolean whileOpen = new AtomicBoolean();
        // Both flags start at the value that fails their assertion, so the test also fails if
        // windowOpened never runs.
        AtomicBoolean afterClose = new AtomicBoolean(true);
        // On the event thread, the modal setVisible(true) blocks in a nested event loop until
        // windowOpened closes the dialog.
        SwingUtilities.invokeAndWait(() -> {
            UIBlurFrame frame = new UIBlurFrame();
            frame.setSize(300, 200);
            frame.setVisible(true);
            JDialog dialog = new JDialog(frame, true);
            dialog.setSize(100, 80);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // What the frame hears when its dialog takes the focus
                    WindowEvent deactivated = new WindowEvent(frame, WindowEvent.WINDOW_DEACTIVATED, dialog);
                    // Deactivation is sent by hand, so the test does not depend on a window
                    // manager moving the focus.
                    for (WindowListener l : frame.getWindowListeners()) {
                        l.windowDeactivated(deactivated);
                    }
                    whileOpen.set(blurred(frame));
                    dialog.setVisible(false);
                    dialog.dispose();
                    afterClose.set(blurred(frame));
                }
            });
            dialog.setVisible(true);
            // This is reached only after the modal dialog has been closed.
            frame.dispose();
        });
        assertTrue(whileOpen.get());
        assertFalse(afterClose.get());
    }
}
