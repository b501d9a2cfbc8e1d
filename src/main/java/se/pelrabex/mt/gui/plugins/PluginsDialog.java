/*
 * Shows one table row per plug-in the server offers, backed by the shared plugins list and the
 * chosenVersions array, both indexed by row. The constructor sets each row's chosen version to the
 * last one the server lists. It then reads the installed versions from the jar manifests in the
 * plug-in folder before it builds the table. The version column edits chosenVersions through a
 * combo box that is refilled for each row. Install is enabled for a selected row with a chosen
 * version; it downloads the jar off the EDT, deletes that plug-in's old jars, writes the new one
 * and refreshes the row.
 */
package se.pelrabex.mt.gui.plugins;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extender.AdminPluginFramework;

/**
 * The administrator's plug-in manager: lists the plug-ins the server offers
 * with the installed version, and installs the chosen version into the
 * plug-in folder (system property "2c8.ext"), where the framework picks it up.
 */
public class PluginsDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(PluginsDialog.class.getName());
    /**
     * Column indices shared by the table model and the cell editor; their order is the order the
     * columns are shown in.
     */
    private static final int NAME = 0;
    private static final int INSTALLED = 1;
    private static final int VERSION = 2;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final List<PluginState> plugins;
    /**
     * Parallel to plugins, so table row i is plugins.get(i) and chosenVersions[i]. A plug-in with
     * no versions holds null here, which keeps Install disabled for its row.
     */
    private final String[] chosenVersions;
    private final PluginTableModel tableModel = new PluginTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton installButton = new JButton(langBundle.getString("PluginsDialog.install"));

    public PluginsDialog(JFrame parent, boolean modal, List<PluginState> plugins) {
        super(parent, modal);
        this.plugins = plugins;
        this.chosenVersions = new String[plugins.size()];
        for (int i = 0; i < plugins.size(); i++) {
            List<String> versions = plugins.get(i).getVersions();
            // The last entry of the server's list is the default choice, e.g. [1.0, 1.1, 2.0]
            // gives 2.0; an empty list gives null.
            chosenVersions[i] = versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
        // Runs before the table is built so the Installed column starts filled; it writes
        // installedVersion on the shared PluginState objects.
        readInstalledVersions();

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One editor serves every row, so its combo box is emptied and refilled with the edited
        // row's versions each time editing starts; super then selects the cell's current value.
        table.getColumnModel().getColumn(VERSION).setCellEditor(new DefaultCellEditor(new JComboBox<String>()) {
            @Override
            public Component getTableCellEditorComponent(JTable t, Object value, boolean selected, int row,
                    int column) {
                @SuppressWarnings("unchecked")
                JComboBox<String> combo = (JComboBox<String>) getComponent();
                combo.removeAllItems();
                plugins.get(row).getVersions().forEach(combo::addItem);
                return super.getTableCellEditorComponent(t, value, selected, row, column);
            }
        });
        // Install is re-evaluated on each selection change; setValueAt and the install worker call
        // updateButtons too.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        installButton.addActionListener(e -> installSelected());
        JButton closeButton = new JButton(langBundle.getString("Close"));
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(installButton);
        buttons.add(closeButton);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // No row is selected yet, so Install starts disabled.
        updateButtons();
    }

    /**
     * Read from the system property on each call, so reading installed versions and installing use
     * the same folder.
     */
    private static File getPluginFolder() {
        return new File(System.getProperty("2c8.ext"));
    }

    /** Reads the symbolic names and versions of the jars in the plug-in folder. */
    private void readInstalledVersions() {
        // Only names ending in .jar, in any letter case, are read. listFiles returns null when the
        // folder is missing or unreadable, which leaves every installed version null.
        File[] files = getPluginFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // try-with-resources closes each jar, also when reading its manifest fails.
            try (JarFile jar = new JarFile(file)) {
                Manifest manifest = jar.getManifest();
                if (manifest == null) {
                    continue;
                }
                Attributes attributes = manifest.getMainAttributes();
                // A jar without Bundle-SymbolicName gives null, which matches no id, and a jar of
                // a plug-in the server does not offer is ignored; with several jars of one
                // plug-in, the last one listed wins.
                String id = attributes.getValue("Bundle-SymbolicName");
                for (PluginState plugin : plugins) {
                    if (plugin.getId().equals(id)) {
                        plugin.setInstalledVersion(attributes.getValue("Bundle-Version"));
                    }
                }
            } catch (IOException ex) {
                // A jar that cannot be opened is logged and skipped, and the remaining jars are
                // still read.
                LOG.log(Level.WARNING, "Cannot read the plug-in " + file, ex);
            }
        }
    }

    private void updateButtons() {
        int row = table.getSelectedRow();
        // A row of -1 means no selection; a selected row also needs a chosen version.
        installButton.setEnabled(row >= 0 && chosenVersions[row] != null);
    }

    private void installSelected() {
        // Commits an open combo-box edit first, so chosenVersions holds the version shown before
        // it is read.
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
        int row = table.getSelectedRow();
        PluginState plugin = plugins.get(row);
        String version = chosenVersions[row];
        // Kept disabled while the worker runs; done() re-evaluates it through updateButtons
        // whether the install worked or not.
        installButton.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the EDT. The download comes before any old file is deleted, so a failed
                // download leaves the installed jar in place.
                byte[] jar = AdminPluginFramework.downloadPlugin(plugin.getId(), version);
                File folder = getPluginFolder();
                // Old jars are found by the prefix id plus hyphen, the same pattern the new file
                // is named with; e.g. id p and version 2.0 give p-2.0.jar.
                File[] old = folder.listFiles((dir, name) -> name.startsWith(plugin.getId() + "-")
                        && name.toLowerCase().endsWith(".jar"));
                if (old != null) {
                    for (File file : old) {
                        Files.delete(file.toPath());
                    }
                }
                // Files.write creates the file, or overwrites it if it exists.
                Files.write(folder.toPath().resolve(plugin.getId() + "-" + version + ".jar"), jar);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    plugin.setInstalledVersion(version);
                    // Repaints just this row so its Installed column shows the new version.
                    tableModel.fireTableRowsUpdated(row, row);
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
                updateButtons();
            }
        }.execute();
    }

    /**
     * Reads straight from plugins and chosenVersions and keeps no data of its own.
     */
    private class PluginTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return plugins.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case NAME -> langBundle.getString("Name");
                case INSTALLED -> langBundle.getString("PluginsDialog.installed");
                // VERSION, and any other index, falls to the default branch.
                default -> langBundle.getString("PluginsDialog.version");
            };
        }

        @Override
        public Object getValueAt(int row, int column) {
            PluginState plugin = plugins.get(row);
            return switch (column) {
                case NAME -> plugin.getName();
                case INSTALLED -> plugin.getInstalledVersion();
                default -> chosenVersions[row];
            };
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the chosen version can be edited; the name and the installed version are
            // read-only.
            return column == VERSION;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The column is not checked because only VERSION is editable; the value is what the
            // combo-box editor hands back when editing stops.
            chosenVersions[row] = (String) value;
            updateButtons();
        }
    }
}
