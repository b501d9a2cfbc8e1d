/*
 * Popup that lists the store's current languages in a single-selection list, preselects the
 * current language and makes the selected one current when it confirms or hides. The constructor
 * fills the list model once, so languages added after the popup opens are not shown. A single left
 * click on a row closes the popup with close(true); onConfirm and onHide both call switchLanguage,
 * while onCancel changes nothing.
 */
package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SwitchLanguagePopup extends UIPopup {

    private final MTStore store;
    private final JList list;

    public SwitchLanguagePopup(Window parent, MTStore store) {
        super(parent, false, true);
        this.store = store;

        setLayout(new BorderLayout());
        DefaultListModel model = new DefaultListModel();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            model.addElement(lang);
        }
        
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object o) {
                // The font is enlarged to 14 points on every render call.
                setFont(getFont().deriveFont(14f));
                MTLanguage lang = (MTLanguage) o;
                label.setText(lang.getTitle());
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    int index = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for points below the last one,
                    // so this bounds check stops clicks on empty space from closing the popup.
                    if (list.getCellBounds(index, index).contains(e.getPoint())) {
                        close(true);
                    }
                }
            }
        });

        add(list, BorderLayout.CENTER);

        Dimension dim = list.getPreferredSize();
        // Keeps the list at least 200 pixels wide; for example, a preferred width of 120 becomes
        // 200, while 260 stays 260.
        dim.width = Math.max(dim.width, 200);
        list.setPreferredSize(dim);

        // Selection is deferred to the event queue until construction has finished; the true
        // argument also scrolls the list to that row.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                list.setSelectedValue(store.getCurrentLanguage(), true);
            }
        });
    }

    protected void onCancel() {
        // Noop, do nothing
    }

    @Override
    protected void onConfirm() {
        switchLanguage();
    }
    
    /**
     * Hiding also commits the selection, so any hide switches to whatever row is selected.
     */
    protected void onHide() {
        switchLanguage();
    }
    
    private void switchLanguage() {
        MTLanguage lang = (MTLanguage) list.getSelectedValue();
        // With no selection, for example when the current language is not in the list, the store
        // is left unchanged.
        if (lang != null) {
            store.setCurrentLanguage(lang);
        }
    }
}
