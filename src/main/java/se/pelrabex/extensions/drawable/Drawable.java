package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * How a symbol, edge or decoration is drawn: a number of shapes, each filled,
 * stroked and possibly holding a text, laid out in given bounds.
 */
public interface Drawable {

    /** What a paint is asked for. */
    enum PaintMode {
        FILL,
        STROKE,
        TEXT
    }

    /** The direction text is written in. */
    enum TextDirection {
        HORIZONTAL,
        VERTICAL_UP
    }

    /** The horizontal alignment of text in its shape. */
    enum TextHorizontalAlign {
        CENTER
    }

    /** The vertical alignment of text in its shape. */
    enum TextVerticalAlign {
        MIDDLE
    }

    /** Returns the identifier of this drawable. */
    String getId();

    /** Tells whether the paint of the given mode of shape {@code index} may be changed by a colour scheme. */
    boolean isPaintTransformable(PaintMode paintMode, int index);

    /** Returns the paint of the given mode for shape {@code index} in the bounds, or null for none. */
    Paint getPaint(PaintMode paintMode, int index, Rectangle bounds);

    /** Returns how many shapes the drawable has in the given bounds. */
    int getShapeCount(Rectangle bounds);

    /** Returns the outline of the drawable in the bounds, where edges attach. */
    Shape getOutline(Rectangle bounds);

    /** Returns shape {@code index} laid out in the bounds. */
    Shape getShape(int index, Rectangle bounds);

    /** Tells whether shape {@code index} is a border, stroked but not filled. */
    boolean isBorder(int index);

    /** Returns the stroke of shape {@code index}, or null for none. */
    Stroke getStroke(int index);

    /** Tells whether shape {@code index} is filled with an image. */
    boolean isFillImage(int index);

    /** Returns the image filling shape {@code index} in the language, or null for none. */
    BufferedImage getFillImage(int index, MTLanguage lang);

    /** Tells whether shape {@code index} holds a text. */
    boolean hasText(int index);

    /** Returns the text of shape {@code index} in the language. */
    String getText(int index, MTLanguage lang);

    /** Returns the font of the text of shape {@code index}. */
    Font getTextFont(int index);

    /** Returns the direction of the text of shape {@code index}. */
    TextDirection getTextDirection(int index);

    /** Returns the horizontal alignment of the text of shape {@code index}. */
    TextHorizontalAlign getTextHorizontalAlign(int index);

    /** Returns the vertical alignment of the text of shape {@code index}. */
    TextVerticalAlign getTextVerticalAlign(int index);

    /** Tells whether the drawable casts a shadow. */
    boolean hasShadow();

    /** Tells whether the text of shape {@code index} may be hyphenated; not by default. */
    default boolean useHyphenation(int index) {
        return false;
    }
}
