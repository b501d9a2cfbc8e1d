/*
 * Moves a layer by dragging its row onto another row of the table. The only data transferred is
 * the dragged row index, under a flavor private to this handler. Both the export and the drop
 * reject the last row. A drop calls LayerModel.moveRow, turns each returned layer type's new row
 * into a z-order for the sidebar, and then selects the target row. After dispose,
 * createTransferable and canImport refuse everything.
 */
package galvovan.sidebars.layersidebar;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.store.MTLayerType;

/**
 * Reorders the layers of the layer sidebar by dragging rows. The background
 * layer, the last row, neither moves nor has layers dropped below it.
 */
public class LayerSidebarTransferHandler extends TransferHandler {

    private static final Logger LOG = Logger.getLogger(LayerSidebarTransferHandler.class.getName());
    /**
     * The flavor is private to this class, so only rows exported by this handler can be dropped
     * here.
     */
    private static final DataFlavor ROW_FLAVOR = new DataFlavor(Integer.class, "Layer row");

    private JTable table;
    private LayerSidebar sidebar;
    private LayerModel layerModel;

    public LayerSidebarTransferHandler(JTable table, LayerSidebar sidebar, LayerModel layerModel) {
        this.table = table;
        this.sidebar = sidebar;
        this.layerModel = layerModel;
    }

    /**
     * Lets go of the table, sidebar and model.
     */
    public void dispose() {
        table = null;
        sidebar = null;
        layerModel = null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only moving is offered, never copying.
        return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Exactly one row must be selected, and it must not be the last row. For example, with 5
        // rows only rows 0 to 3 can be dragged.
        if (table == null || table.getSelectedRowCount() != 1
                || table.getSelectedRow() >= table.getRowCount() - 1) {
            return null;
        }
        // The row is captured when the drag starts, so later selection changes do not alter what
        // is moved.
        final Integer row = table.getSelectedRow();
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {ROW_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return ROW_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return row;
            }
        };
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Pastes are refused because support.isDrop() must be true.
        if (table == null || !support.isDrop() || !support.isDataFlavorSupported(ROW_FLAVOR)) {
            return false;
        }
        JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
        // Valid targets are rows 0 to rowCount - 2, for example rows 0 to 3 of 5; a location
        // outside every row is -1.
        return location.getRow() >= 0 && location.getRow() < table.getRowCount() - 1;
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        int from;
        try {
            from = (Integer) support.getTransferable().getTransferData(ROW_FLAVOR);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Could not read the dragged layer", ex);
            return false;
        }
        // the table drops ON rows: the dragged layer takes the place of the target row
        int to = ((JTable.DropLocation) support.getDropLocation()).getRow();
        // Dropping a row on itself does nothing. The source row is checked again against the
        // current row count.
        if (from == to || from < 0 || from >= table.getRowCount() - 1) {
            return false;
        }
        List<MTLayerType> changedTypes = layerModel.moveRow(from, to);
        Integer[] zOrders = new Integer[changedTypes.size()];
        for (int i = 0; i < changedTypes.size(); i++) {
            // The z-order is rowCount - 2 - row. With 5 rows, row 0 gets 3 and row 3 gets 0, so
            // the top row gets the highest z-order.
            zOrders[i] = layerModel.getRowCount() - 1 - layerModel.rowForLayerType(changedTypes.get(i)) - 1;
        }
        sidebar.switchLayerTypeZOrders(changedTypes, zOrders);
        // Selects the target row, which is where the moved layer now sits.
        table.getSelectionModel().setSelectionInterval(to, to);
        return true;
    }
}
