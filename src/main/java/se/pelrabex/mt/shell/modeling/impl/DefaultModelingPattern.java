/*
 * Lays out a repeating sequence of symbol variants along a horizontal or vertical line, producing
 * a position and size for each element lazily until the given length runs out. lazyPattern wraps
 * its inputs in a PatternIterator, which cycles through the pattern by index modulo its size. Each
 * next call advances a running end point and reduces the remaining space. hasNext tests whether
 * the next element plus a gap still fits, and also refuses to stop on the neverEndOn variant when
 * the element after it would not fit.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.type.SymbolVariant;

class DefaultModelingPattern {

    /**
     * Pairs a variant with the size every placement of it gets.
     */
    public static class VariantDimension {

        private final SymbolVariant variant;
        private final Dimension dimension;

        public VariantDimension(SymbolVariant variant, Dimension dimension) {
            this.variant = variant;
            this.dimension = dimension;
        }

        public SymbolVariant getVariant() {
            return variant;
        }

        public Dimension getDimension() {
            return dimension;
        }
    }

    /**
     * One laid-out element, holding its variant and bounds, before it becomes a vertex in any
     * model.
     */
    public static class SemiVertex {

        private final SymbolVariant vertexVariant;
        private final Rectangle vertexBounds;

        public SemiVertex(SymbolVariant vertexVariant, Rectangle vertexBounds) {
            this.vertexVariant = vertexVariant;
            this.vertexBounds = vertexBounds;
        }

        public Rectangle getVertexBounds() {
            return vertexBounds;
        }

        public SymbolVariant getVertexVariant() {
            return vertexVariant;
        }
    }

    /**
     * Copies start, so iterating never moves the caller's Point; space is the length to fill along
     * the axis, and only gap's left inset (horizontal) or top inset (vertical) is used.
     */
    static Iterator<DefaultModelingPattern.SemiVertex> lazyPattern(
            final List<DefaultModelingPattern.VariantDimension> pattern,
            final SymbolVariant neverEndOn,
            final Point start,
            final double space, final Insets gap, final boolean horizontal) {
        return new PatternIterator(pattern, neverEndOn, new Point(start), space, gap, horizontal);
    }

    private static class PatternIterator implements Iterator<DefaultModelingPattern.SemiVertex> {

        private int index = 0;
        /**
         * End of the last placed element along the axis, and the centre line across it; it begins
         * at the start point.
         */
        private Point previous;
        /**
         * Free length along the axis, reduced by each placed element's size plus one gap.
         */
        private double spaceLeft;
        //Convenience for horizontal ? left : top
        private final int gapSize;
        private final boolean horizontal;
        private final List<DefaultModelingPattern.VariantDimension> pattern;
        //The variant that can never be last element placed before running out of space.
        private final SymbolVariant neverEndOn;

        public PatternIterator(final List<DefaultModelingPattern.VariantDimension> pattern,
                final SymbolVariant neverEndOn,
                final Point start,
                final double spaceToFill,
                final Insets gap, final boolean horizontal) {
            this.previous = new Point(start.x, start.y);
            this.spaceLeft = spaceToFill;
            this.gapSize = (horizontal ? gap.left : gap.top);
            this.horizontal = horizontal;
            // Copied so changes to the caller's list do not alter the cycle.
            this.pattern = new ArrayList<>(pattern);
            this.neverEndOn = neverEndOn;
        }

        @Override
        public boolean hasNext() {
            // An empty pattern yields nothing, which also keeps the modulo in variantAt and
            // dimensionAt away from a zero divisor.
            if (pattern.isEmpty()) {
                return false;
            }
            // Simulates this element and the one after it without changing any state.
            final Rectangle nextRect = rectAt(index, previous, gapSize);
            boolean spaceConstraint = false, endVariantConstraint = true;
            double remainingSpace = spaceLeft, consumedSpace;
            Point nextPrevious;
            if (horizontal) {
                nextPrevious = new Point(nextRect.x + nextRect.width, previous.y);
                consumedSpace = nextRect.getWidth();
            } else {
                nextPrevious = new Point(nextRect.x, previous.y + nextRect.height);
                consumedSpace = nextRect.getHeight();
            }
            final double nextConsumedSpace;
            final Rectangle nextNextRect = rectAt(index + 1, nextPrevious, gapSize);
            if (horizontal) {
                nextConsumedSpace = nextNextRect.width;
            } else {
                nextConsumedSpace = nextNextRect.height;
            }

            //A gap is always required
            if (remainingSpace - consumedSpace - gapSize >= gapSize) {
                spaceConstraint = true;
            }
            remainingSpace = remainingSpace - consumedSpace - gapSize;

            //Gap is optional
            if (remainingSpace - nextConsumedSpace - (2 * gapSize) < 0) {
                // When the element after this one would not fit with two gaps, this one would end
                // the run, so it is refused if its variant is neverEndOn; for example, with 50
                // left, a next element 40 long and a gap of 10, 50-40-20 is below zero.
                endVariantConstraint = !variantAt(index).equals(neverEndOn);
            }
            return (!pattern.isEmpty() && endVariantConstraint && spaceConstraint);
        }

        @Override
        public DefaultModelingPattern.SemiVertex next() {
            // Recomputes the rectangle hasNext tested; next does no space check of its own, so
            // hasNext must be called first.
            final Rectangle rect = rectAt(index, previous, gapSize);
            if (horizontal) {
                previous.x = rect.x + rect.width;
                spaceLeft = spaceLeft - rect.getWidth() - gapSize;
            } else {
                previous.y = rect.y + rect.height;
                spaceLeft = spaceLeft - rect.getHeight() - gapSize;
            }
            DefaultModelingPattern.SemiVertex result = new DefaultModelingPattern.SemiVertex(
                    variantAt(index), rect);
            ++index;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove from lazy pattern.");
        }

        /**
         * The index wraps modulo the pattern size, so the pattern repeats; with three entries,
         * index 4 uses entry 1.
         */
        private SymbolVariant variantAt(int index) {
            return pattern.get(index % pattern.size()).getVariant();
        }

        private Dimension dimensionAt(int index) {
            return pattern.get(index % pattern.size()).getDimension();
        }

        /**
         * The rectangle starts one gap past previous along the axis and is centred on previous
         * across it; horizontally, previous (100,50), a gap of 10 and a 30x20 size give
         * (110,40,30,20).
         */
        private Rectangle rectAt(int index, Point previous, int gapSize) {
            final Rectangle rect;
            final Dimension dim = dimensionAt(index);
            if (horizontal) {
                final Point location = new Point(previous.x + gapSize,
                        previous.y - dim.height / 2);
                rect = new Rectangle(location, dim);
            } else {
                final Point location = new Point(previous.x - dim.width / 2,
                        previous.y + gapSize);
                rect = new Rectangle(location, dim);
            }
            return rect;
        }
    }
}
