package se.pelrabex.mt.measurement;

import java.util.Locale;

/**
 * A length: a value in a unit.
 *
 * @param value the value
 * @param unit  the unit
 */
public record Length(double value, Unit unit) {

    /**
     * @param target the unit wanted
     * @return the length's value in that unit
     */
    public double getValue(Unit target) {
        return unit == target ? value : value * unit.toPixels() / target.toPixels();
    }

    /**
     * @return the length as text that does not depend on the locale, e.g.
     * "210.5mm"; integral values are written without decimals
     */
    public String toCanonicalString() {
        String number = value == Math.rint(value) && Math.abs(value) < 1e15
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%s", value);
        return number + unit.getName();
    }

    @Override
    public String toString() {
        return toCanonicalString();
    }
}
