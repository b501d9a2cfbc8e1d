package se.pelrabex.renderer;

import java.awt.Graphics2D;

import se.pelrabex.extensions.renderer.RendererFlavor;

/**
 * The one flavor the renderer offers: painting onto a Graphics2D ("application/x-java-graphics").
 */
public final class GraphicsFlavor implements RendererFlavor<Graphics2D> {

    /** The type name of the flavor. */
    public static final String TYPE = "application/x-java-graphics";

    /** The flavor. */
    public static final GraphicsFlavor INSTANCE = new GraphicsFlavor();

    private GraphicsFlavor() {
    }
}
