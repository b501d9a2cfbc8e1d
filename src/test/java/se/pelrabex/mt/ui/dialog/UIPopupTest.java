/*
 * Checks the order of hook calls when a UIPopup is closed. A subclass records each call of
 * isInputValid, onConfirm, onCancel and onHide in calls, and the field valid decides what
 * validation returns. Each test shows a popup on the event thread, closes it with or without
 * confirming, and compares the recorded calls with the expected ones.
 */
package se.pelrabex.mt.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UIPopupTest {

    /**
     * Filled by the popup's hooks and read by the assertions; JUnit creates a new test instance
     * for each test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();
    private boolean valid;

    private UIPopup popup() {
        return new UIPopup(true, false) {
            @Override
            protected boolean isInputValid() {
                calls.add("validate");
                return valid;
            }

            @Override
            protected void onConfirm() {
                calls.add("confirm");
            }

            @Override
            protected void onCancel() {
                calls.add("cancel");
            }

            // "hide" is recorded but never appears in the expected lists, so the exact comparisons
            // also assert that onHide is not called on these paths.
            @Override
            protected void onHide() {
                calls.add("hide");
            }
        };
    }

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "a popup is a window");
    }

    @Test
    void confirmWithValidInputConfirmsAndCloses() throws Exception {
        valid = true;
        SwingUtilities.invokeAndWait(() -> {
            UIPopup p = popup();
            p.show(null, 200, 200, false);
            assertTrue(p.isVisible());
            p.close(true);
            assertFalse(p.isVisible());
        });
        // Valid input gives one validation followed by confirm, with no cancel.
        assertEquals(List.of("validate", "confirm"), calls);
    }

    @Test
    void confirmWithInvalidInputStaysOpenWhenAskedTo() throws Exception {
        valid = false;
        SwingUtilities.invokeAndWait(() -> {
            UIPopup p = popup();
            // With close-on-validation-error turned off, a failed confirm keeps the popup open for
            // another try.
            p.setCloseOnValidationError(false);
            p.show(null, 200, 200, false);
            p.close(true);
            assertTrue(p.isVisible());
            valid = true;
            p.close(true);
            assertFalse(p.isVisible());
        });
        // Each confirm attempt validates again, and confirm follows only the second, valid
        // attempt.
        assertEquals(List.of("validate", "validate", "confirm"), calls);
    }

    @Test
    void confirmWithInvalidInputCancelsByDefault() throws Exception {
        valid = false;
        SwingUtilities.invokeAndWait(() -> {
            UIPopup p = popup();
            p.show(null, 200, 200, false);
            p.close(true);
            assertFalse(p.isVisible());
        });
        // By default a failed validation ends as a cancel and closes the popup.
        assertEquals(List.of("validate", "cancel"), calls);
    }

    @Test
    void cancelNeitherValidatesNorConfirms() throws Exception {
        valid = true;
        SwingUtilities.invokeAndWait(() -> {
            UIPopup p = popup();
            p.show(null, 200, 200, false);
            p.close(false);
            // The popup is already closed, so this confirm records nothing: no validation and no
            // second cancel.
            p.close(true);
            assertFalse(p.isVisible());
        });
        assertEquals(List.of("cancel"), calls);
    }
}
