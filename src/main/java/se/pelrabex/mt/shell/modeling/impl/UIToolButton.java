package se.pelrabex.mt.shell.modeling.impl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A button of the modeling toolbar. Its type tells where it stands in its group: 0 first, 1 middle, 2 last,
 * 3 the "more" arrow, 4 alone, 5 the "more" arrow at the end. A linked button (a symbol and its "more"
 * arrow) is highlighted together with it.
 */
class UIToolButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    private UIToolButton linkedButton;

    UIToolButton(int buttonType, Action action) {
        super(action);
        setFocusable(false);
        setRolloverEnabled(true);
        if (buttonType == 3 || buttonType == 5) {
            setHideActionText(true);
            setText("\u25BE");
        } else if (action != null && action.getValue(Action.SMALL_ICON) != null) {
            setHideActionText(true);
        }
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (linkedButton != null) {
                    linkedButton.getModel().setRollover(true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (linkedButton != null) {
                    linkedButton.getModel().setRollover(false);
                }
            }
        });
    }

    /** Returns the ID of the symbol variant (or "RELATION") its action places, or null. */
    String getTypeID() {
        Action action = getAction();
        if (action == null) {
            return null;
        }
        Object id = action.getValue("typeID");
        if (id == null && action.getValue("InnerAction") instanceof Action inner) {
            id = inner.getValue("typeID");
        }
        return id == null ? null : id.toString();
    }

    /** Links the button to the one highlighted with it. */
    void setLinkedButton(UIToolButton linkedButton) {
        this.linkedButton = linkedButton;
    }
}
