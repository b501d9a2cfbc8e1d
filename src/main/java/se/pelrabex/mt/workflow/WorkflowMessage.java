/*
 * Builds a vertical panel for one revision log entry, laid out in three rows. The first row shows
 * the user's full name in bold 15 pt beside a 24 px avatar. The second row shows the entry's
 * message inside a bordered bubble, and is added only when the message is not blank. The last row
 * holds a grey label for the workflow step, if the state is recognised, followed by the timestamp.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.WorkflowState;

public class WorkflowMessage extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * prevEntry and its user must be non-null. scrollPaneForMessage wraps the message in a scroll
     * pane that scrolls only vertically and never horizontally, so lines wrap to the bubble's
     * width.
     */
    public WorkflowMessage(MTRevisionLogEntry prevEntry,
        boolean scrollPaneForMessage) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel userStrip = new JPanel();
        userStrip.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        var userLabel = new JLabel(prevEntry.getUser().getFullName(),
                prevEntry.getUser().getAvatar24(), JLabel.LEFT);
        userLabel.setBorder(new EmptyBorder(0, 5, 10, 0));
        userLabel.setFont(userLabel.getFont().deriveFont(Font.BOLD, 15.0f));
        userStrip.add(userLabel);

        add(userStrip);

        var msg = prevEntry.getMessage();
        // Null, empty or whitespace-only messages produce no bubble at all.
        if (msg != null && !msg.trim().isEmpty()) {
            JPanel bubble = new JPanel();
            bubble.setLayout(new BorderLayout());
            bubble.setBorder(new SpeechBorder(new Color(200, 200, 200)));
            var text = new JTextArea();
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            // Derived from the default label font at 12 pt, so the message matches the surrounding
            // labels.
            text.setFont(new JLabel().getFont().deriveFont(12f));
            text.setText(msg);
            if (scrollPaneForMessage) {
                var scrollPane = new JScrollPane(text);
                scrollPane.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setHorizontalScrollBarPolicy(
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                bubble.add(scrollPane, BorderLayout.CENTER);
            } else {
                bubble.add(text, BorderLayout.CENTER);
            }
            add(bubble);
        }

        JPanel infoStrip = new JPanel();
        infoStrip.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        infoStrip.setBorder(new EmptyBorder(0, 0, 10, 0));
        // Null for states without a mapping. Then only the timestamp is shown, without the 10 px
        // gap.
        var workflowStateTransition = getWorkflowTransitionAction(prevEntry.getWorkflowState());

        if (workflowStateTransition != null) {
            infoStrip.add(createInfoLabel(workflowStateTransition));
            infoStrip.add(Box.createHorizontalStrut(10));
        }
        // Minute precision in the JVM's default time zone.
        var df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        infoStrip.add(createInfoLabel(df.format(prevEntry.getTimestamp())));
        add(infoStrip);

    }

    private JLabel createInfoLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 15f));
        label.setForeground(new Color(200, 200, 200));
        return label;
    }

    /**
     * Compares the raw string with each enum's toString. The entry's state is the one entered, so
     * UNDER_REVISION reads as a rejection and EDITABLE as a new version. A null input matches
     * nothing and yields null.
     */
    private String getWorkflowTransitionAction(String rawWorkflowState) {
        if (WorkflowState.UNDER_REVIEW.toString().equals(rawWorkflowState)) {
            return langBundle.getString("WorkflowMessage.sentForReview");
        } else if (WorkflowState.UNDER_APPROVAL.toString().equals(rawWorkflowState)) {
            return langBundle.getString("WorkflowMessage.sentForApproval");
        } else if (WorkflowState.UNDER_REVISION.toString().equals(rawWorkflowState)) {
            return langBundle.getString("WorkflowMessage.rejected");
        } else if (WorkflowState.APPROVED.toString().equals(rawWorkflowState)) {
            return langBundle.getString("WorkflowMessage.approved");
        } else if (WorkflowState.EDITABLE.toString().equals(rawWorkflowState)) {
            return langBundle.getString("WorkflowMessage.createdNewVersion");
        } else {
            return null;
        }
    }

    private static class SpeechBorder implements Border {

        /**
         * The 10 px bottom inset reserves space beneath the rectangle that paintBorder draws.
         */
        private final Insets insets = new Insets(1, 1, 10, 1);
        private final Color color;

        public SpeechBorder(Color color) {
            this.color = color;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y,
            int width, int height) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setColor(color);

            // The rectangle stops 9 px above the bottom edge. For height 50 at y 0, its lower side
            // sits at 50 - 1 - 9 = 40, leaving rows 41 to 49 unpainted inside the 10 px inset.
            final int BOTTOM = 9;

            Point p1 = new Point(x, y);
            Point p2 = new Point(x + width - 1, y);
            Point p3 = new Point(x + width - 1, y + height - 1 - BOTTOM);
            Point p4 = new Point(x, y + height - 1 - BOTTOM);

            GeneralPath path = new GeneralPath();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p4.x, p4.y);
            path.lineTo(p1.x, p1.y);

            g2.setColor(color);
            g2.draw(path);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            // Not opaque, because the strip under the rectangle and the inside are left unpainted.
            return false;
        }

    }

}
