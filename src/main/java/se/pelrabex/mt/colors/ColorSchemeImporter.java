package se.pelrabex.mt.colors;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTServer;

/**
 * Reads colour profile files written by {@link ColorSchemeExporter} into new
 * colour schemes of the server. A title already in use gets a number.
 */
public class ColorSchemeImporter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private ColorSchemeImporter() {
    }

    /**
     * Asks for colour profile files and imports them.
     *
     * @return 1 if at least one scheme was imported, 0 otherwise
     */
    public static int showDialog() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("Import_Profiles"),
                ColorSchemeExporter.EXTENSION));
        if (chooser.showOpenDialog(Application.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return 0;
        }
        int result = 0;
        MTServer server = ExtensionFramework.getStore().getServer();
        for (File file : chooser.getSelectedFiles()) {
            try {
                importFile(file, server);
                result = 1;
            } catch (IOException ex) {
                ExceptionHandler.show(ex);
            }
        }
        return result;
    }

    /**
     * Creates a colour scheme on the server from a colour profile file.
     *
     * @return the new, saved scheme
     */
    public static MTColorScheme importFile(File file, MTServer server) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.loadFromXML(in);
        }
        String title = props.getProperty(ColorSchemeExporter.KEY_TITLE);
        String data = props.getProperty(ColorSchemeExporter.KEY_DATA);
        if (title == null || data == null) {
            throw new IOException("Not a color profile: " + file);
        }
        String unique = title;
        for (int i = 2; server.findColorScheme(unique) != null || unique.equals("2c8 Standard"); i++) {
            unique = title + " (" + i + ")";
        }
        MTColorScheme scheme = server.createColorScheme();
        scheme.setTitle(unique);
        scheme.setColorSchemeData(data);
        scheme.save();
        return scheme;
    }
}
