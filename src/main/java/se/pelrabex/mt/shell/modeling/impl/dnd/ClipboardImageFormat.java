package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.language.Babel;

/**
 * How the copied part of a model is offered to other programs on the clipboard. The symbols and
 * relations themselves are always put there too, for pasting inside the program.
 */
public enum ClipboardImageFormat {
    /** A picture on a white background. */
    BITMAP,
    /** A picture with a transparent background. */
    TRANSPARENT_BITMAP,
    /** The titles of the copied symbols as plain text, one a line. */
    TEXT;

    /** Returns the name shown to the user. */
    public String getTitle() {
        return Babel.getInstance().getLanguageBundle().getString("ClipboardImageFormat." + name());
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
