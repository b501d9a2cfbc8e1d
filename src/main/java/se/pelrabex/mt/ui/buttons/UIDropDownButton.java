/*
 * A non-focusable button that, on each click, pops up its menu of added actions with the menu's
 * top-left corner at the button's bottom-left corner.
 */
package se.pelrabex.mt.ui.buttons;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens a menu of actions below itself.
 */
public class UIDropDownButton extends JButton {

    private final JPopupMenu menu = new JPopupMenu();

    public UIDropDownButton() {
        this(null);
    }

    public UIDropDownButton(String text) {
        super(text);
        setFocusable(false);
        addActionListener(e -> {
            // An empty menu is never shown.
            if (menu.getComponentCount() > 0) {
                menu.show(this, 0, getHeight());
            }
        });
    }

    public void addAction(Action action) {
        menu.add(action);
    }
}
