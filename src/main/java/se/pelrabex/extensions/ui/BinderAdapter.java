package se.pelrabex.extensions.ui;

/**
 * A binder listener that ignores every event; override the ones needed.
 */
public abstract class BinderAdapter implements BinderListener {

    @Override
    public void pageOpened(BinderEvent evt) {
    }

    @Override
    public void pageClosed(BinderEvent evt) {
    }

    @Override
    public void pageSelected(BinderEvent evt) {
    }
}
