package se.pelrabex.mt.gui;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The modeling grid, one for the application: its size, whether it is on, and positions snapped
 * to it. The repository configuration sets its size and may force it on.
 * Listeners hear "size", "on" and "forced".
 */
public class Grid {

    private static final Grid INSTANCE = new Grid();

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private int size = 10;
    private boolean on;
    private boolean forced;

    public static Grid instance() {
        return INSTANCE;
    }

    /** The distance between grid lines, in model pixels. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        int old = this.size;
        this.size = Math.max(1, size);
        pcs.firePropertyChange("size", old, this.size);
    }

    /** Whether positions snap to the grid; always true while the grid is forced. */
    public boolean isOn() {
        return on || forced;
    }

    public void enable() {
        setOn(true);
    }

    /** Turns the grid off, unless it is forced. */
    public void disable() {
        setOn(false);
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        boolean wasOn = isOn();
        boolean old = this.forced;
        this.forced = forced;
        pcs.firePropertyChange("forced", old, forced);
        pcs.firePropertyChange("on", wasOn, isOn());
    }

    /** The x coordinate snapped to the nearest grid line while the grid is on. */
    public int getX(int x) {
        return snap(x);
    }

    /** The y coordinate snapped to the nearest grid line while the grid is on. */
    public int getY(int y) {
        return snap(y);
    }

    /** The rectangle moved so that its center lies on the nearest grid point. */
    public Rectangle lockCenterToGrid(Rectangle r) {
        int centerX = r.x + r.width / 2;
        int centerY = r.y + r.height / 2;
        return new Rectangle(r.x + snapAlways(centerX) - centerX, r.y + snapAlways(centerY) - centerY, r.width, r.height);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    private void setOn(boolean on) {
        boolean wasOn = isOn();
        this.on = on;
        pcs.firePropertyChange("on", wasOn, isOn());
    }

    private int snap(int value) {
        return isOn() ? snapAlways(value) : value;
    }

    private int snapAlways(int value) {
        return Math.round(value / (float) size) * size;
    }
}
