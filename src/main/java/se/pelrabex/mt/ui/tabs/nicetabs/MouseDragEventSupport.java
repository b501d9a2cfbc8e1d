package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A mouse event of a tab being dragged, carrying the tab's page component, so that the drag can
 * continue in another tabbed pane once the page has moved there.
 */
public class MouseDragEventSupport extends MouseEvent {

    private final Component niceTabPage;

    public MouseDragEventSupport(MouseEvent e, Component niceTabPage) {
        // Copies every field of the event, including screen position and button. The source stays
        // the original event's component.
        super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getXOnScreen(),
                e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.niceTabPage = niceTabPage;
    }

    /** The page component of the dragged tab. */
    public Component getNiceTabPage() {
        return niceTabPage;
    }
}
