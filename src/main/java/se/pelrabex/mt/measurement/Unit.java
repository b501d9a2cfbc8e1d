package se.pelrabex.mt.measurement;

/**
 * A unit of length. Pixels are model pixels, 72 to the inch (the Java 2D
 * user space, so one pixel prints as one point).
 */
public enum Unit {

    MM("mm", 72.0 / 25.4),
    CM("cm", 72.0 / 2.54),
    IN("in", 72.0),
    PT("pt", 1.0),
    PX("px", 1.0);

    private final String name;
    private final double pixels;

    Unit(String name, double pixels) {
        this.name = name;
        this.pixels = pixels;
    }

    /**
     * @return the unit's short name as written in configurations, e.g. "mm"
     */
    public String getName() {
        return name;
    }

    /**
     * @return how many pixels one of this unit is
     */
    public double toPixels() {
        return pixels;
    }
}
