package se.pelrabex.mt.ui.navibar;

import java.util.EventListener;

/**
 * Told when the panels of a {@link UINaviBar} are added, removed, moved, shown or hidden.
 */
public interface UINaviBarListener extends EventListener {

    void added(UINaviPanel panel, int position);

    void removed(UINaviPanel panel, int position);

    void moved(UINaviPanel panel, int from, int to);

    void visibilityChanged(UINaviPanel panel, boolean isShown);
}
