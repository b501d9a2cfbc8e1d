/*
 * Builds a status strip for a frame's edge: keyed text entries on the left, keyed components in
 * the middle, and on the right the progress of the first pending task followed by a row of status
 * icons. Callers add content through the show and remove methods. Each method stores the entry in
 * an ordered map or list and then rebuilds the affected panels from scratch. The bar registers
 * itself as a property-change listener on every task and icon it shows, so task text, progress and
 * completion, and icon image, clickability and visibility, flow back into the matching labels.
 * Futures are wrapped in a thread that waits on them and reports completion on the event thread.
 */
package galvovan.gui;

import galvovan.gui.objectinfo.StatusAvatarIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The StatusBar displays a row of various status information.
 *
 * It has a left aligned text part, which could contain a list of text separated
 * by a vertical line (|).
 *
 * On the right side, there are icons with added events etc.
 *
 * The status bar also has capability to display information about the progress
 * of various tasks.
 *
 *
 */
@SuppressWarnings("serial")
public class StatusBar extends JPanel implements PropertyChangeListener {

    private final static Logger LOG = Logger.getLogger(StatusBar.class.getName());
    /**
     * Keyed by provider, so a later showText with the same key replaces the text in place.
     * LinkedHashMap keeps first-insertion order, which is the left-to-right order on screen.
     */
    private final Map<Object, String> textContent;
    private final Map<Object, JComponent> componentContent;
    /**
     * Pending tasks in the order they were shown. Only index 0 is drawn, and an entry leaves the
     * list only when it fires complete=true.
     */
    private final List<Shell.StatusProgress> actions;
    /**
     * The task now drawn in the progress panel. propertyChange applies text and progress events
     * from this task only, and the field is left as is when the list empties.
     */
    private Shell.StatusProgress currentAction;
    /**
     * Kept so the next layoutProgress can detach it from progressPanel before rebuilding.
     */
    private MouseAdapter currentOnClickListener;
    private final List<Shell.StatusIcon> iconContent;
    /**
     * Links each laid-out icon to its label so icon, clickable and visible events can reach it.
     * Every layoutIcons clears and refills it.
     */
    private final Map<Shell.StatusIcon, JLabel> iconLabels;    
    private final JPanel textPanel;
    private final JPanel componentPanel;
    private final JPanel progressPanel;
    private final JPanel iconsPanel;
    /**
     * Both this and progressLabel are null while no task is shown, and propertyChange checks for
     * that before updating them.
     */
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JLabel languageCode;
    

    /**
     * Nests the panels: text at the west, components in the centre, and at the east a panel whose
     * empty filler pushes the progress row right, followed by the icon row.
     */
    public StatusBar() {
        super();
        setLayout(new BorderLayout());
        setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);

        JPanel content = new JPanel(new BorderLayout());
        // A 1px line along the top only, plus 3px padding on all sides.
        content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        content.setOpaque(false);
        textContent = new LinkedHashMap<>();
        componentContent = new LinkedHashMap<>();
        actions = new ArrayList<>();
        iconContent = new ArrayList<>();
        iconLabels = new HashMap<>();
        add(content, BorderLayout.CENTER);
        textPanel = new JPanel(new HorizontalLayout());
        textPanel.setOpaque(false);
        content.add(textPanel, BorderLayout.WEST);
        componentPanel = new JPanel(new HorizontalLayout());
        componentPanel.setOpaque(false);
        content.add(componentPanel, BorderLayout.CENTER);

        JPanel right = new JPanel(new BorderLayout());
        right.setOpaque(false);
        content.add(right, BorderLayout.EAST);
        progressPanel = new JPanel(new HorizontalLayout(5));
        progressPanel.setOpaque(false);

        JPanel inner = new JPanel(new BorderLayout());
        inner.setOpaque(false);
        JPanel p = new JPanel();
        p.setOpaque(false);
        inner.add(p, BorderLayout.CENTER);
        inner.add(progressPanel, BorderLayout.EAST);

        right.add(inner, BorderLayout.CENTER);
        iconsPanel = new JPanel(new HorizontalLayout());
        iconsPanel.setOpaque(false);
        right.add(iconsPanel, BorderLayout.EAST);
    }

    /**
     * True while any shown task has not yet reported completion.
     */
    public boolean isRunningActions() {
        return !actions.isEmpty();
    }

    /**
     * Gives the text of each pending task in queue order; a null entry is rendered as "[null]".
     */
    public List<String> getRunningActionDescriptions() {
        return actions.stream()
                .map(this::formatActionDescription)
                .collect(Collectors.toList());
    }
    
    private String formatActionDescription(Shell.StatusProgress action) {
        return (action != null) ? String.format("%s", action.getText()) : "[null]"; 
    }
    
    /**
     * A new key is appended at the right end; an existing key keeps its slot. The whole text row
     * is re-rendered either way.
     */
    public final void showText(Object provider, String text) {
        textContent.put(provider, text);
        layoutText();
    }

    /**
     * Re-lays out the text only if an entry was actually removed.
     */
    public final void removeText(String provider) {
        if (textContent.remove(provider) != null) {
            layoutText();
        }
    }

    public final JComponent getComponent(Object provider) {
        return componentContent.get(provider);
    }

    /**
     * As with text, reusing a provider key swaps the component in its existing slot.
     */
    public final void showComponent(Object provider, JComponent c) {
        componentContent.put(provider, c);
        layoutComponents();
    }

    public final void removeComponent(String provider) {
        if (componentContent.remove(provider) != null) {
            layoutComponents();
        }
    }

    /**
     * Tasks queue behind one another. The new task is drawn at once only if the list was empty;
     * otherwise it waits until every earlier task completes.
     */
    public final void showProgress(final Shell.StatusProgress action) {
        actions.add(action);
        layoutProgress();
        action.addPropertyChangeListener(this);
    }

    /**
     * The FutureProgress starts its waiting thread in its constructor and shows an indeterminate
     * bar until the future finishes.
     */
    public final void showProgress(Future f, String text) {
        showProgress(new FutureProgress(f, text));
    }

    public final void showIcon(Shell.StatusIcon icon) {
        // Inserting at index 0 puts the most recently shown icon leftmost in the icon row.
        iconContent.add(0, icon);
        layoutIcons();
        icon.addPropertyChangeListener(this);
    }

    public final void removeIcon(Shell.StatusIcon icon) {
        icon.removePropertyChangeListener(this);
        iconContent.remove(icon);
        layoutIcons();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Events arrive both from tasks (text, progress, complete) and from icons (icon, language,
        // clickable, visible).
        if (evt.getSource() instanceof Shell.StatusProgress) {
            Shell.StatusProgress action = (Shell.StatusProgress) evt.getSource();
            // Queued tasks' text and progress events are ignored here, because layoutProgress
            // reads those values afresh when the task reaches the front.
            if (action == currentAction) {
                if("text".equals(evt.getPropertyName()) && progressLabel != null) {
                    progressLabel.setText((String)evt.getNewValue());
                } else if ("progress".equals(evt.getPropertyName()) && progressBar != null) {
                    int val = (Integer) evt.getNewValue();
                    // A negative value means unknown progress (FutureProgress always reports -1)
                    // and switches the bar to indeterminate mode; 0 or more sets the bar's value.
                    if (val >= 0) {
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(val);
                    } else {
                        progressBar.setIndeterminate(true);
                    }
                }
            }
            // Completion is handled for any task, shown or queued. The task is detached and
            // dropped, and layoutProgress draws the new head. For example, completing A in [A, B]
            // redraws the panel with B.
            if ("complete".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
                action.removePropertyChangeListener(this);
                actions.remove(action);
                layoutProgress();
            }
        } else if (evt.getSource() instanceof Shell.StatusIcon) {
            Shell.StatusIcon icon = (Shell.StatusIcon) evt.getSource();
            // Property names not listed below are ignored.
            switch(evt.getPropertyName()) {
                case "icon":
                    final JLabel label =  iconLabels.get(icon);
                    if (label != null) {
                        label.setIcon((Icon) evt.getNewValue());
                    }
                    break;
                case "language":
                    final JLabel langLabel = languageCode;
                    if (langLabel != null) {
                        langLabel.setText((String)evt.getNewValue());
                    }
                    break;
                case "clickable": 
                    updateClickable(icon);
                    break;
                case "visible":
                    updateVisibility(icon);
                    break;

            }
           
        }
    }

    /**
     * Puts the avatar icon at the start of the text panel, padded 3px on each side, rather than in
     * the icon row. It is called from layoutText right after that panel is cleared. Popups anchor
     * at the top centre of its label.
     */
    private void layoutUserAvatar() {
        StatusAvatarIcon statusAvatarIcon = null;
        // Keeps the last match; because showIcon inserts at the front, that is the earliest-shown
        // avatar icon.
        for (Shell.StatusIcon i : iconContent) {
            if (i instanceof StatusAvatarIcon) {
                statusAvatarIcon = (StatusAvatarIcon) i;
            }
        }
        if (statusAvatarIcon != null) {
            textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            final JLabel iconLabel = new JLabel("", statusAvatarIcon.getIcon(), SwingConstants.LEFT);
            textPanel.add(iconLabel);
            textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            // Registering the label here is what lets updateClickable and icon events find it.
            iconLabels.put(statusAvatarIcon, iconLabel);
            updateClickable(statusAvatarIcon);
            statusAvatarIcon.setPopupUtil(new Shell.PopupUtil() {

                @Override
                public Component getComponent() {
                    return iconLabel;
                }

                @Override
                public Point getLocation() {
                    return new Point(iconLabel.getWidth() / 2, 0);
                }
            });
        }
    }

    /**
     * Because layoutIcons calls this right after clearing iconsPanel, the language label, showing
     * the code as text beside the icon's image, comes first in the icon row. As with the avatar,
     * the last match in iconContent wins.
     */
    private void layoutLanguage() {
        SwitchLanguageIcon switchLanguageIcon = null;
        for (Shell.StatusIcon i : iconContent) {
            if (i instanceof SwitchLanguageIcon) {
                switchLanguageIcon = (SwitchLanguageIcon) i;
            }
        }
        if (switchLanguageIcon != null) {                                   
            final JLabel switchLanguage = new JLabel(switchLanguageIcon.getLanguageCode(),SwingConstants.RIGHT );
            switchLanguage.setIcon(switchLanguageIcon.getIcon());
            iconsPanel.add(switchLanguage);
            iconLabels.put(switchLanguageIcon, switchLanguage);
            updateClickable(switchLanguageIcon);
            updateVisibility(switchLanguageIcon);
            switchLanguageIcon.setPopupUtil(new Shell.PopupUtil() {
                @Override
                public Component getComponent() {
                    return switchLanguage;
                }

                @Override
                public Point getLocation() {
                      return new Point(switchLanguage.getWidth() / 2, 0);
                }
            });  
            // Language changes also reach this label through a listener on the icon's own support
            // object, which writes the new code straight into the label text.
            switchLanguageIcon.getPropertyChangeSupport().addPropertyChangeListener("language", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    switchLanguage.setText(evt.getNewValue().toString());
                }
            });
        }
    }

    /**
     * Rebuilds the text panel. The avatar goes first, then each text in map order, upper-cased at
     * 13pt with 3px gaps and a "|" label between neighbours. For example, entries "a" and "b" give
     * A | B.
     */
    private void layoutText() {
        textPanel.removeAll();
        layoutUserAvatar();
        boolean first = true;
        for (String s : textContent.values()) {
            // A separator goes before every entry except the first.
            if (!first) {
                JLabel sep = new JLabel("|");
                sep.setFont(sep.getFont().deriveFont(13f));
                textPanel.add(sep);
            }
            first = false;
            textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            JLabel l = new JLabel(s.toUpperCase());            
            l.setFont(l.getFont().deriveFont(13f));
            textPanel.add(l);
            textPanel.add(Box.createRigidArea(new Dimension(3, 0)));
        }
        textPanel.revalidate();
        textPanel.repaint();
    }

    /**
     * Each component is preceded by a 10px strut, including the first.
     */
    private void layoutComponents() {
        componentPanel.removeAll();
        for (JComponent c : componentContent.values()) {
            componentPanel.add(Box.createHorizontalStrut(10));
            componentPanel.add(c);            
        }
        textPanel.revalidate();
        textPanel.repaint();
    }

    /**
     * Rebuilds the progress row for the task at the head of the queue: its label, a 5px gap, an
     * optional action icon, a 100px-wide bar, an optional close icon and 20px of trailing space.
     * The previous click listener is detached first, so a click cannot run an earlier task's
     * action.
     */
    private void layoutProgress() {
        if (currentOnClickListener != null) {
            progressPanel.removeMouseListener(currentOnClickListener);
        }
        progressPanel.removeAll();
        if (!actions.isEmpty()) {
            currentAction = actions.get(0);
            progressLabel = new JLabel(currentAction.getText());
            progressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            progressPanel.add(progressLabel);
            progressPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
            progressBar.setPreferredSize(new Dimension(100, 1));
            // Initial bar state follows the same rule as progress events: negative means
            // indeterminate.
            if (currentAction.getProgress() >= 0) {
                progressBar.setIndeterminate(false);
                progressBar.setValue(currentAction.getProgress());
            } else {
                progressBar.setIndeterminate(true);
            }
            // With an on-click action, a left-button click anywhere on the panel runs it. If the
            // action's small icon is an Icon, it is shown before the bar.
            final Action onClickAction = currentAction.getOnClickAction();
            if (onClickAction != null) {
                currentOnClickListener = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            onClickAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    }
                };
                Object icon = onClickAction.getValue(Action.SMALL_ICON);
                if (icon != null && icon instanceof Icon) {
                    JLabel label = new JLabel("", (Icon) icon, SwingConstants.LEFT);
                    progressPanel.add(label);
                }
                progressPanel.addMouseListener(currentOnClickListener);
                progressPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            progressPanel.add(progressBar);
            // The close icon calls abort on whatever currentAction is at the moment of the click.
            if (currentAction.isAbortable()) {
                JLabel label = new JLabel("", new HiDpiIcon(URLS.createURL("icon:t16/close.png")), SwingConstants.LEFT);
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        currentAction.abort();
                    }
                });
                progressPanel.add(label);
            }
            progressPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        } else {
            // With no tasks left, the null bar and label make propertyChange skip updates, and the
            // panel stays empty.
            currentOnClickListener = null;
            progressBar = null;            
            progressLabel = null;
        }
        progressPanel.revalidate();
        progressPanel.repaint();
    }

    /**
     * Rebuilds every icon label. Text is laid out again because the avatar lives in the text
     * panel, and layoutLanguage puts the language label at the head of the row. The loop then
     * skips the avatar and adds a 14px strut where the language icon sits in the list.
     */
    private void layoutIcons() {
        iconsPanel.removeAll();
        iconLabels.clear();
        layoutText();
        layoutLanguage();
        for (final Shell.StatusIcon icon : iconContent) {
            if (icon instanceof StatusAvatarIcon) {
                continue;
            }
            if (icon instanceof SwitchLanguageIcon) {
                iconsPanel.add(Box.createHorizontalStrut(14));
                continue;
            }
            // Each remaining icon gets a label with its visibility and optional tooltip, followed
            // by a 5px gap.
            final JLabel l = new JLabel("", icon.getIcon(), SwingConstants.LEFT);
            l.setVisible(icon.isVisible());
            if (icon.getToolTipText().isPresent()) {
                l.setToolTipText(icon.getToolTipText().get()); 
            }                            
            iconLabels.put(icon, l);
            iconsPanel.add(l);
            iconsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            updateClickable(icon);
            icon.setPopupUtil(new Shell.PopupUtil() {

                @Override
                public Component getComponent() {
                    return l;
                }

                @Override
                public Point getLocation() {
                      return new Point(l.getWidth() / 2, 0);
                }
            });
        }
        iconsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        iconsPanel.revalidate();
        iconsPanel.repaint();
    }

    /**
     * Strips every mouse listener from the label and resets the cursor, so repeated calls don't
     * stack handlers. If the icon is clickable, it then adds a hand cursor and a listener that
     * calls clicked on mouse release.
     */
    private void updateClickable(final Shell.StatusIcon icon) {
        final JLabel label = iconLabels.get(icon);
        if (label != null) {
            for (MouseListener ml : label.getMouseListeners()) {
                label.removeMouseListener(ml);
            }
            label.setCursor(Cursor.getDefaultCursor());
            if (icon.isClickable()) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        icon.clicked();
                    }
                });
            }
        }
    }
    
    /**
     * Has no effect for icons without a laid-out label.
     */
    private void updateVisibility(Shell.StatusIcon icon) {
        final JLabel label = iconLabels.get(icon);
        if (label != null) { 
            label.setVisible(icon.isVisible());
        }
    }

    /**
     * Adapts a Future to a task. The thread started by the constructor blocks on get. Whether the
     * future succeeds, fails or is cancelled, it then fires complete=true on the event thread,
     * where the bar's listener removes it. Progress is fixed at -1, so the bar stays
     * indeterminate.
     */
    private class FutureProgress extends Thread implements Shell.StatusProgress {

        private final PropertyChangeSupport pcs;
        private final String text;
        private boolean complete = false;
        private final Future f;

        public FutureProgress(final Future f, String text) {
            super();
            pcs = new PropertyChangeSupport(this);
            this.text = text;
            this.f = f;
            setName("StatusBar.FutureProgress");
            // The completion event is posted through invokeLater. So when this is built on the
            // event thread inside showProgress, the bar's listener is registered before that event
            // can run.
            start();
        }

        @Override
        public void run() {
            try {
                f.get();
            } catch (Throwable th) {
                LOG.warning("StatusBar.FutureProgress action threw exception: " + th);
            } finally {
                // Setting the flag and firing inside invokeLater keeps the listener's list and
                // panel changes on the event thread.
                SwingUtilities.invokeLater(() -> {
                    complete = true;
                    pcs.firePropertyChange("complete", false, true);
                });                
            }
        }

        public boolean isComplete() {
            return complete;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public int getProgress() {
            return -1;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }

    /**
     * A status icon with a fixed forbidden-sign image that reports itself visible and clickable.
     * It keeps no listeners, so it never fires change events.
     */
    private class ErrorIcon implements Shell.StatusIcon {

        private final Icon icon;
        private Throwable throwable;

        public ErrorIcon() {
            super();
            icon = new HiDpiIcon(URLS.createURL("icon:t16/sign_forbidden.png"));
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }

        @Override
        public void setPopupUtil(Shell.PopupUtil popupUtil) {

        }

        @Override
        public Icon getIcon() {
            return icon;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void clicked() {

        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {

        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {

        }

        /**
         * Get icon visibility
         *
         * @return NA for ErrorIcon - which should always be visible if it's set
         */
        @Override
        public boolean isVisible() {
            return true;
        }
    }

    /**
     * Opens a demo frame with the bar at the bottom. It shows text entries with one removed and
     * one replaced in place, an error icon, and two sleeping workers shown as tasks.
     */
    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    JFrame frame = new JFrame();
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.getContentPane().setLayout(new BorderLayout());
                    frame.getContentPane().add(new JPanel(), BorderLayout.CENTER);
                    StatusBar status = new StatusBar();
                    frame.getContentPane().add(status, BorderLayout.SOUTH);

                    status.showText("user", "Sample User");
                    status.showText("repository", "Processmodeller");
                    status.showText("test", "foo");
                    status.showText("workspace", "Default workspace");

                    status.removeText("test");

                    status.showText("repository", "Ledningssystem");
                    status.showIcon(status.new ErrorIcon());
                    
                    
                    SwingWorker w = new SwingWorker() {

                        @Override
                        protected Object doInBackground() throws Exception {
                            Thread.sleep(2000);
                            return null;
                        }
                    };
                    w.execute();
                    // Both workers run at once, but Task 02 waits in the queue and is drawn only
                    // after Task 01 completes at about 2s. It stays until about 4s, when its done
                    // also replaces the workspace text.
                    status.showProgress(w, "Task 01");

                    w = new SwingWorker() {
                        @Override
                        protected Object doInBackground() throws Exception {
                            Thread.sleep(4000);
                            return null;
                        }

                        @Override
                        protected void done() {
                            status.showText("workspace", "Snapshot 01");
                        }
                    };
                    w.execute();
                    status.showProgress(w, "Task 02");


                    frame.setSize(800, 600);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                }
            });
    }
}
