package se.pelrabex.mt.ui.tabs.nicetabs;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The component of a tab: icon and title, a mark while the page is unsaved, and a close button
 * on closable tabs. An attached tab is pinned: it cannot be closed or moved by the user.
 * Mouse events on it go on to the tabbed pane, so tabs still select and drag.
 */
public class DefaultTabComponent extends JPanel {

    private final JLabel label = new JLabel();
    private final boolean closable;
    private final boolean attached;
    /**
     * Kept in a field so removeNotify removes the same listener that addNotify added.
     */
    private final ChangeListener selectionListener = e -> updateForeground();
    private String title;
    private boolean dirty;
    private Color selectedForeground;
    private JTabbedPane pane;

    public DefaultTabComponent(String title, String tooltip, Icon icon, boolean closable, boolean attached) {
        super(new BorderLayout(4, 0));
        this.title = title;
        this.closable = closable;
        this.attached = attached;
        setOpaque(false);
        label.setIcon(icon);
        add(label, BorderLayout.CENTER);
        if (closable) {
            JButton close = new JButton(new HiDpiIcon(URLS.createURL("icon:t16/close.png")));
            close.setToolTipText(Babel.getInstance().getLanguageBundle().getString("Close"));
            close.setBorder(BorderFactory.createEmptyBorder());
            close.setContentAreaFilled(false);
            // Not focusable, so clicking close does not take focus from the page.
            close.setFocusable(false);
            close.setPreferredSize(new Dimension(16, 16));
            close.addActionListener(e -> closeRequested());
            add(close, BorderLayout.EAST);
        }
        updateLabel();
        setToolTipText(tooltip);
        MouseAdapter forward = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                forward(e);
            }
        };
        // the label has no listeners of its own, so its mouse events reach this component's listeners
        addMouseListener(forward);
        addMouseMotionListener(forward);
    }

    /** Called when the close button is pressed; removes the tab from its pane. */
    public void closeRequested() {
        // Does nothing while the component is not the tab component of a pane.
        if (pane != null && pane.indexOfTabComponent(this) >= 0) {
            pane.removeTabAt(pane.indexOfTabComponent(this));
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setTitle(String title) {
        this.title = title;
        updateLabel();
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    /** Marks the tab's page as unsaved. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        updateLabel();
    }

    /** The title colour while the tab is selected. */
    public void setSelectedForeground(Color color) {
        this.selectedForeground = color;
        updateForeground();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The pane is looked up each time the tab joins a hierarchy, so the listener follows a tab
        // moved to another pane.
        pane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
        if (pane != null) {
            pane.addChangeListener(selectionListener);
        }
        updateForeground();
    }

    @Override
    public void removeNotify() {
        // Dropping the listener keeps the old pane from holding this tab after it moves.
        if (pane != null) {
            pane.removeChangeListener(selectionListener);
            pane = null;
        }
        super.removeNotify();
    }

    private void updateLabel() {
        // A dirty tab titled "Model" shows "*Model".
        label.setText(dirty ? "*" + title : title);
    }

    private void updateForeground() {
        // Selected only when the pane has a selection and that selection is this tab.
        boolean selected = pane != null && pane.getSelectedIndex() >= 0
                && pane.indexOfTabComponent(this) == pane.getSelectedIndex();
        // Uses the selected colour if set, else the pane's foreground, else this component's own.
        label.setForeground(selected && selectedForeground != null ? selectedForeground
                : pane != null ? pane.getForeground() : getForeground());
    }

    private void forward(MouseEvent e) {
        // Drag events carrying a page are dispatched unconverted, and only when their source is a
        // tabbed pane; others are dropped.
        if (e instanceof MouseDragEventSupport) {
            // a drag that moved on to another pane: hand it to that pane
            if (e.getComponent() instanceof JTabbedPane target) {
                target.dispatchEvent(e);
            }
            return;
        }
        // Looked up per event, so the event goes to the pane that holds the tab now. Coordinates
        // are converted to that pane.
        JTabbedPane target = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
        if (target != null) {
            target.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, target));
        }
    }
}
