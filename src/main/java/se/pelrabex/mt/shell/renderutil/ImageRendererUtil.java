package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Renders a whole model to an image (for exports, the clipboard and publishing), cropped to its content with
 * a small margin, in the repository's colour scheme and one language.
 */
public class ImageRendererUtil {

    private static final int MARGIN = 10;

    private final MTRepository repository;
    private MTLanguage language;
    private ModelRenderer<Graphics2D> renderer;

    /**
     * @param service the renderer service, or null while none is available
     * @param repository the repository of the models, for its colour scheme; may be null
     * @param language the language of the texts
     */
    @SuppressWarnings("unchecked")
    public ImageRendererUtil(RendererService service, MTRepository repository, MTLanguage language) {
        this.repository = repository;
        this.language = language;
        if (service != null) {
            RendererFlavor<Graphics2D> flavor = service.getFlavor("application/x-java-graphics", Graphics2D.class);
            if (flavor != null) {
                this.renderer = service.createModelRenderer(flavor);
            }
        }
    }

    /** Sets the language of the texts. */
    public void setLanguage(MTLanguage language) {
        this.language = language;
    }

    /** Sets the renderer; one that does not paint on a Graphics2D is used as if it did. */
    @SuppressWarnings("unchecked")
    public void setRenderer(ModelRenderer<?> renderer) {
        this.renderer = (ModelRenderer<Graphics2D>) renderer;
    }

    /**
     * Renders an area of the model.
     *
     * @param model the model
     * @param area the area in model coordinates
     * @param scale how many image pixels a model unit takes
     * @param transparent true for a transparent background instead of white
     * @return the image
     */
    public BufferedImage renderToImage(MTCompleteModel model, Rectangle area, int scale, boolean transparent) {
        int width = Math.max(1, area.width * scale);
        int height = Math.max(1, area.height * scale);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (!transparent) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        g.scale(scale, scale);
        g.translate(-area.x, -area.y);
        if (renderer != null) {
            renderer.setModel(model);
            renderer.setLayers(model.getLayers());
            renderer.setLanguages(language == null ? List.of() : List.of(language));
            if (repository != null) {
                renderer.setColorScheme(repository.getCurrentColorScheme());
            }
            renderer.setDecorators(List.of());
            renderer.render(g);
        }
        g.dispose();
        return image;
    }

    /** Renders the model to a PNG file and returns the size of the image. */
    public Dimension renderToFile(MTCompleteModel model, File file) throws IOException {
        BufferedImage image = renderToImage(model, contentBounds(model), 1, false);
        ImageIO.write(image, "png", file);
        return new Dimension(image.getWidth(), image.getHeight());
    }

    private static Rectangle contentBounds(MTCompleteModel model) {
        Rectangle area = null;
        for (MTCompleteVertex v : model.getVertices()) {
            area = area == null ? new Rectangle(v.getBounds()) : area.union(v.getBounds());
            if (v.getLabelBounds() != null) {
                area.add(v.getLabelBounds());
            }
        }
        if (area == null) {
            return new Rectangle(0, 0, 2 * MARGIN, 2 * MARGIN);
        }
        area.grow(MARGIN, MARGIN);
        return area;
    }
}
