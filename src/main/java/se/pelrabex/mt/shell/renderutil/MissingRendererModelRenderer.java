/*
 * Paints a fixed, localized notice in gray onto the Graphics2D target in place of a model. Every
 * setter here is empty, so the model, layers, languages, color scheme, decorators and attributes
 * it is given are dropped, and render draws the same text each time.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The model renderer used while no renderer service is available: it paints a notice instead of the model.
 */
public class MissingRendererModelRenderer implements ModelRenderer<Graphics2D> {

    private final ResourceBundle bundle;

    /**
     * @param bundle the texts
     */
    public MissingRendererModelRenderer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void setModel(MTCompleteModel model) {
    }

    @Override
    public void setLayers(Collection<MTCompleteLayer> layers) {
    }

    @Override
    public void setLanguages(Collection<MTLanguage> languages) {
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
    }

    @Override
    public void setAttribute(String name, Object value) {
    }

    @Override
    public void render(Graphics2D target) {
        target.setColor(Color.GRAY);
        // The text is looked up on every render under the key MissingRenderer.message, and
        // getString throws MissingResourceException if the bundle lacks it. The baseline sits at x
        // 20, y 30 in the target's current coordinates.
        target.drawString(bundle.getString("MissingRenderer.message"), 20, 30);
    }
}
