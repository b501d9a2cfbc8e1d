package galvovan.gui;

/**
 * The window shown while the program starts.
 */
public interface Splash {

    /** Shows the splash window. */
    void show();

    /** Hides the splash window and releases it. */
    void hide();

    /**
     * Shows how far the start has come.
     *
     * @param percent the progress in percent
     */
    void progress(int percent);
}
