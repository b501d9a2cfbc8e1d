package se.pelrabex.mt.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A key listener that hands each key event to {@link #pressed}, {@link #released} or {@link #typed};
 * like {@link java.awt.event.KeyAdapter}, each does nothing until overridden.
 */
public abstract class UIKeyListener implements KeyListener {

    @Override
    public final void keyPressed(KeyEvent e) {
        pressed(e);
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        released(e);
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        typed(e);
    }

    public void pressed(KeyEvent e) {
    }

    public void released(KeyEvent e) {
    }

    public void typed(KeyEvent e) {
    }
}
