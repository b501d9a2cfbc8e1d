package galvovan.sidebars.layersidebar;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A check box with three states, each shown by its own icon. A click tells
 * the item listeners; they decide the next state through
 * {@link #setState(TriBoolean)}, which itself tells no one.
 */
public class TriCheckbox extends JLabel implements ItemSelectable {

    private final Icon trueIcon;
    private final Icon falseIcon;
    private final Icon trulseIcon;
    private TriBoolean state = TriBoolean.TRUE;

    /**
     * @param trueIcon the icon of {@link TriBoolean#TRUE}
     * @param falseIcon the icon of {@link TriBoolean#FALSE}
     * @param trulseIcon the icon of {@link TriBoolean#TRULSE}
     */
    public TriCheckbox(Icon trueIcon, Icon falseIcon, Icon trulseIcon) {
        this.trueIcon = trueIcon;
        this.falseIcon = falseIcon;
        this.trulseIcon = trulseIcon;
        setHorizontalAlignment(SwingConstants.CENTER);
        setIcon(trueIcon);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled()) {
                    ItemEvent evt = new ItemEvent(TriCheckbox.this, ItemEvent.ITEM_STATE_CHANGED, state,
                            ItemEvent.SELECTED);
                    for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
                        l.itemStateChanged(evt);
                    }
                }
            }
        });
    }

    public TriBoolean getState() {
        return state;
    }

    public void setState(TriBoolean state) {
        this.state = state;
        setIcon(state == TriBoolean.TRUE ? trueIcon : state == TriBoolean.FALSE ? falseIcon : trulseIcon);
    }

    @Override
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    @Override
    public Object[] getSelectedObjects() {
        return state == TriBoolean.FALSE ? null : new Object[] {state};
    }
}
