package se.pelrabex.config.repository;

/**
 * The margins of a paper layout, in the layout's unit.
 */
public interface IMargin {

    float getLeft();

    float getRight();

    float getTop();

    float getBottom();
}
