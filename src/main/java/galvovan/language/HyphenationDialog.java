package galvovan.language;

import galvovan.Application;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.mt.ui.dialog.UIInputDialog;

/**
 * Imports hyphenation dictionaries (TeX-style pattern files, such as hyph_sv_SE.dic) into the folder
 * "hyphenation" of the roaming application data, as &lt;name&gt;.dic. The name, by default the language and
 * country of the file name, is what a content language refers to as its hyphenation dictionary.
 */
public final class HyphenationDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Logger LOG = Logger.getLogger(HyphenationDialog.class.getName());
    private static final String EXTENSION = ".dic";

    private HyphenationDialog() {
    }

    /**
     * Asks for dictionary files and a name for each, and copies them to the dictionary folder.
     */
    public static void showDialog() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(langBundle.getString("Import_hyphenation_dictionaries..."));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("Hyphenation_dictionaries"),
                "dic", "pat", "tex", "txt"));
        if (chooser.showOpenDialog(Application.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<String> imported = new ArrayList<>();
        for (File file : chooser.getSelectedFiles()) {
            String name = UIInputDialog.showInputDialog(Application.getMainFrame(),
                    langBundle.getString("Hyphenation_dictionary_name") + " " + file.getName(),
                    nameOf(file.getName()), false);
            if (name == null) {
                continue;
            }
            try {
                imported.add(importDictionary(file.toPath(), name));
            } catch (IOException ex) {
                ExceptionHandler.show(ex);
            }
        }
        if (!imported.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getMainFrame(),
                    langBundle.getString("Hyphenation_dictionaries_imported") + " " + String.join(", ", imported),
                    langBundle.getString("Import_hyphenation_dictionaries..."), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Copies a dictionary file to the dictionary folder, replacing one of the same name.
     *
     * @param file the dictionary file
     * @param name the name to give the dictionary; characters other than letters, digits, '_' and '-'
     *        become '_'
     * @return the name the dictionary got
     * @throws IOException if the roaming folder is unknown or the file cannot be copied
     */
    static String importDictionary(Path file, String name) throws IOException {
        Path folder = folder();
        if (folder == null) {
            throw new IOException("2c8.appdata.roaming is not set");
        }
        String clean = name.trim().replaceAll("[^\\p{L}\\p{N}_-]", "_");
        if (clean.isEmpty()) {
            throw new IOException("No name for the hyphenation dictionary " + file);
        }
        Files.createDirectories(folder);
        Files.copy(file, folder.resolve(clean + EXTENSION), StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Imported hyphenation dictionary " + clean + " from " + file);
        return clean;
    }

    /**
     * Returns the names of the installed dictionaries, sorted; none when the roaming folder is unknown.
     */
    static List<String> getInstalledDictionaries() {
        List<String> names = new ArrayList<>();
        Path folder = folder();
        if (folder == null || !Files.isDirectory(folder)) {
            return names;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + EXTENSION)) {
            for (Path f : files) {
                String n = f.getFileName().toString();
                names.add(n.substring(0, n.length() - EXTENSION.length()));
            }
        } catch (IOException ex) {
            LOG.warning("Could not list the hyphenation dictionaries: " + ex);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Suggests a dictionary name from a file name: without extensions and a "hyph" prefix, with '-' as '_'
     * ("hyph_sv_SE.dic" gives "sv_SE", "hyph-en-gb.pat.txt" gives "en_gb").
     */
    static String nameOf(String fileName) {
        String name = fileName;
        int dot = name.indexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        if (name.length() > 5 && name.toLowerCase(Locale.ROOT).startsWith("hyph")
                && (name.charAt(4) == '_' || name.charAt(4) == '-')) {
            name = name.substring(5);
        }
        return name.replace('-', '_');
    }

    private static Path folder() {
        String roaming = System.getProperty("2c8.appdata.roaming");
        return roaming == null ? null : Paths.get(roaming, "hyphenation");
    }
}
