package se.pelrabex.extensions.store;

import java.awt.Rectangle;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge of a loaded model: its ends, path, label and look.
 */
public interface MTCompleteEdge extends MTEdge {

    /** Returns the vertex the edge starts at. */
    MTCompleteVertex getFrom();

    /** Returns the vertex the edge ends at. */
    MTCompleteVertex getTo();

    /** Returns the model the edge is in. */
    MTCompleteModel getModel();

    /** Returns the edge's type. */
    EdgeType getType();

    /** Returns the ID of the edge's type. */
    String getTypeID();

    /** Returns the edge's label in the current language, or an empty string. */
    String getTitle();

    /** Returns the edge's label in the given language, or an empty string. */
    String getTitle(MTLanguage language);

    /** Returns true when the edge's label in the current language is marked as translated from the default language. */
    boolean isTranslated();

    /** Returns the path the edge is drawn along. */
    MTEdgePath getPath();

    /** Returns the bounds of the edge's label. */
    Rectangle getLabelBounds();

    /** Returns the router that lays out the edge's path. */
    EdgeRouter getEdgeRouter();

    /** Returns true when the edge is drawn without arrow heads. */
    boolean isHideArrows();

    /** Returns true when the edge's label follows the line. */
    boolean isLabelAlongLine();

    /** Writes the changes of the edge to the repository. */
    void save();

    /** Sets the edge's label in the language. */
    void setTitle(MTLanguage language, String title);

    /** Changes the edge's type. */
    void setType(EdgeType type);

    /** Sets the router that lays out the edge's path. */
    void setEdgeRouter(EdgeRouter router);

    /** Sets where the label is drawn. */
    void setLabelBounds(Rectangle bounds);

    /** Hides or shows the arrow heads. */
    void setHideArrows(boolean hideArrows);

    /** Draws the label along the line, or level. */
    void setLabelAlongLine(boolean labelAlongLine);

    /** Turns the edge around: its source becomes its target. */
    void reverse();

    /** Returns a property a provider keeps on the edge, or null. */
    String getProperty(String provider, String key);

    /** Sets a property a provider keeps on the edge; null removes it. */
    void setProperty(String provider, String key, String value);
}
