package se.pelrabex.mt.tutorial;

import galvovan.ApplicationProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.Version;

/**
 * Remembers, in the application properties, which tutorials (hints about
 * new features) the user has seen. A tutorial is shown again when its
 * version is newer than the one the user saw.
 */
public class Tutorials {

    private static final String PREFIX = "tutorial.";

    /**
     * @param tutorial the tutorial
     * @return true if the user has not yet seen this version of the tutorial
     */
    public boolean shouldShow(Tutorial tutorial) {
        String shown = ApplicationProperties.getProperty(PREFIX + tutorial.name());
        if (shown == null) {
            return true;
        }
        try {
            return Version.valueOf(shown).compareTo(tutorial.getTutorialVersion()) < 0;
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Tutorials.class.getName()).log(Level.WARNING, "Bad tutorial version " + shown, ex);
            return true;
        }
    }

    /**
     * Records whether the user has seen the current version of a tutorial.
     *
     * @param tutorial the tutorial
     * @param shown    true when it has been shown, false to show it again
     */
    public void setBeenShown(Tutorial tutorial, boolean shown) {
        ApplicationProperties.setProperty(PREFIX + tutorial.name(),
                shown ? tutorial.getTutorialVersion().toString() : null);
        ApplicationProperties.storeProperties();
    }
}
