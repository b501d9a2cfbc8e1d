/*
 * Supplies the shared base of the canvas decorators. It holds the look-and-feel list, the
 * modeling-rule list and the icon factory handed in by setters, and builds the settings icon from
 * the URL given at construction. It answers every mouse, key, hover and cursor call with a no-op,
 * false or null, so a subclass overrides only the calls it reacts to. A decorator built on it
 * intercepts input unless it overrides isIntercepting.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The common part of the canvas decorators: the plug-in lists and the mouse and key calls a decorator does
 * not need to answer.
 */
abstract class AbstractViewDecorator implements ViewDecorator {

    /**
     * Starts empty and is never null, because the setter maps null to an empty list, so subclasses
     * can iterate without a check.
     */
    protected List<ModelingLookAndFeel> lookAndFeels = List.of();
    protected List<ModelingRules> modelingRules = List.of();
    protected DrawableIconFactory iconFactory;

    private final String iconURL;

    AbstractViewDecorator(String iconURL) {
        this.iconURL = iconURL;
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
        this.lookAndFeels = lafs == null ? List.of() : lafs;
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        this.modelingRules = modelingRules == null ? List.of() : modelingRules;
    }

    @Override
    public Icon getIcon() {
        // Builds a new icon on every call from the URL given to the constructor.
        return new HiDpiIcon(URLS.createURL(iconURL));
    }

    @Override
    public boolean isIntercepting() {
        return true;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return false;
    }

    @Override
    public void stopHover() {
    }

    @Override
    public void mouseMoved(Point p) {
    }

    @Override
    public boolean mousePressed(Point p) {
        // Delegates with a null event, so a subclass that overrides only the two-argument form
        // handles both calls, and its override must accept a null event.
        return mousePressed(p, null);
    }

    @Override
    public boolean mousePressed(Point p, MouseEvent e) {
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public Cursor getCursor(Point p) {
        // Null means this decorator has no cursor to set at the point.
        return null;
    }
}
