/*
 * Lists model headers in a single-selection list, showing each row as the header's title with an
 * icon drawn for its type. A click, or Enter, while a row is selected calls close(true), and
 * onConfirm then hands the selected header to the shell to open. Cancelling or hiding the popup
 * does nothing.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Lists the breakdown models of a symbol or relation; choosing one opens it.
 */
public class BreakdownsPopup extends UIPopup {

    /**
     * Each row's type icon is drawn at 16 by 16 pixels.
     */
    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    private final ShellImpl shell;
    private final JList<MTModelHeader> list;

    public BreakdownsPopup(ShellImpl shell, List<MTModelHeader> models) {
        super(shell.getShellFrame(), false, true);
        this.shell = shell;
        // The icon factory may be missing; the renderer checks for null, and rows then show text
        // only.
        DrawableIconFactory icons = ExtensionFramework.getService(DrawableIconFactory.class);
        list = new JList<>(models.toArray(new MTModelHeader[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list shows at most ten rows before it scrolls. For example, 3 headers give a 3-row
        // list and 25 headers give 10 rows.
        list.setVisibleRowCount(Math.min(10, models.size()));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                MTModelHeader m = (MTModelHeader) value;
                // The title is passed in place of the header, so the default renderer's text is
                // the title rather than the header object.
                super.getListCellRendererComponent(l, m.getTitle(), index, isSelected, cellHasFocus);
                // With no factory or no type, the icon is set to null and the row shows only its
                // title.
                setIcon(icons == null || m.getType() == null ? null : icons.createDrawableIcon(m.getType(), ICON_SIZE));
                return this;
            }
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // A click that leaves nothing selected does not close the popup.
                if (list.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        list.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && list.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        setContentPane(new JScrollPane(list));
        pack();
    }

    /** Opens the chosen model. */
    @Override
    protected void onConfirm() {
        // Nothing is opened when the popup is confirmed with no selection.
        MTModelHeader chosen = list.getSelectedValue();
        if (chosen != null) {
            shell.open(chosen);
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
