package se.pelrabex.mt.ui.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * A dashboard tile: a framed panel with a header (title, icon and action buttons) over its content.
 * The content scrolls when the tile is smaller than it.
 */
public class UIDashboardPanel extends JPanel {

    private Component content;
    private final JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    /**
     * @param showHeader show the header
     * @param headerColor the header background
     * @param borderColor the frame colour
     * @param headerActions buttons on the right of the header
     * @param icon the title icon, or null
     */
    public UIDashboardPanel(String title, boolean showHeader, Color headerColor, Color borderColor,
            List<Action> headerActions, Icon icon) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(borderColor));
        if (showHeader) {
            JPanel header = new JPanel(new BorderLayout());
            header.setBackground(headerColor);
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor),
                    BorderFactory.createEmptyBorder(6, 10, 6, 6)));
            JLabel titleLabel = new JLabel(title, icon, JLabel.LEFT);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
            header.add(titleLabel, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            buttons.setOpaque(false);
            for (Action action : headerActions) {
                JButton button = new JButton(action);
                button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                button.setFocusable(false);
                buttons.add(button);
            }
            header.add(buttons, BorderLayout.EAST);
            add(header, BorderLayout.NORTH);
        }
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Replaces the content.
     */
    public void setContent(Component content) {
        this.content = content;
        scroll.setViewportView(content);
        scroll.getViewport().setBackground(getBackground());
        revalidate();
        repaint();
    }

    public Component getContent() {
        return content;
    }
}
