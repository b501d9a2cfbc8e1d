package se.pelrabex.config.repository;

/**
 * A paper size named by the paper size service (for example "A4"), with its orientation
 * ("Portrait" or "Landscape").
 */
public record PredefinedPaperSize(String id, String orientation) implements IPaperSize {

    public String getId() {
        return id;
    }

    public String getOrientation() {
        return orientation;
    }
}
