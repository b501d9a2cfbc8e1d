package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Snapping of moved vertices to the other vertices of a model: the moved bounds line up with the centre of a
 * nearby vertex, or keep the method-support gap beside it (a gap anchor, which may add an edge afterwards).
 */
public class SnapSupport {

    /** The side of the anchor vertex the moved vertex snapped to. */
    public enum Side {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /** One vertex the moved bounds may snap to, with how they snapped. */
    public static final class SnapAnchor {

        private final MTCompleteVertex vertex;
        private final Side side;
        private final boolean gapAnchor;
        private boolean snapped;

        SnapAnchor(MTCompleteVertex vertex, Side side, boolean gapAnchor) {
            this.vertex = vertex;
            this.side = side;
            this.gapAnchor = gapAnchor;
        }

        /** Returns the vertex snapped to. */
        public MTCompleteVertex getVertex() {
            return vertex;
        }

        /** Returns the side of the vertex the moved bounds lie on. */
        public Side getSide() {
            return side;
        }

        /** Returns true when the moved bounds keep the method-support gap to the vertex. */
        public boolean isGapAnchor() {
            return gapAnchor;
        }

        /** Returns true when the last snap used this anchor. */
        public boolean isSnapped() {
            return snapped;
        }
    }

    /** How close, in model units, bounds must come to snap. */
    private static final int THRESHOLD = 8;

    private final Insets gap;
    private final List<SnapAnchor> anchors = new ArrayList<>();
    private final List<Point[]> guides = new ArrayList<>();

    /**
     * @param gap the gap kept between a vertex and one placed beside it
     */
    public SnapSupport(Insets gap) {
        this.gap = gap == null ? new Insets(40, 40, 40, 40) : gap;
    }

    /**
     * Snaps the bounds to the other vertices and returns the corrected location; remembers the anchors used
     * and the guide lines to draw.
     *
     * @param bounds the bounds being moved
     * @param others the vertices that stay where they are
     * @return the location of the bounds after snapping
     */
    public Point snap(Rectangle bounds, Collection<MTCompleteVertex> others) {
        anchors.clear();
        guides.clear();
        int x = bounds.x;
        int y = bounds.y;
        boolean snappedX = false;
        boolean snappedY = false;
        for (MTCompleteVertex other : others) {
            Rectangle o = other.getBounds();
            int dy = (int) (o.getCenterY() - bounds.getCenterY());
            int dx = (int) (o.getCenterX() - bounds.getCenterX());
            if (!snappedY && Math.abs(dy) <= THRESHOLD) {
                y = bounds.y + dy;
                snappedY = true;
                SnapAnchor a = horizontalGap(other, o, bounds);
                anchors.add(a);
                a.snapped = true;
                guides.add(new Point[] {new Point((int) o.getCenterX(), (int) o.getCenterY()),
                    new Point((int) bounds.getCenterX(), (int) o.getCenterY())});
                if (a.gapAnchor) {
                    x = a.side == Side.RIGHT ? o.x + o.width + gap.left : o.x - gap.right - bounds.width;
                    snappedX = true;
                }
            } else if (!snappedX && Math.abs(dx) <= THRESHOLD) {
                x = bounds.x + dx;
                snappedX = true;
                SnapAnchor a = verticalGap(other, o, bounds);
                anchors.add(a);
                a.snapped = true;
                guides.add(new Point[] {new Point((int) o.getCenterX(), (int) o.getCenterY()),
                    new Point((int) o.getCenterX(), (int) bounds.getCenterY())});
                if (a.gapAnchor) {
                    y = a.side == Side.BOTTOM ? o.y + o.height + gap.top : o.y - gap.bottom - bounds.height;
                    snappedY = true;
                }
            }
        }
        return new Point(x, y);
    }

    private SnapAnchor horizontalGap(MTCompleteVertex other, Rectangle o, Rectangle b) {
        if (b.x >= o.x + o.width) {
            return new SnapAnchor(other, Side.RIGHT, Math.abs(b.x - (o.x + o.width + gap.left)) <= THRESHOLD);
        }
        return new SnapAnchor(other, Side.LEFT, Math.abs(o.x - gap.right - (b.x + b.width)) <= THRESHOLD);
    }

    private SnapAnchor verticalGap(MTCompleteVertex other, Rectangle o, Rectangle b) {
        if (b.y >= o.y + o.height) {
            return new SnapAnchor(other, Side.BOTTOM, Math.abs(b.y - (o.y + o.height + gap.top)) <= THRESHOLD);
        }
        return new SnapAnchor(other, Side.TOP, Math.abs(o.y - gap.bottom - (b.y + b.height)) <= THRESHOLD);
    }

    /** Returns the anchors of the last snap. */
    public List<SnapAnchor> getSnapAnchors() {
        return Collections.unmodifiableList(anchors);
    }

    /** Returns the guide lines of the last snap, each a pair of model points. */
    public List<Point[]> getGuides() {
        return Collections.unmodifiableList(guides);
    }

    /** Forgets the last snap, when the move ends. */
    public void clear() {
        anchors.clear();
        guides.clear();
    }
}
