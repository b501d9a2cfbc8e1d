/*
 * A settings panel that lets the user reorder the navi panels of a UINaviBar and choose which ones
 * are shown. The constructor copies the bar's panels into a two-column table: a visibility
 * checkbox and the panel itself. Rows are listed in reverse index order. Rows are reordered with
 * the toolbar arrows or by drag-and-drop inside the table; both only move rows in the table model.
 * OK applies the table to the bar, writes the order to ApplicationProperties on a SwingWorker, and
 * invokes the close callback. Cancel only invokes the callback, so the bar stays as it was.
 */
package galvovan.sidebars;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

/**
 * Changes into what and in which order things should be showed in the
 * PelrabexNaviBar.
 * 
 */
public class PelrabexNaviBarSettings extends javax.swing.JPanel {

    /**
     * Looked up once, when the class is initialised; supplies the localized OK and Cancel button
     * texts.
     */
    private static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /** The navibar that will be changed */
    private UINaviBar changeBar;
    /**
     * Invoked by both the OK and the Cancel handler.
     */
    private CloseCallback closeCallback;
    /** table model for the table showing all navipanels */
    private DefaultTableModel model;

    /** Creates new form PelrabexNaviBarSettings */
    public PelrabexNaviBarSettings(UINaviBar toChange, CloseCallback closeCallback) {
        // Must run first, because it creates the table and toolbar that the rest of the
        // constructor configures.
        initComponents();
        changeBar = toChange;
        this.closeCallback = closeCallback;
        Vector tableData = new Vector();
        // Walks the panels from the highest index down, so row 0 holds the last panel; with 3
        // panels the rows are panel 2, panel 1, panel 0.
        for (int i = toChange.getNaviPanelCount() - 1; i >= 0; i--) {
            UINaviPanel p = toChange.getNaviPanel(i);
            boolean isVisible = toChange.isShowing(p);
            Vector row = new Vector();
            // Autoboxed to Boolean, the class declared for column 0, so the cell renders and edits
            // as a checkbox.
            row.add(isVisible);
            row.add(p);
            tableData.add(row);
        }

        Vector colNames = new Vector();
        colNames.add(" ");
        colNames.add(" ");
        // Replaces the placeholder model set in initComponents.
        model = new DefaultTableModel(tableData, colNames) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return Boolean.class;
                } else {
                    return UINaviPanel.class;
                }
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the visibility checkbox is editable; the panel column changes only by
                // moving whole rows.
                if (column == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDragEnabled(true);
        // Keeps the checkbox column narrow; the panel title column takes the remaining width.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));
        // Without this renderer the panel column would show the panel's toString; it shows its
        // title instead.
        table.setDefaultRenderer(UINaviPanel.class, new UITableCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((UINaviPanel) value).getTitle());
            }
        });
        table.setTransferHandler(new ATransferHandler());
        // With DropMode.ON the drop location reports the row under the cursor, which importData
        // uses as the target index.
        table.setDropMode(DropMode.ON);
        ((UIToolBar) jToolBar1).addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/arrow_up.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        });
        ((UIToolBar) jToolBar1).addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/arrow_down.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        });
    }

    /**
     * Empty; does nothing when called.
     */
    public static void load() {
    }

    /**
     * Change the navibar so that it matches what we have wanted
     */
    private void doChanges() {
        int size = model.getRowCount();
        for (int i = 0; i < size; i++) {
            UINaviPanel panel = (UINaviPanel) model.getValueAt(i, 1);
            // Maps row i back to bar index size - i - 1, undoing the constructor's reversal; with
            // 3 rows, row 0 goes to index 2 and row 2 to index 0.
            changeBar.moveNaviPanel(panel, size - i - 1);
            // Unboxes the checkbox value to decide between show and hide for each panel.
            if ((Boolean) model.getValueAt(i, 0)) {
                changeBar.show(panel);
            } else {
                changeBar.hide(panel);
            }
        }
    }

    private void save() {
        int size = model.getRowCount();
        for (int i = 0; i < size; i++) {
            UINaviPanel panel = (UINaviPanel) model.getValueAt(i, 1);

            // Only NaviWrapper panels have their position stored, keyed by their ID; other panels
            // are skipped.
            if (panel instanceof NaviWrapper) {
                NaviWrapper wrapper = (NaviWrapper) panel;
                // Uses the same size - i - 1 index as doChanges, so the stored order matches the
                // order applied to the bar.
                ApplicationProperties.setInt("navigation.bar.order.prefix." + wrapper.getID(), size - i - 1);
            }
        }
        // Written once, after every position has been set.
        ApplicationProperties.storeProperties();
    }

    private void moveUp() {
        int selected = table.getSelectedRow();
        if (selected != -1) {
            // On the top row the target stays 0, so moveRow leaves the model unchanged.
            int to = selected > 0 ? selected - 1 : 0;
            model.moveRow(selected, selected, to);
            // Reselects the moved row so repeated clicks keep moving the same panel.
            table.getSelectionModel().setSelectionInterval(to, to);
        }
    }

    private void moveDown() {
        int selected = table.getSelectedRow();
        if (selected != -1) {
            // On the last row the target stays at selected, so the row does not move.
            int to = selected < table.getRowCount() - 1 ? selected + 1 : selected;
            model.moveRow(selected, selected, to);
            table.getSelectionModel().setSelectionInterval(to, to);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        cancelButton = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        // Created as a UIToolBar so the constructor's casts to UIToolBar for addLeft hold.
        jToolBar1 = new UIToolBar(javax.swing.SwingConstants.HORIZONTAL);

        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(table);

        cancelButton.setText(langBundle.getString("Cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jButton1.setText(langBundle.getString("OK"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jToolBar1.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButton1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, jButton1});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(jButton1))
                    .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Applies the table to the bar on the event thread before the background save starts.
        doChanges();
        //Put the config of the naviBar into application properties.
        (new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                // Runs off the event thread, so writing and storing the properties does not block
                // the UI.
                save();
                return null;
            }
        }).execute();

        // Called right after execute, without waiting for the save to finish.
        closeCallback.closeButtonPressed();
    }//GEN-LAST:event_jButton1ActionPerformed

    /** Handles events from cancelButton */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Closes without calling doChanges or save, so edits made in the table are discarded.
        closeCallback.closeButtonPressed();
    }//GEN-LAST:event_cancelButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JTable table;
    // End of variables declaration//GEN-END:variables

    public static interface CloseCallback {

        /** Get called when this panels post - intended to be used to close the navibar behind with */
        public void closeButtonPressed();
    }

    /**
     * handle transfering from one index to another on the item stored at the index maked
     * via {@link Integer} objects.
     */
    class ATransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            // Only move is offered, so a drag within the table relocates a row rather than copying
            // it.
            return MOVE;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {

            // Accepts the drag if any offered flavor matches the single flavor in
            // exportingFlavors.
            for (DataFlavor df : transferFlavors) {
                if (df.match(exportingFlavors.get(0))) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public Transferable createTransferable(JComponent comp) {
            // The transferable carries the selected row index, not the panel object.
            return new Transferable() {

                public DataFlavor[] getTransferDataFlavors() {
                    DataFlavor[] toRet = new DataFlavor[exportingFlavors.size()];
                    for (int i = 0; i < toRet.length; i++) {
                        toRet[i] = exportingFlavors.get(i);
                    }
                    return toRet;
                }

                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    // Checks against the list of flavors this transferable offers.
                    if (exportingFlavors.contains(flavor)) {
                        return true;
                    }
                    return false;
                }

                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

                    if (flavor.equals(exportingFlavors.get(0))) {
                        // Autoboxed to Integer; reads the selection at the time the data is
                        // requested.
                        return table.getSelectedRow();
                    } else {
                        throw new UnsupportedFlavorException(flavor);
                    }
                }
            };
        }

        @Override
        public void exportDone(JComponent c, Transferable contents, int action) {
            // Clears the selection once the drag ends.
            table.clearSelection();
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                // Refuses pastes and transfers without the expected flavor, leaving the model
                // unchanged.
                if (support.isDrop() == false || canImport(support) == false) {
                    return false;
                }

                //get from & to indexes
                int moveTo = ((JTable.DropLocation) support.getDropLocation()).getRow();
                // The Integer produced by getTransferData, the dragged row's index.
                Integer from = (Integer) support.getTransferable().getTransferData(exportingFlavors.get(0));
                // Moves the single row from its old index to the drop row; with 3 rows, from 0 to
                // 2 puts the first panel last.
                model.moveRow(from, from, moveTo);
                return true;
            } catch (UnsupportedFlavorException ex) {
                // A failed transfer is logged, the drop is refused and the table keeps its order.
                Logger.getLogger(PelrabexNaviBarSettings.class.getName()).log(Level.WARNING, "Error in dnd");
                return false;
            } catch (IOException ex) {
                Logger.getLogger(PelrabexNaviBarSettings.class.getName()).log(Level.WARNING, "Error in dnd");
                return false;
            }
        }
    }
    /**
     * Holds one flavor; the handler always uses index 0 both to offer data and to check incoming
     * drops.
     */
    private static List<DataFlavor> exportingFlavors = Arrays.asList(new DataFlavor[]{
                new DataFlavor(UINaviPanel.class, "")
            });
}
