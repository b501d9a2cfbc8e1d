package se.pelrabex.extensions.store;

/**
 * The light form of a color scheme (color profile) on the repository server.
 */
public interface MTColorSchemeHeader {

    /** Returns the color scheme's ID. */
    long getID();

    /** Returns the color scheme's title. */
    String getTitle();

    /** Loads the color scheme with its colors. */
    MTColorScheme expand();

    /** Removes the color scheme from the server. */
    void remove();
}
