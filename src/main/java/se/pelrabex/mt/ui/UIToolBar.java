/*
 * Builds a non-floating rollover tool bar split into a leading and a trailing group by one glue
 * component, made on the first right-side addition. Left additions, separators and spaces go just
 * before the glue, or at the end while there is no glue. Right additions are appended after it in
 * call order. Top and bottom reuse the left and right paths for vertical bars.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A tool bar with two ends: items added left (or top) line up from the start, items added right
 * (or bottom) from the end. Action buttons show the action's selected state.
 */
public class UIToolBar extends JToolBar {

    private Component glue;

    public UIToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }

    public JComponent addLeft(Action action) {
        return addLeft(createButton(action));
    }

    public JComponent addLeft(JComponent c) {
        // Example: with A, glue, B the glue sits at index 1, so the new component goes to 1 and
        // the glue moves to 2; -1 appends.
        add(c, glue == null ? -1 : getComponentIndex(glue));
        return c;
    }

    public JComponent addRight(Action action) {
        return addRight(createButton(action));
    }

    public JComponent addRight(JComponent c) {
        // The glue is made once; it takes the spare space and pushes every later right addition to
        // the far end.
        if (glue == null) {
            glue = Box.createGlue();
            add(glue);
        }
        add(c);
        return c;
    }

    public JComponent addTop(Action action) {
        return addLeft(action);
    }

    public JComponent addTop(JComponent c) {
        return addLeft(c);
    }

    public JComponent addBottom(Action action) {
        return addRight(action);
    }

    public JComponent addBottom(JComponent c) {
        return addRight(c);
    }

    public JComponent addSeparatorLeft() {
        JToolBar.Separator separator = new JToolBar.Separator();
        // A separator runs across the bar, so its orientation is the opposite of the bar's.
        separator.setOrientation(getOrientation() == SwingConstants.HORIZONTAL
                ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        return addLeft(separator);
    }

    public void addSpaceLeft() {
        Dimension space = getOrientation() == SwingConstants.HORIZONTAL ? new Dimension(8, 1) : new Dimension(1, 8);
        add(Box.createRigidArea(space), glue == null ? -1 : getComponentIndex(glue));
    }

    private JComponent createButton(Action action) {
        JToggleButton button = new JToggleButton();
        // A plain button model: a click fires the action, the selected state follows Action.SELECTED_KEY.
        button.setModel(new DefaultButtonModel());
        button.setAction(action);
        button.setFocusable(false);
        // Actions with an icon show only the icon; text-only actions keep their text.
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null
                || action.getValue(Action.LARGE_ICON_KEY) != null);
        return button;
    }
}
