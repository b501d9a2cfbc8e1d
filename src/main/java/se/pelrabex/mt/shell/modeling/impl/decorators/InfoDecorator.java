/*
 * Shows a pale box just below the vertex under the mouse with its type name and title, as long as
 * the showObjectDescriptions application property is true or unset. The vertex is tracked on every
 * mouse move without the holder and frozen filters of the hover base, so those vertices get a box
 * too. It never intercepts input.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProperties;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.UUID;

import javax.swing.UIManager;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;

/**
 * Shows the type and title of the symbol under the mouse below it, while "showObjectDescriptions" is on.
 */
public class InfoDecorator extends AbstractViewDecorator {

    private final DefaultModelingController controller;
    private MTCompleteVertex hovered;

    /**
     * @param controller the controller of the canvas
     */
    public InfoDecorator(DefaultModelingController controller) {
        super("icon:t24/information.png");
        this.controller = controller;
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("f5a6b7c8-d9e0-4f1a-8b2c-3d4e5f6a7b06");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("InfoDecorator.name");
    }

    @Override
    public boolean isActive() {
        // The property is read on each call, so changing it takes effect without rebuilding the
        // decorator.
        return hovered != null && ApplicationProperties.getBoolean("showObjectDescriptions", true);
    }

    @Override
    public boolean isIntercepting() {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        // Null when nothing is under the point, which hides the box.
        hovered = controller.getModel().getVertex(p, false, List.of());
    }

    @Override
    public void stopHover() {
        hovered = null;
    }

    @Override
    public void paint(Graphics2D g) {
        // Copied to a local so one paint uses the same vertex throughout.
        MTCompleteVertex v = hovered;
        if (v == null) {
            return;
        }
        String text = v.getType().getName() + ": " + v.getTitle();
        g.setFont(UIManager.getFont("Label.font"));
        FontMetrics fm = g.getFontMetrics();
        Rectangle b = v.getBounds();
        // The box starts 4 pixels under the vertex and pads the text by 4 horizontally and 2
        // vertically; for example, text 60 wide and 15 high gives a 68 by 19 box.
        Rectangle box = new Rectangle(b.x, b.y + b.height + 4, fm.stringWidth(text) + 8, fm.getHeight() + 4);
        g.setColor(new Color(0xff, 0xff, 0xe1));
        g.fill(box);
        g.setColor(Color.GRAY);
        g.draw(box);
        g.setColor(Color.BLACK);
        g.drawString(text, box.x + 4, box.y + 2 + fm.getAscent());
    }
}
