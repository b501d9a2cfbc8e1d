/*
 * Implements each UINaviBarListener callback as an empty method, so a subclass overrides only the
 * events it needs.
 */
package se.pelrabex.mt.ui.navibar;

/**
 * A {@link UINaviBarListener} that does nothing, to extend.
 */
public abstract class UINaviBarAdapter implements UINaviBarListener {

    @Override
    public void added(UINaviPanel panel, int position) {
    }

    @Override
    public void removed(UINaviPanel panel, int position) {
    }

    @Override
    public void moved(UINaviPanel panel, int from, int to) {
    }

    @Override
    public void visibilityChanged(UINaviPanel panel, boolean isShown) {
    }
}
