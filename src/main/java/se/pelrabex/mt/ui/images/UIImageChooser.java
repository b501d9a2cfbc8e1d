/*
 * A popup for choosing an image file or no image, with a live preview. Both buttons and the
 * constructor go through setImageURL, which stores the URL and shows a scaled copy in the preview
 * label. The file button opens a chooser limited to PNG, GIF and JPEG names. getImageURL gives the
 * stored choice to subclasses.
 */
package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A popup to pick an image (or none) for something of a repository, with a preview. Subclasses
 * read the choice with {@link #getImageURL()} in {@link #onConfirm()}.
 */
public abstract class UIImageChooser extends UIPopup {

    private static final Logger LOG = Logger.getLogger(UIImageChooser.class.getName());
    /**
     * The smallest preview box side; any smaller requested size is raised to this in both the box
     * size and the scaling limit.
     */
    private static final int DEFAULT_PREVIEW_SIZE = 64;

    /** What the image is for. */
    public enum ImageTag {
        SYMBOLS
    }

    /**
     * The requested display size, used only through max(size, DEFAULT_PREVIEW_SIZE).
     */
    private final int size;
    private final JLabel preview = new JLabel();
    /**
     * Null means no image is chosen.
     */
    private URL imageURL;

    /**
     * @param repository the repository the image is for
     * @param current the current image, or null
     * @param tags what the image is for
     */
    public UIImageChooser(MTRepository repository, URL current, ImageTag... tags) {
        this(repository, DEFAULT_PREVIEW_SIZE, current, tags);
    }

    /**
     * @param size the size the image is shown at
     */
    public UIImageChooser(MTRepository repository, int size, URL current, ImageTag... tags) {
        super(true, true);
        this.size = size;
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        preview.setHorizontalAlignment(SwingConstants.CENTER);
        // The box is the effective size plus 16 on each side, e.g. 32 gives 80x80 and 100 gives
        // 116x116, leaving room around the largest scaled image.
        preview.setPreferredSize(new Dimension(Math.max(size, DEFAULT_PREVIEW_SIZE) + 16, Math.max(size, DEFAULT_PREVIEW_SIZE) + 16));
        preview.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));

        JButton choose = new JButton(langBundle.getString("UIImageChooser.chooseFile"));
        choose.addActionListener(e -> chooseFile());
        JButton none = new JButton(langBundle.getString("UIImageChooser.noImage"));
        none.addActionListener(e -> setImageURL(null));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttons.setOpaque(false);
        buttons.add(choose);
        buttons.add(none);

        setLayout(new BorderLayout(0, 8));
        add(preview, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // The initial image is set before pack so the window is sized with the preview already
        // filled; a null current shows an empty preview.
        setImageURL(current);
        pack();
    }

    /**
     * The chosen image; empty when no image is chosen.
     */
    public Optional<URL> getImageURL() {
        return Optional.ofNullable(imageURL);
    }

    private void setImageURL(URL url) {
        imageURL = url;
        if (url == null) {
            preview.setIcon(null);
            return;
        }
        // A width or height that is not positive (e.g. after a failed load) skips scaling and
        // shows the image as loaded.
        Image image = new ImageIcon(url).getImage();
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w > 0 && h > 0) {
            // Scaling only shrinks: a 200x100 image with size 32 gets limit 64, scale 0.32, so
            // 64x32; a 40x20 image keeps scale 1.0. Math.max(1, ...) keeps very thin images at
            // least one pixel wide.
            double scale = Math.min(1.0, Math.max(size, DEFAULT_PREVIEW_SIZE) / (double) Math.max(w, h));
            image = image.getScaledInstance((int) Math.max(1, w * scale), (int) Math.max(1, h * scale), Image.SCALE_SMOOTH);
        }
        preview.setIcon(new ImageIcon(image));
    }

    private void chooseFile() {
        // Hideability is turned off while the file dialog is open and restored in finally, even
        // when the URL conversion fails.
        setHideable(false);
        try {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("PNG, GIF, JPEG", "png", "gif", "jpg", "jpeg"));
            // Cancelling leaves the current choice and preview unchanged.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                setImageURL(file.toURI().toURL());
            }
        } catch (MalformedURLException ex) {
            // A file that cannot become a URL is only logged; the previous choice stays.
            LOG.log(Level.WARNING, "Could not use the chosen file", ex);
        } finally {
            setHideable(true);
            // Brings the popup back in front once the file dialog has closed.
            toFront();
        }
    }
}
