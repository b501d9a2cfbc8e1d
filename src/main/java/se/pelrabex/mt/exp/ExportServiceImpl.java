/*
 * Exports models of the current workspace to a .bmt file through the store's MTExportService.
 * showExportDialog lists the workspace's model headers by title, all selected at first, and passes
 * the chosen IDs on. The package-level export asks for the file, adds the extension when it is
 * missing, and reports success or the IOException. The public export builds and runs the
 * MTExportConfig and can be called without any dialog.
 */
package se.pelrabex.mt.exp;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * File &gt; Export of chosen models of the current workspace, with their symbols, to a .bmt export file,
 * written by the store's {@link MTExportService}.
 */
public class ExportServiceImpl implements ExportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getTitle() {
        return langBundle.getString("ExportServiceImpl.title");
    }

    @Override
    public ExportConfig createConfig() {
        return new ExportConfig() {
        };
    }

    /** Lets the user choose the models, all chosen at first, then the file. */
    @Override
    public void showExportDialog(Frame owner, ExportConfig config) {
        MTStore store = ExtensionFramework.getStore();
        JList<MTModelHeader> list = new JList<>(store.getModelStore()
                .findModelHeaders(store.getCurrentWorkspace().findModelIDs()).toArray(new MTModelHeader[0]));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(l, ((MTModelHeader) value).getTitle(), index, selected, focus);
            }
        });
        // Selects every row from 0 to the last one, so confirming at once exports the whole
        // workspace.
        list.setSelectionInterval(0, list.getModel().getSize() - 1);
        // Requires both OK and a non-empty selection, so an empty workspace or a cleared list
        // exports nothing.
        if (JOptionPane.showConfirmDialog(owner, new JScrollPane(list), getTitle(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !list.isSelectionEmpty()) {
            // IDs are passed in list order.
            export(owner, getTitle(), list.getSelectedValuesList().stream().map(MTModelHeader::getID).toList());
        }
    }

    /** Asks for the .bmt file and exports the models to it. */
    static void export(Component owner, String title, Collection<Long> modelIDs) {
        File file = UISwingUtils.selectFile(owner, JFileChooser.SAVE_DIALOG, null, title, langBundle.getString("Export"),
                "MT Export", new String[]{".bmt"});
        // A null file means the chooser was cancelled.
        if (file == null) {
            return;
        }
        // The check is case-sensitive, so "models" becomes "models.bmt" and "a.BMT" becomes
        // "a.BMT.bmt".
        if (!file.getName().endsWith(".bmt")) {
            file = new File(file.getParentFile(), file.getName() + ".bmt");
        }
        try {
            export(modelIDs, file);
            // The success message appears only when the export returned without an IOException.
            JOptionPane.showMessageDialog(owner, langBundle.getString("Export_completed_successfully."), title,
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            ExceptionHandler.show(ex);
        }
    }

    /** Writes the models of the current workspace with the given IDs, and their symbols, to the .bmt file. */
    public static void export(Collection<Long> modelIDs, File file) throws IOException {
        MTExportService service = ExtensionFramework.getService(MTExportService.class);
        MTExportConfig config = service.createConfig();
        // Models are selected by ID from the current workspace's query, so the IDs must belong to
        // that workspace.
        config.addContent(MTModel.class, ExtensionFramework.getStore().getCurrentWorkspace().createQuery().models().select(modelIDs));
        config.setExportFile(file);
        // The file is written without the removal history.
        config.setExportRemovalHistory(false);
        service.runExport(config);
    }
}
