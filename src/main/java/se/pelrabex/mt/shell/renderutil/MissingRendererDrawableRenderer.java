package se.pelrabex.mt.shell.renderutil;

import java.awt.Graphics2D;

import se.pelrabex.extensions.renderer.DrawableRenderer;

/**
 * The drawable renderer used while no renderer service is available; it paints nothing.
 */
public class MissingRendererDrawableRenderer implements DrawableRenderer<Graphics2D> {
}
