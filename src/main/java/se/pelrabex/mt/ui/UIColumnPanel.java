/*
 * Builds a start-page column with a bold heading on top and a transparent scroll pane holding a
 * vertical BoxLayout content panel below it. Subclasses supply heading buttons through
 * getSettingsActions, which addNotify turns into buttons once, the first time the panel joins a
 * displayable hierarchy. Adding or removing content does not lay the panel out again;
 * revalidateContent does that after a batch of changes.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A start-page column: a heading over a scrolling list of links and other content.
 */
public class UIColumnPanel extends JPanel {

    /** Holds the content, one item under the other. */
    protected final JPanel content = new JPanel();

    private final JScrollPane scrollPane;
    private final JPanel header = new JPanel(new BorderLayout());
    /**
     * Guards addNotify, which runs again each time the panel is re-added to a shown hierarchy;
     * without it the buttons would be built again on every re-add.
     */
    private boolean settingsAdded;

    public UIColumnPanel(String title) {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16f));
        heading.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        header.setOpaque(false);
        header.add(heading, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        // Placing content in the north of this wrapper keeps the items at their preferred heights
        // at the top, rather than stretched, when the list is shorter than the viewport.
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(content, BorderLayout.NORTH);
        scrollPane = new JScrollPane(top);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // Sets the step of one scroll-wheel notch or arrow click to 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * The actions offered as buttons in the heading, such as clearing the list. None by default.
     */
    protected List<Action> getSettingsActions() {
        return Collections.emptyList();
    }

    @Override
    public void addNotify() {
        // Reading the actions here rather than in the constructor lets an overriding
        // getSettingsActions use the subclass's fields, which are not yet set while this
        // constructor runs.
        super.addNotify();
        if (!settingsAdded) {
            settingsAdded = true;
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            buttons.setOpaque(false);
            for (Action action : getSettingsActions()) {
                JButton button = new JButton(action);
                // An action with a small icon shows only its icon; one without an icon shows its
                // name as text, and the name is the tooltip in both cases.
                button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
                button.setToolTipText((String) action.getValue(Action.NAME));
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                button.setFocusable(false);
                buttons.add(button);
            }
            header.add(buttons, BorderLayout.EAST);
        }
    }

    /**
     * Adds a link named after the action.
     */
    public UIHyperlinkLabel addAction(Action action) {
        return addAction(action, (Icon) action.getValue(Action.SMALL_ICON));
    }

    /**
     * Adds a link named after the action, with an icon.
     */
    public UIHyperlinkLabel addAction(Action action, Icon icon) {
        UIHyperlinkLabel link = new UIHyperlinkLabel((String) action.getValue(Action.NAME));
        link.setIcon(icon);
        link.setAction(action);
        link.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        addContent(link);
        return link;
    }

    public void addContent(Component c) {
        // BoxLayout lines items up by their alignmentX, so every JComponent is set to left
        // alignment to keep mixed items from being offset against each other.
        if (c instanceof JComponent jc) {
            jc.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        content.add(c);
    }

    public void removeAllContent() {
        content.removeAll();
    }

    /**
     * Lays out and repaints the content after changes.
     */
    public void revalidateContent() {
        content.revalidate();
        content.repaint();
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }
}
