package se.pelrabex.mt.ui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A label that works like a link: underlined under the mouse, and a click performs its action. The
 * action command tells the mouse button and the click point: "LEFT:x:y", "RIGHT:x:y" or "MIDDLE:x:y".
 */
public class UIHyperlinkLabel extends JLabel {

    private Action action;
    private Font plainFont;

    public UIHyperlinkLabel() {
        this("");
    }

    public UIHyperlinkLabel(String text) {
        super(text);
        setForeground(UIColorScheme.PELRABEX_MAIN_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                plainFont = getFont();
                setFont(plainFont.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (plainFont != null) {
                    setFont(plainFont);
                    plainFont = null;
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (action == null || !action.isEnabled() || !isEnabled()) {
                    return;
                }
                String button = SwingUtilities.isRightMouseButton(e) ? "RIGHT"
                        : SwingUtilities.isMiddleMouseButton(e) ? "MIDDLE" : "LEFT";
                action.actionPerformed(new ActionEvent(UIHyperlinkLabel.this, ActionEvent.ACTION_PERFORMED,
                        button + ":" + e.getX() + ":" + e.getY(), e.getWhen(), e.getModifiersEx()));
            }
        });
    }

    /**
     * The action performed on a click. The label keeps its own text and icon.
     */
    public void setAction(Action action) {
        this.action = action;
        if (action != null && action.getValue(Action.SHORT_DESCRIPTION) != null) {
            setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        }
    }

    public Action getAction() {
        return action;
    }
}
