package galvovan.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * The splash window of Windows and Linux. It plays no video: it is the plain
 * {@link SplashScreen}. Like the video it stood for, it starts the JavaFX
 * runtime, which the program's web views and its first
 * {@code Platform.runLater} need.
 */
public class VideoSplashScreen extends SplashScreen {

    private static final Logger LOG = Logger.getLogger(VideoSplashScreen.class.getName());

    @Override
    public void show() {
        super.show();
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException ex) {
            LOG.info("Toolkit was already started: " + ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "Could not start JavaFX", ex);
        }
    }
}
