/*
 * Puts an orange T badge in the top right corner of each visible vertex whose translated flag for
 * the model's current language is not true. It is active only when a language is set and that
 * language is not the default. The flag is a per-language property of the look provider, so a
 * missing value counts as untranslated. It never intercepts input.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.UUID;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Marks the symbols whose labels are not yet translated into the current content language, when that is
 * not the default language.
 */
public class TranslationDecorator extends AbstractViewDecorator {

    private final DefaultModelingController controller;

    /**
     * @param controller the controller of the canvas
     */
    public TranslationDecorator(DefaultModelingController controller) {
        super("icon:t24/earth.png");
        this.controller = controller;
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("c4e5f6a7-2b3c-4d5e-8f90-1a2b3c4d5e04");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("TranslationDecorator.name");
    }

    @Override
    public boolean isActive() {
        MTLanguage lang = controller.getModel().getLanguage();
        // A null language or the default language keeps the decorator inactive.
        return lang != null && !lang.isDefaultLanguage();
    }

    @Override
    public boolean isIntercepting() {
        return false;
    }

    @Override
    public void paint(Graphics2D g) {
        MTLanguage lang = controller.getModel().getLanguage();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
        for (MTCompleteVertex v : controller.getModel().getVisibleVertices()) {
            // The key is the prefix joined with the language ID; Boolean.parseBoolean returns true
            // only for "true" ignoring case, so null or any other text counts as untranslated.
            String translated = v.getProperty(DefaultModelingModel.LOOK_PROVIDER, "translated." + lang.getID());
            if (!Boolean.parseBoolean(translated)) {
                Rectangle b = v.getBounds();
                g.setColor(new Color(0xf0, 0x90, 0x20));
                // A 10-pixel badge flush with the top right corner, with the T 2 pixels in from
                // its left edge and its baseline 9 pixels down.
                g.fillRect(b.x + b.width - 10, b.y, 10, 10);
                g.setColor(Color.WHITE);
                g.drawString("T", b.x + b.width - 8, b.y + 9);
            }
        }
    }
}
