package se.pelrabex.mt.server;

/**
 * A compass direction on the canvas: north is up.
 */
public enum Direction {
    N, E, S, W
}
