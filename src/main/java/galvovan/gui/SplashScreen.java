/*
 * Shows a small undecorated start window, centred on the screen. It holds a logo image from the
 * classpath, or, when the image is missing, the product name from a system property in large bold
 * text, with a percentage line below. Each method only queues its work on the Swing event thread,
 * so callers on any thread may use it, and the queued work runs in call order.
 */
package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The splash window: a plain undecorated window with the logo (or the product
 * name when there is no logo) and the progress of the start.
 */
public class SplashScreen implements Splash {

    private static final String LOGO = "/images/logo_5.png";

    private JWindow window;
    private JLabel progressLabel;

    @Override
    public void show() {
        SwingUtilities.invokeLater(() -> {
            // A second show while the window exists does nothing. Once hide has cleared the field,
            // show builds a new window.
            if (window != null) {
                return;
            }
            window = new JWindow();
            JPanel content = new JPanel(new BorderLayout());
            content.setBackground(Color.WHITE);
            content.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(16, 16, 8, 16)));

            URL logo = SplashScreen.class.getResource(LOGO);
            JLabel logoLabel = logo != null
                    ? new JLabel(new ImageIcon(logo))
                    : new JLabel(System.getProperty("2c8.productName", ""), SwingConstants.CENTER);
            if (logo == null) {
                logoLabel.setFont(logoLabel.getFont().deriveFont(Font.BOLD, 24f));
                logoLabel.setPreferredSize(new Dimension(360, 140));
            }
            content.add(logoLabel, BorderLayout.CENTER);

            // The single space gives the label a text height, so pack leaves room for the
            // percentage before the first progress call.
            progressLabel = new JLabel(" ", SwingConstants.CENTER);
            content.add(progressLabel, BorderLayout.SOUTH);

            window.setContentPane(content);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    @Override
    public void hide() {
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.setVisible(false);
                window.dispose();
                window = null;
            }
        });
    }

    @Override
    public void progress(int percent) {
        SwingUtilities.invokeLater(() -> {
            // Calls made before show has run find no label and are dropped. Negative values are
            // ignored, and values above 100 show as 100, so 130 gives "100 %".
            if (progressLabel != null && percent >= 0) {
                progressLabel.setText(Math.min(percent, 100) + " %");
            }
        });
    }
}
