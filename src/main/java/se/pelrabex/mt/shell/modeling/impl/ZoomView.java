/*
 * Zooms the canvas from a popup with a slider from 10 to 1600 percent, a label showing the current
 * percentage, and one button for each fixed level. The slider drives the label continuously and
 * the controller only when a drag settles. The buttons zoom directly and move the slider to match.
 * Confirm, cancel and hide do nothing, because zooming is applied at once.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The zoom popup of the toolbar: a slider and buttons for the common zoom levels.
 */
public class ZoomView extends se.pelrabex.mt.ui.dialog.UIPopup {

    private static final long serialVersionUID = 1L;
    private static final int[] LEVELS = {25, 50, 75, 100, 150, 200, 400};

    /**
     * @param controller the controller of the canvas to zoom
     */
    public ZoomView(DefaultModelingController controller) {
        super(false, true);
        setLayout(new BorderLayout());
        // JSlider rejects a value outside its range, so the current zoom is clamped. For example,
        // 2000 becomes 1600 and 5 becomes 10. The label still shows the raw zoom.
        JSlider slider = new JSlider(10, 1600, Math.max(10, Math.min(1600, controller.getZoom())));
        JLabel current = new JLabel(controller.getZoom() + "%");
        slider.addChangeListener(e -> {
            current.setText(slider.getValue() + "%");
            // During a drag only the label follows the value. The canvas is zoomed once, when the
            // drag ends.
            if (!slider.getValueIsAdjusting()) {
                controller.zoomTo(slider.getValue(), false);
            }
        });
        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.setOpaque(false);
        top.add(slider, BorderLayout.CENTER);
        top.add(current, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        for (int level : LEVELS) {
            JButton b = new JButton(level + "%");
            b.addActionListener(e -> {
                controller.zoomTo(level, false);
                // setValue fires the change listener, which updates the label. Since this is not
                // an adjusting change, the listener also asks the controller for the same level
                // again.
                slider.setValue(level);
            });
            buttons.add(b);
        }
        add(buttons, BorderLayout.CENTER);
    }

    /**
     * There is nothing to commit on confirm, because every zoom was already applied.
     */
    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }
}
