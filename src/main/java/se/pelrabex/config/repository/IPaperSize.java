package se.pelrabex.config.repository;

/**
 * The paper size of a paper layout: either a {@link PredefinedPaperSize} or a {@link CustomPaperSize}.
 */
public interface IPaperSize {
}
