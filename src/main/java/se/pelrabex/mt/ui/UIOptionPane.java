package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Option pane that also works without a display: there the message goes to the log.
 */
public class UIOptionPane extends JOptionPane {

    private static final Logger LOG = Logger.getLogger(UIOptionPane.class.getName());

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        if (GraphicsEnvironment.isHeadless()) {
            LOG.log(messageType == ERROR_MESSAGE ? Level.SEVERE : Level.INFO, "{0}: {1}", new Object[]{title, message});
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
