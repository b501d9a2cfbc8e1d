/*
 * Lists the store's current permission groups in a combo box. Choosing a group makes it current in
 * the store and saves it in the background as the user's preferred group for the current
 * repository. accentuate draws attention with a pulsing orange border that stops when the mouse
 * enters; the animation drives setBorderOpacity by property name.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallback;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A simple combo list of MTPermissionGroups available for the logged in user.
 *
 * An MTStore is injected into the component, and the group combo box is
 * populated by listing the store's current permission groups.
 *
 * Each item in the combo has a users icon right next to the text.
 */
public class StatusGroupCombo extends JComboBox {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final Border defaultBorder;
    private Timeline accentuator;

    public StatusGroupCombo(MTStore store) {
        super();
        this.store = store;

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (MTPermissionGroup group : store.getCurrentPermissionGroups()) {
            model.addElement(group);
        }

        setModel(model);
        // The initial selection is set before the item listener is added, so building the combo
        // does not trigger switchGroup.
        setSelectedItem(store.getCurrentPermissionGroup());
        setRenderer(new UIListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Passes false for selected and focus so every row renders unselected. Each value
                // is cast to a permission group and shown as its title at 14pt with a users icon.
                super.getListCellRendererComponent(list, value, index, false, false);
                final MTPermissionGroup group = (MTPermissionGroup) value;
                setText(group.getTitle());
                setIcon(new HiDpiIcon(URLS.createURL("icon:o16/users.png")));
                setFont(getFont().deriveFont(14f));
                return this;
            }
        });
        
        addItemListener((ItemEvent evt) -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                switchGroup();
            }
        });

        // Widens the size computed from the loaded items and renderer by 50px.
        Dimension size = getPreferredSize();
        size.width += 50;
        setPreferredSize(size);
        // Captured before any accent, this is the base that every accent border wraps, and the
        // border restored when the timeline goes idle.
        defaultBorder = getBorder();
        
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                // Hovering stops any running pulse and drops the timeline.
                if (accentuator != null) {
                    accentuator.cancel();
                    accentuator = null;
                }
            }
        });
    }

    /**
     * Restarts the pulse. Any running timeline is cancelled, then a new one interpolates
     * borderOpacity from 255 to 64 over 300ms. It loops in reverse (255 to 64 to 255 and so on)
     * until cancelled, setting the value through setBorderOpacity.
     */
    public void accentuate() {
        if (accentuator != null) {
            accentuator.cancel();
            accentuator = null;
        }
        accentuator = new Timeline(this);
        accentuator.addPropertyToInterpolate("borderOpacity", 255f, 64f);
        accentuator.setDuration(300);
        accentuator.addCallback(new TimelineCallback() {
            @Override
            public void onTimelinePulse(float durationFraction, float timelinePosition) {
                // Do nothing
            }

            @Override
            public void onTimelineStateChanged(Timeline.TimelineState oldState, Timeline.TimelineState newState, float durationFraction, float timelinePosition) {
                if (newState == Timeline.TimelineState.IDLE) {
                    setBorder(defaultBorder);
                }
            }
        });
        accentuator.playLoop(Timeline.RepeatBehavior.REVERSE);
    }

    /**
     * Wraps the default border in a 2px brand-orange line whose alpha is the value truncated to
     * int; for example, 127.8 gives 127.
     */
    public void setBorderOpacity(float op) {
        final Color c = UIColorScheme.BRAND_ORANGE;
        setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(
                new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) op), 2), defaultBorder));
    }   
  
    /**
     * Makes the selected group current in the store at once, on the event thread. The worker then
     * sets the user setting "<repository UUID>.preferredGroup" to the group's UUID and saves the
     * user off the event thread. done only logs a failure or interruption.
     */
    private void switchGroup() {
        final MTPermissionGroup group = (MTPermissionGroup) getSelectedItem();
        final MTUser user = store.getCurrentUser();
        final MTRepository repo = store.getCurrentRepository();
        // A null selection changes nothing and saves nothing.
        if (group != null) {
            store.setCurrentPermissionGroup(group);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    user.setSetting(repo.getUUID() + ".preferredGroup", group.getUUID());
                    user.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }.execute();
        }
    }
}
