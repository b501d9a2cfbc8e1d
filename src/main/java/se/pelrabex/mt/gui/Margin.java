package se.pelrabex.mt.gui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.pelrabex.mt.measurement.PaperLayout;

/**
 * The page margins shown on the modeling canvas, one for the application: the paper layout
 * they come from and whether they are shown. Listeners hear "paperLayout" and "enabled".
 */
public class Margin {

    private static final Margin INSTANCE = new Margin();

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private PaperLayout currentPaperLayout;
    private boolean enabled;

    public static Margin instance() {
        return INSTANCE;
    }

    public PaperLayout getCurrentPaperLayout() {
        return currentPaperLayout;
    }

    /** Shows the margins of a paper layout; none (null) hides them. */
    public void setMargin(PaperLayout paperLayout) {
        PaperLayout old = currentPaperLayout;
        currentPaperLayout = paperLayout;
        pcs.firePropertyChange("paperLayout", old, paperLayout);
        setEnabled(paperLayout != null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        pcs.firePropertyChange("enabled", old, enabled);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
