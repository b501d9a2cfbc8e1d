package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperMargins;

/**
 * Page margins.
 *
 * @param left   the left margin
 * @param right  the right margin
 * @param top    the top margin
 * @param bottom the bottom margin
 */
public record DefaultPaperMargins(Length left, Length right, Length top, Length bottom) implements PaperMargins {

    @Override
    public Length getLeft() {
        return left;
    }

    @Override
    public Length getRight() {
        return right;
    }

    @Override
    public Length getTop() {
        return top;
    }

    @Override
    public Length getBottom() {
        return bottom;
    }
}
