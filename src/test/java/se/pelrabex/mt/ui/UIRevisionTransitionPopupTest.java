/*
 * Checks which choices UIRevisionTransitionPopup offers and which one it reports as picked. Each
 * popup is built with no owner and empty models, and only the two permission flags vary between
 * cases. The tests read the offered options back as the names of the named buttons in the content
 * pane, in layout order, and click those buttons on the event thread. A popup that is dismissed,
 * or in which nothing has been picked yet, reports CANCEL.
 */
package se.pelrabex.mt.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.UIRevisionTransitionPopup.Option;

class UIRevisionTransitionPopupTest {

    @BeforeEach
    void needsDisplay() {
        // Skips each test on a headless JVM, where the popup window cannot be created.
        assumeFalse(GraphicsEnvironment.isHeadless(), "a popup is a window");
    }

    /**
     * Only the permissions to edit and to skip approved revisions vary here; the last argument
     * stays false in every case.
     */
    private static UIRevisionTransitionPopup popup(boolean canEditApproved, boolean canSkipApproved) {
        return new UIRevisionTransitionPopup(null, new UIRevisionTransitionPopup.Models(Map.of(), null, null, false),
                canEditApproved, canSkipApproved, false);
    }

    /**
     * Collects buttons depth first in component order. A button counts only if it has a name, and
     * the children of a matched button are not searched.
     */
    private static List<JButton> buttons(Container c) {
        List<JButton> result = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JButton b && b.getName() != null) {
                result.add(b);
            } else if (child instanceof Container inner) {
                result.addAll(buttons(inner));
            }
        }
        return result;
    }

    private static List<String> options(UIRevisionTransitionPopup p) {
        return buttons(p.getContentPane()).stream().map(Component::getName).toList();
    }

    @Test
    void offersOnlyTheAllowedOptions() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Create-new-versions and cancel are offered in all three cases, edit-approved needs
            // the first flag, and skip-approved appears only when both flags are set.
            assertEquals(List.of("CREATE_NEW_VERSIONS", "CANCEL"), options(popup(false, false)));
            assertEquals(List.of("CREATE_NEW_VERSIONS", "EDIT_APPROVED", "CANCEL"), options(popup(true, false)));
            assertEquals(List.of("CREATE_NEW_VERSIONS", "EDIT_APPROVED", "SKIP_APPROVED", "CANCEL"),
                    options(popup(true, true)));
        });
    }

    @Test
    void theUserOptionIsThePickedButtonAndCancelWhenDismissed() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            UIRevisionTransitionPopup p = popup(true, true);
            // Before any click the reported option is CANCEL.
            assertEquals(Option.CANCEL, p.getUserOption());
            buttons(p.getContentPane()).stream().filter(b -> b.getName().equals("SKIP_APPROVED")).findFirst()
                    .orElseThrow().doClick();
            assertEquals(Option.SKIP_APPROVED, p.getUserOption());

            UIRevisionTransitionPopup q = popup(true, false);
            buttons(q.getContentPane()).stream().filter(b -> b.getName().equals("EDIT_APPROVED")).findFirst()
                    .orElseThrow().doClick();
            assertEquals(Option.EDIT_APPROVED, q.getUserOption());

            // close(false) dismisses the popup without a pick, which leaves CANCEL.
            UIRevisionTransitionPopup r = popup(true, false);
            r.close(false);
            assertEquals(Option.CANCEL, r.getUserOption());
        });
    }
}
