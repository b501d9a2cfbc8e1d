package se.pelrabex.mt.ui.buttons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A check box for a value shared by several objects: besides selected and unselected it can be
 * INDEFINITE when the objects differ. A click makes it selected or unselected; it never returns to
 * INDEFINITE.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    /** The states. */
    public enum State {
        SELECTED, UNSELECTED, INDEFINITE
    }

    private State state;

    public UIMultiValueCheckBox(String text, State state) {
        super(text, state == State.SELECTED);
        this.state = state;
        Icon base = UIManager.getIcon("CheckBox.icon");
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                base.paintIcon(c, g, x, y);
                if (UIMultiValueCheckBox.this.state == State.INDEFINITE) {
                    g.setColor(isEnabled() ? UIColorScheme.PELRABEX_TEXT_COLOR : UIColorScheme.PELRABEX_GRAY_MEDIUM);
                    int h = getIconHeight();
                    g.fillRect(x + 3, y + h / 2 - 1, getIconWidth() - 6, 2);
                }
            }

            @Override
            public int getIconWidth() {
                return base.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return base.getIconHeight();
            }
        });
        getModel().addItemListener(e -> this.state = isSelected() ? State.SELECTED : State.UNSELECTED);
    }

    public State getState() {
        return state;
    }
}
