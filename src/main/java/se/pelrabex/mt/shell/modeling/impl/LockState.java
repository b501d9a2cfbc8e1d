package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;

/**
 * The edit lock of a model on a repository server: the user takes it for a while so nobody else can change
 * the model, and gives it back by hand or when the time is up.
 */
public class LockState {

    private static final Logger LOG = Logger.getLogger(LockState.class.getName());

    /** How long a lock is taken for. */
    public enum LockDuration {
        MINUTES_15(15),
        HOUR_1(60),
        HOURS_4(240),
        HOURS_8(480);

        private final int minutes;

        LockDuration(int minutes) {
            this.minutes = minutes;
        }

        /** Returns the length of the lock in milliseconds. */
        public long getMillis() {
            return minutes * 60_000L;
        }

        /** Returns the text shown for the duration. */
        public String getTitle() {
            ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
            return minutes < 60
                    ? MessageFormat.format(bundle.getString("LockPopup.duration.minutes"), minutes)
                    : MessageFormat.format(bundle.getString("LockPopup.duration.hours"), minutes / 60);
        }
    }

    private final MTModelHeader model;
    private long lockedUntil;
    private Timer expiry;

    /**
     * @param model the model whose lock this is
     */
    public LockState(MTModelHeader model) {
        this.model = model;
    }

    /** Returns true while the current user holds the lock. */
    public synchronized boolean isLocked() {
        return lockedUntil > System.currentTimeMillis();
    }

    /** Takes the lock of the model for the duration. */
    public synchronized void aquireLock(LockDuration duration) {
        try {
            model.lock();
            lockedUntil = System.currentTimeMillis() + duration.getMillis();
            if (expiry != null) {
                expiry.stop();
            }
            expiry = new Timer((int) duration.getMillis(), e -> releaseLock());
            expiry.setRepeats(false);
            expiry.start();
        } catch (MTRemoteChangeException ex) {
            LOG.log(Level.WARNING, "Could not lock the model", ex);
        }
    }

    /** Gives the lock back, when held. */
    public synchronized void releaseLock() {
        if (expiry != null) {
            expiry.stop();
            expiry = null;
        }
        if (lockedUntil != 0) {
            lockedUntil = 0;
            model.releaseLock();
        }
    }

    /** Returns the milliseconds left of the lock, 0 when not held. */
    public synchronized long getRemainingTime() {
        return Math.max(0, lockedUntil - System.currentTimeMillis());
    }
}
