/*
 * Modal dialog for taking or giving back the edit lock held in a LockState. When unlocked, it
 * shows one toggle button per lock duration plus a button that requests the lock for the chosen
 * duration. When locked, it shows a countdown that a Swing timer refreshes every second, plus a
 * button that releases the lock. If the lock lapses while the countdown shows, the timer stops and
 * the dialog rebuilds itself in lock mode; both action buttons close the dialog, and dispose stops
 * any running timer.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class EditLockDialog extends JDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final LockState state;
    /**
     * Duration sent with the lock request: the first listed duration until the user clicks
     * another.
     */
    private LockState.LockDuration selectedDuration;
    private Timer timer;
    /**
     * Taken from the first button and reused for all of them, with the highlight border wrapping
     * it.
     */
    private Border defaultBorder;
    private Border highlightBorder;
    private JToggleButton selectedButton;
    private JToggleButton clickedButton;

    /**
     * The mode is chosen once from the lock state here; afterwards only the timer switches it, and
     * only from locked to unlocked.
     */
    public EditLockDialog(LockState state, Frame parent) {
        super(parent, true);
        this.state = state;
        if (state.isLocked()) {
            remainingMode();
        } else {
            lockMode();
        }
    }

    @Override
    public void dispose() {
        // The timer exists only in remaining mode and is already null once it has switched to lock
        // mode.
        if (timer != null) {
            timer.stop();
        }
        super.dispose();
    }

    private void lockMode() {
        setTitle(langBundle.getString("LockPopup.lockModelForEditing"));
        // Clears any countdown content when switching over from remaining mode.
        getContentPane().removeAll();
        setLayout(new VerticalLayout());

        add(Box.createVerticalStrut(10));
        JPanel p = new JPanel(new FlowLayout());
        ButtonGroup group = new ButtonGroup();
        for (final LockState.LockDuration duration : LockState.LockDuration.values()) {
            JToggleButton button = new JToggleButton(new AbstractAction(duration.getTitle(),
                    new HiDpiIcon(URLS.createURL("icon:t16/clock.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Moves the extra highlight border from the previously selected button to the
                    // clicked one, on top of the toggle selection itself.
                    selectedDuration = duration;
                    clickedButton = (JToggleButton) e.getSource();
                    if (selectedButton != null) {
                        selectedButton.setBorder(defaultBorder);
                    }
                    clickedButton.setBorder(highlightBorder);
                    selectedButton = clickedButton;
                }                
            });
            group.add(button);
            p.add(button);
            // Only the first duration in enum order is preselected and highlighted; after that
            // selectedDuration is no longer null, so later buttons are left plain.
            if (selectedDuration == null) {
                selectedDuration = duration;
                button.setSelected(true);
                defaultBorder = button.getBorder();
                highlightBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.decode("#ff9326"), 2),defaultBorder);
                button.setBorder(highlightBorder);
                selectedButton = button;
            }
        }
        add(p);
        add(Box.createVerticalStrut(10));
        p = new JPanel(new FlowLayout());
        JButton button = new JButton(new AbstractAction(langBundle.getString("LockPopup.requestLock"), new HiDpiIcon(URLS.createURL("icon:t16/lock3.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Requests the lock with the chosen duration and then closes the dialog.
                state.aquireLock(selectedDuration);
                dispose();
            }            
        });
        p.add(button);
        add(p);
        pack();
    }

    private void remainingMode() {
        setTitle(langBundle.getString("LockPopup.youHaveTheLock"));
        getContentPane().removeAll();
        setLayout(new VerticalLayout());
        
        add(Box.createVerticalStrut(10));
        JLabel remainingTitle = new JLabel(langBundle.getString("LockPopup.remainingTime"));
        remainingTitle.setFont(remainingTitle.getFont().deriveFont(Font.PLAIN, 14));
        remainingTitle.setHorizontalAlignment(SwingConstants.CENTER);
        add(remainingTitle);
        add(Box.createVerticalStrut(5));
        // The text is set right away so the label is not blank during the first second.
        final JLabel remaining = new JLabel(remainingTime());
        remaining.setFont(remaining.getFont().deriveFont(Font.BOLD, 18));
        remaining.setHorizontalAlignment(SwingConstants.CENTER);
        add(remaining);
        add(Box.createVerticalStrut(10));
        // Fires every 1000 ms on the Swing event thread; once the lock is gone, it stops itself,
        // clears the field so dispose skips it, and swaps the content to lock mode.
        timer = new Timer(1000, evt -> {
            if (state.isLocked()) {
                remaining.setText(remainingTime());
            } else {
                timer.stop();
                timer = null;
                lockMode();
            }
        });
        timer.start();

        JPanel p = new JPanel(new FlowLayout());
        JButton button = new JButton(new AbstractAction(langBundle.getString("LockPopup.releaseLock"), new HiDpiIcon(URLS.createURL("icon:t16/lock3.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                state.releaseLock();
                dispose();
            }            
        });
        // The struts widen the row so the single button stays centred with room on each side.
        p.add(Box.createHorizontalStrut(75));
        p.add(button);
        p.add(Box.createHorizontalStrut(75));
        add(p);

        pack();
    }
    
    /**
     * Formats the remaining milliseconds, with negatives clamped to zero and leading zero units
     * dropped: 3,723,000 gives "1h 2m 3s", 125,000 gives "2m 5s", and 4,000 gives "4s", while
     * minutes still show when hours do, e.g. 3,605,000 gives "1h 0m 5s".
     */
    private String remainingTime() {
        long time = Math.max(0, state.getRemainingTime());
        StringBuilder sb = new StringBuilder();
        long hours = time / (60 * 60 * 1000);
        long minutes = (time % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (time % (60 * 1000)) / 1000;
        if (hours > 0) {
            sb.append(hours).append("h "); 
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m "); 
        }
        sb.append(seconds).append("s"); 
        return sb.toString();
    }
}
