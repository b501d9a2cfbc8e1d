/*
 * Draws a vertex's symbol prefix as a small rounded label next to the vertex. Edges never get a
 * label. A vertex gets a PrefixDrawable only when its trimmed prefix is non-empty. PrefixDrawable
 * computes all its geometry once, in its constructor, from the vertex bounds, the model type and
 * the swimlane orientation. Its getters then serve two shapes by index: 0 is the rounded outline
 * and 1 is the text box that holds the prefix. Whether the decorator can be hidden depends on an
 * application profile flag.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PrefixDecorator implements ModelDecorator {

    @Override
    public UUID getUUID() {
        // Fixed identifier for this decorator, returned unchanged on every call.
        return UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("PrefixDecorator.name");
    }

    @Override
    public Icon getIcon() {
        // java.net.URL throws MalformedURLException when no handler is known for the "icon:"
        // scheme, and in that case the decorator has no icon.
        try {
            return new HiDpiIcon( new URL( "icon:t24/fingerprint.png" ) );
        } catch( MalformedURLException ex ) {
            return null;
        }
    }

    /**
     * Edges are never decorated.
     */
    public Drawable getDrawable( MTCompleteEdge edge ) {
        return null;
    }

    public Drawable getDrawable( MTCompleteVertex vertex ) {
        String id = vertex.getSymbol().getPrefix();
        // A null or whitespace-only prefix gets no drawable, so the constructor's trim() always
        // sees a non-null prefix.
        if( id != null && !id.trim().isEmpty() ) {
            return new PrefixDrawable( vertex );
        }
        return null;
    }

    @Override
    public boolean isHideable() {
        // The decorator can be hidden only while the profile's object-identity flag is on.
        return ApplicationProfileDudemeister.instance().isUseObjectIdentity();
    }

    private class PrefixDrawable implements Drawable {

        /**
         * Shape indices used by every per-index getter, matching the count of 2 from
         * getShapeCount.
         */
        private final int SHAPE_OUTLINE = 0;
        private final int SHAPE_TEXT = 1;

        private final String uuid;
        private final Rectangle bounds;
        private final String prefix;
        private final Font font;
        private final Rectangle textBounds;
        private final RoundRectangle2D outline;
        private final boolean isHorizontal;

        public PrefixDrawable( MTCompleteVertex vertex ) {
            super();
            uuid = vertex.getUUID();
            bounds = vertex.getBounds();
            prefix = vertex.getSymbol().getPrefix().trim();
            String modelType = vertex.getModel().getTypeID();

            String swimLaneOrientation = vertex.getProperty( "se.pelrabex.swimlane", "swimlane.orientation" );
            // A vertex with no swimlane orientation property is treated as vertical.
            isHorizontal = swimLaneOrientation != null && isHorizontal( bounds, swimLaneOrientation );

            font = new Font( "Arial", Font.PLAIN, 10 );
            // A Canvas that is not shown still supplies font metrics, so the text can be measured
            // without a Graphics context.
            FontMetrics fm = new Canvas().getFontMetrics( font );
            int textWidth = fm.stringWidth( prefix );
            int textHeight = fm.getHeight();
            // For information and concept models the label sits on the top-right corner: bounds
            // (100,50,80,40), text width 20 and height 13 give (162,47,24,13).
            if( "INFORMATION_MODEL".equals( modelType ) || "CONCEPT_MODEL".equals( modelType ) ) {
                textBounds = new Rectangle( bounds.x + bounds.width - textWidth + 2,
                        bounds.y - 3, textWidth + 4, textHeight );
            } else {
                // A horizontal lane puts a tall box left of the vertex, centred vertically, to
                // hold rotated text: bounds (100,50,200,60), width 20 and height 13 give
                // (83,65,10,30).
                if( isHorizontal ) {
                    textBounds = new Rectangle( bounds.x - textHeight - 4,
                            bounds.y + ( bounds.height - textWidth - 10 ) / 2, textHeight - 3, textWidth + 10 );
                } else {
                    // Otherwise the label is centred above the vertex: bounds (100,50,80,40),
                    // width 20 and height 13 give (128,33,24,13).
                    textBounds = new Rectangle( bounds.x + ( bounds.width - textWidth - 4 ) / 2,
                            bounds.y - textHeight - 4, textWidth + 4, textHeight );
                }
            }

            // The outline extends 3 px past the text box on each side, is 1 px taller and has 4 px
            // corner arcs.
            int padding = 6;
            outline = new RoundRectangle2D.Double(
                    textBounds.x - padding / 2, textBounds.y,
                    textBounds.width + padding, textBounds.height + 1, 4, 4 );
        }

        /**
         * "AUTO" means horizontal when the vertex is wider than it is tall, "LEFT" always means
         * horizontal, and any other value means vertical.
         */
        private boolean isHorizontal( Rectangle bounds, String orientation ) {
            switch( orientation ) {
                case "AUTO" -> {
                    return bounds.width > bounds.height;
                }
                case "LEFT" -> {
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }

        @Override
        public String getId() {
            // The id contains the vertex UUID, so each vertex has its own id.
            return "alias-drawable-" + uuid;
        }

        @Override
        public boolean isPaintTransformable( PaintMode paintMode, int index ) {
            return false;
        }

        @Override
        public Paint getPaint( PaintMode paintMode, int index, Rectangle bounds ) {
            // Only the outline gets a fill and a stroke. Text is black for any index.
            switch( paintMode ) {
                case FILL -> {
                    return index == SHAPE_OUTLINE ? new Color( 250, 250, 250 ) : null;
                }
                case STROKE -> {
                    return index == SHAPE_OUTLINE ? new Color( 170, 170, 170 ) : null;
                }
                case TEXT -> {
                    return Color.BLACK;
                }
            }
            return null;
        }

        public boolean useHyphenation( int index ) {
            return false;
        }

        public boolean hasShadow() {
            return false;
        }

        @Override
        public int getShapeCount( Rectangle bounds ) {
            return 2;
        }

        @Override
        public Shape getOutline( Rectangle bounds ) {
            return outline;
        }

        @Override
        public Shape getShape( int index, Rectangle bounds ) {
            // Any index other than SHAPE_OUTLINE returns the text box.
            return index == SHAPE_OUTLINE ? outline : textBounds;
        }

        @Override
        public boolean isBorder( int index ) {
            return false;
        }

        public boolean isFillImage( int index ) {
            return false;
        }

        @Override
        public Stroke getStroke( int index ) {
            // Only the outline is stroked, with a 1 px line.
            return index == SHAPE_OUTLINE ? new BasicStroke( 1f ) : null;
        }

        @Override
        public BufferedImage getFillImage( int index, MTLanguage lang ) {
            return null;
        }

        public boolean hasText( int index ) {
            return index == SHAPE_TEXT;
        }

        public String getText( int index, MTLanguage lang ) {
            return prefix;
        }

        public Font getTextFont( int index ) {
            return font;
        }

        /**
         * In a horizontal lane the text reads upward to fit the tall box built in the constructor.
         */
        public TextDirection getTextDirection( int index ) {
            return isHorizontal ? TextDirection.VERTICAL_UP : TextDirection.HORIZONTAL;
        }

        public TextHorizontalAlign getTextHorizontalAlign( int index ) {
            return TextHorizontalAlign.CENTER;
        }

        public TextVerticalAlign getTextVerticalAlign( int index ) {
            return TextVerticalAlign.MIDDLE;
        }
    }
}
