/*
 * Exports server colour schemes to XML properties files that ColorSchemeImporter reads back.
 * showDialog lets the user pick schemes from the server's list, then picks a save location. For
 * one scheme the location is a file; for several it is a folder, and each scheme is named from its
 * title by fileName. export writes one expanded scheme, and the dialog reports any IOException
 * through ExceptionHandler.
 */
package se.pelrabex.mt.colors;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;

/**
 * Writes colour schemes to colour profile files: a properties file holding
 * the scheme's title and its data.
 */
public class ColorSchemeExporter {

    /** The extension of colour profile files. */
    static final String EXTENSION = "colorprofile";
    /**
     * Property keys shared with ColorSchemeImporter, which rejects a file lacking either one, so
     * both sides must keep the same strings.
     */
    static final String KEY_TITLE = "title";
    static final String KEY_DATA = "data";

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Every member is static, so no instance is ever needed.
     */
    private ColorSchemeExporter() {
    }

    /**
     * Asks which colour schemes of the server to export and where, and
     * writes them: one scheme to the chosen file, several to the chosen
     * folder, each as "title.colorprofile".
     */
    public static void showDialog() {
        // The list holds headers only; each chosen header is expanded into a full scheme just
        // before writing.
        List<MTColorSchemeHeader> schemes = ExtensionFramework.getStore().getServer().findColorSchemes();
        JList<MTColorSchemeHeader> list = new JList<>(schemes.toArray(new MTColorSchemeHeader[0]));
        // Renders each header by its title instead of its toString, using a fresh default renderer
        // per cell.
        list.setCellRenderer((l, value, index, selected, focus) -> new javax.swing.DefaultListCellRenderer()
                .getListCellRendererComponent(l, value.getTitle(), index, selected, focus));
        // Cancel, closing the dialog, or confirming with nothing selected all end the export
        // before any file chooser appears.
        if (JOptionPane.showConfirmDialog(Application.getMainFrame(), new JScrollPane(list),
                langBundle.getString("Export_Profiles"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
                || list.getSelectedValuesList().isEmpty()) {
            return;
        }
        List<MTColorSchemeHeader> selected = list.getSelectedValuesList();
        JFileChooser chooser = new JFileChooser();
        if (selected.size() == 1) {
            chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("Export_Profiles"), EXTENSION));
            // Proposes a sanitized file name such as "My scheme.colorprofile" in the chooser's
            // current folder.
            chooser.setSelectedFile(new File(fileName(selected.get(0).getTitle())));
        } else {
            // With several schemes the user picks a folder, and the file names come from the
            // titles alone.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (chooser.showSaveDialog(Application.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            if (selected.size() == 1) {
                File file = chooser.getSelectedFile();
                // The check is case-sensitive, so "dark" becomes "dark.colorprofile" and
                // "dark.COLORPROFILE" becomes "dark.COLORPROFILE.colorprofile".
                if (!file.getName().endsWith("." + EXTENSION)) {
                    file = new File(file.getParentFile(), file.getName() + "." + EXTENSION);
                }
                export(selected.get(0).expand(), file);
            } else {
                // The catch sits outside the loop, so the first failed write stops the schemes
                // after it from being written.
                for (MTColorSchemeHeader header : selected) {
                    export(header.expand(), new File(chooser.getSelectedFile(), fileName(header.getTitle())));
                }
            }
        } catch (IOException ex) {
            ExceptionHandler.show(ex);
        }
    }

    /**
     * Writes a colour scheme to a file.
     */
    public static void export(MTColorScheme scheme, File file) throws IOException {
        Properties props = new Properties();
        props.setProperty(KEY_TITLE, scheme.getTitle());
        String data = scheme.getColorSchemeData();
        // Missing data is stored as an empty string so the key is always present, which the
        // importer requires.
        props.setProperty(KEY_DATA, data == null ? "" : data);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            // storeToXML writes UTF-8 XML, so titles with any characters survive the round trip
            // through loadFromXML.
            props.storeToXML(out, "Color profile", "UTF-8");
        }
    }

    private static String fileName(String title) {
        // Replaces each character reserved in file names on common file systems, so the title
        // "A/B: test" gives "A_B_ test.colorprofile".
        return title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + EXTENSION;
    }
}
