package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultButtonModel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Holds a {@link ButtonBar}, a row or column of large buttons that switch between views, with an
 * optional separator line towards the views.
 */
public class UIButtonBarContainer extends JPanel {

    private final ButtonBar buttonBar;
    private final JSeparator separator;

    /**
     * @param vertical lay the buttons out in a column (else in a row)
     * @param separatorVisible show the separator line
     */
    public UIButtonBarContainer(boolean vertical, boolean separatorVisible) {
        super(new BorderLayout());
        setOpaque(false);
        buttonBar = new ButtonBar(vertical);
        separator = new JSeparator(vertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        separator.setForeground(UIColorScheme.PELRABEX_BORDER_COLOR);
        separator.setVisible(separatorVisible);
        add(buttonBar, BorderLayout.CENTER);
        add(separator, vertical ? BorderLayout.EAST : BorderLayout.SOUTH);
    }

    public ButtonBar getButtonBar() {
        return buttonBar;
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisible(visible);
    }

    /**
     * The buttons. Each shows its action's selected state ({@link Action#SELECTED_KEY}).
     */
    public static class ButtonBar extends JPanel {

        private final boolean vertical;
        private final JPanel buttons = new JPanel();
        private Dimension cellSize;
        private boolean iconAboveText;

        ButtonBar(boolean vertical) {
            super(new BorderLayout());
            this.vertical = vertical;
            setOpaque(false);
            buttons.setOpaque(false);
            buttons.setLayout(new BoxLayout(buttons, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
            add(buttons, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
            setTopMargin(10);
        }

        public JToggleButton addButton(Action action) {
            JToggleButton button = new JToggleButton();
            button.setModel(new DefaultButtonModel());
            button.setAction(action);
            button.setFocusPainted(false);
            button.setAlignmentX(CENTER_ALIGNMENT);
            style(button);
            if (buttons.getComponentCount() > 0) {
                buttons.add(vertical ? Box.createVerticalStrut(4) : Box.createHorizontalStrut(4));
            }
            buttons.add(button);
            revalidate();
            return button;
        }

        /**
         * Shows the buttons with the icon above the text, as in the server repository view.
         */
        public void setServerRepositoryButtonBarCellRenderer() {
            iconAboveText = true;
            forEachButton(this::style);
        }

        public void setTopMargin(int margin) {
            setBorder(BorderFactory.createEmptyBorder(margin, 5, 5, 5));
        }

        public void setFixedCellSize(int width, int height) {
            cellSize = new Dimension(width, height);
            forEachButton(this::style);
            revalidate();
        }

        /**
         * Marks the first button's action as the selected one, and the others as not selected.
         */
        public void setFirstSelected() {
            boolean[] first = {true};
            forEachButton(b -> {
                b.getAction().putValue(Action.SELECTED_KEY, first[0] ? Boolean.TRUE : null);
                first[0] = false;
            });
        }

        private void style(JToggleButton button) {
            if (iconAboveText) {
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                // the fixed cells are narrow: little margin, so that the text fits
                button.setMargin(new java.awt.Insets(2, 2, 2, 2));
            }
            if (cellSize != null) {
                button.setPreferredSize(cellSize);
                button.setMinimumSize(cellSize);
                button.setMaximumSize(cellSize);
            }
        }

        private void forEachButton(java.util.function.Consumer<JToggleButton> action) {
            for (java.awt.Component c : buttons.getComponents()) {
                if (c instanceof JToggleButton b) {
                    action.accept(b);
                }
            }
        }
    }
}
