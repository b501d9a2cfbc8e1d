package se.pelrabex.config.repository;

/**
 * A named paper layout of the configuration: paper size, margins and their unit.
 */
public interface IPaperLayout {

    String getName();

    /** Whether this is the layout new models get. */
    boolean isDefault();

    /** The name of the unit of the margins and of a custom size, for example "mm". */
    String getUnit();

    IMargin getMargin();

    IPaperSize getPaperSize();
}
