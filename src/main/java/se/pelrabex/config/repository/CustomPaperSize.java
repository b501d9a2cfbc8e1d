package se.pelrabex.config.repository;

/**
 * A paper size given by its width and height, in the layout's unit.
 */
public record CustomPaperSize(float width, float height) implements IPaperSize {

    public float getWidth() {
        return width;
    }

    public float getHeigth() {
        return height;
    }
}
