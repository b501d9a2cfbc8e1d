package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Something drawn over the modeling canvas that may react to the mouse and keys, such as the quick-draw
 * arrows around a hovered symbol. Points are in model coordinates; paint gets a model-scaled graphics.
 */
public interface ViewDecorator {

    /** Sets the modeling look and feels. */
    void setLookAndFeels(List<ModelingLookAndFeel> lafs);

    /** Sets the factory of symbol icons. */
    void setIconFactory(DrawableIconFactory iconFactory);

    /** Sets the modeling rules. */
    void setModelingRules(List<ModelingRules> modelingRules);

    /** Returns the identifier used to switch the decorator off. */
    UUID getUUID();

    /** Returns the name shown in the view settings. */
    String getName();

    /** Returns the icon shown in the view settings. */
    Icon getIcon();

    /** Returns true when the decorator has something to show now. */
    boolean isActive();

    /** Returns true when a mouse press it takes must not reach the canvas. */
    boolean isIntercepting();

    /** Returns true when the mouse hovers the decoration of the vertex. */
    boolean isHovering(MTCompleteVertex vertex);

    /** Paints the decoration. */
    void paint(Graphics2D g);

    /** Forgets the hovered object. */
    void stopHover();

    /** Called when the mouse moves. */
    void mouseMoved(Point p);

    /** Called when the mouse is pressed; returns true when the decorator took the press. */
    boolean mousePressed(Point p);

    /** Called when the mouse is pressed; returns true when the decorator took the press. */
    boolean mousePressed(Point p, MouseEvent e);

    /** Called when the mouse is released after a press the decorator took. */
    void mouseReleased(Point p);

    /** Called when a key is pressed; returns true when the decorator took it. */
    boolean keyPressed(KeyEvent e);

    /** Returns the cursor over the point, or null for the canvas's own. */
    Cursor getCursor(Point p);
}
