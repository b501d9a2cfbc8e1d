package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Graphics2D;
import java.util.UUID;

import galvovan.language.Babel;
import se.pelrabex.mt.osgi.SnapManager;

/**
 * The snapping of moved symbols to their neighbours, as an entry of the view settings: switching it off
 * turns snapping off. The guide lines themselves are drawn by the canvas while a move snaps.
 */
public class SnapDecorator extends AbstractViewDecorator {

    private final SnapManager snapManager;

    /**
     * @param snapManager the snapping of the shell
     */
    public SnapDecorator(SnapManager snapManager) {
        super("icon:t24/magnet.png");
        this.snapManager = snapManager;
    }

    /** Returns the snapping this entry switches. */
    public SnapManager getSnapManager() {
        return snapManager;
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString("8a3f6c2d-1b4e-4d7a-9c0e-3f2a1b5c6d03");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("SnapDecorator.name");
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isIntercepting() {
        return false;
    }

    @Override
    public void paint(Graphics2D g) {
    }
}
