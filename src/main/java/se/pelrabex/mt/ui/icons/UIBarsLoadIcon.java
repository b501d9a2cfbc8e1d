package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A "loading" icon of vertical bars that grow and shrink in turn while it runs. Each tick repaints
 * the components it was started on (and those showing it through a {@link UIAnimatedIcon}).
 */
public class UIBarsLoadIcon implements Icon {

    private static final int FRAME_MILLIS = 60;
    private static final int FRAMES_PER_BAR = 6;

    private final Dimension size;
    private final int bars;
    private final Set<Component> targets = Collections.newSetFromMap(new WeakHashMap<>());
    private final Timer timer;
    private Timer stopTimer;
    private int frame;

    /**
     * @param size the icon size
     * @param bars the number of bars
     */
    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = new Dimension(size);
        this.bars = Math.max(1, bars);
        this.timer = new Timer(FRAME_MILLIS, e -> {
            frame = (frame + 1) % (this.bars * FRAMES_PER_BAR);
            repaintTargets();
        });
    }

    /**
     * Starts the animation, repainting the given components on each tick.
     */
    public void start(Component... repaintTargets) {
        for (Component c : repaintTargets) {
            targets.add(c);
        }
        if (stopTimer != null) {
            stopTimer.stop();
            stopTimer = null;
        }
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Stops the animation at once.
     */
    public void stop() {
        if (stopTimer != null) {
            stopTimer.stop();
            stopTimer = null;
        }
        timer.stop();
        repaintTargets();
        targets.clear();
    }

    /**
     * Stops the animation after a delay, then tells the listener. Keeps a short task from flickering.
     */
    public void stop(int delayMillis, ActionListener whenStopped) {
        if (stopTimer != null) {
            stopTimer.stop();
        }
        stopTimer = new Timer(delayMillis, e -> {
            stop();
            if (whenStopped != null) {
                whenStopped.actionPerformed(e);
            }
        });
        stopTimer.setRepeats(false);
        stopTimer.start();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    void addRepaintTarget(Component c) {
        if (c != null) {
            targets.add(c);
        }
    }

    private void repaintTargets() {
        for (Component c : targets.toArray(new Component[0])) {
            c.repaint();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float slot = size.width / (float) bars;
        float barWidth = slot * 0.6f;
        for (int i = 0; i < bars; i++) {
            // Each bar peaks in its own part of the cycle.
            int phase = Math.floorMod(frame - i * FRAMES_PER_BAR, bars * FRAMES_PER_BAR);
            float level = phase < FRAMES_PER_BAR
                    ? 1f - Math.abs(phase - FRAMES_PER_BAR / 2f) / (FRAMES_PER_BAR / 2f) : 0f;
            float h = size.height * (0.4f + 0.6f * (timer.isRunning() ? level : 0f));
            g2.setColor(level > 0 ? UIColorScheme.PELRABEX_MAIN_COLOR : UIColorScheme.MAIN_COLOR_MEDIUM);
            int bx = x + Math.round(i * slot + (slot - barWidth) / 2);
            int by = y + Math.round((size.height - h) / 2);
            g2.fillRoundRect(bx, by, Math.max(1, Math.round(barWidth)), Math.round(h), 2, 2);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
