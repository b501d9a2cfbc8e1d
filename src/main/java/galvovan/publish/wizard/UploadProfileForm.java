/*
 * Builds a three-column MigLayout form with a title field, a wrapped description area and, only
 * when constructed with showFolder, a folder field with a browse button that fills it from a
 * directory chooser. Callers fill it with setValues, may lock it with setEditable, then call
 * validateInput and, when that returns null, read the trimmed values through the getters. An empty
 * description or folder reads back as null, so a null passed to setValues comes back out as null.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The fields of an upload profile in the create and edit dialogs: title,
 * description and, for a folder destination, the folder.
 */
class UploadProfileForm extends JPanel {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    private final JTextField title = new JTextField(30);
    private final JTextArea description = new JTextArea(3, 30);
    private final JTextField folder = new JTextField(30);
    private final boolean showFolder;

    UploadProfileForm(boolean showFolder) {
        // The columns are label, a growing field, and a third column used only by the browse
        // button; title and description span the last two so they line up with the folder field.
        super(new MigLayout("insets dialog", "[][grow,fill][]"));
        this.showFolder = showFolder;
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        add(new JLabel(BUNDLE.getString("Title")));
        add(title, "span 2, wrap");
        add(new JLabel(BUNDLE.getString("UploadProfileForm.description")), "top");
        add(new JScrollPane(description), "span 2, wrap");
        // Without a folder row the folder field is still created and still written by setValues
        // and setEditable, but validateInput then skips its check.
        if (showFolder) {
            JButton browse = new JButton(BUNDLE.getString("Browse..."));
            browse.addActionListener(e -> chooseFolder());
            add(new JLabel(BUNDLE.getString("UploadProfileForm.folder")));
            add(folder);
            add(browse, "wrap");
        }
    }

    private void chooseFolder() {
        // getFolder returns null for an empty field, so the chooser then opens in its default
        // directory.
        JFileChooser chooser = new JFileChooser(getFolder());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(BUNDLE.getString("UploadProfileForm.chooseFolder"));
        // Only an approved choice overwrites the field; cancelling the chooser keeps the typed
        // text.
        if (chooser.showDialog(this, BUNDLE.getString("Ok")) == JFileChooser.APPROVE_OPTION) {
            folder.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Null texts become empty fields, so the getters below read them back as empty or null.
     */
    void setValues(String titleText, String descriptionText, File folderFile) {
        title.setText(titleText == null ? "" : titleText);
        description.setText(descriptionText == null ? "" : descriptionText);
        folder.setText(folderFile == null ? "" : folderFile.getAbsolutePath());
    }

    void setEditable(boolean editable) {
        title.setEditable(editable);
        description.setEditable(editable);
        folder.setEditable(editable);
    }

    String getTitle() {
        // Trimmed, so a title of only spaces reads as empty and validateInput rejects it.
        return title.getText().trim();
    }

    /** Returns the description, or null when it is empty. */
    String getDescription() {
        String text = description.getText().trim();
        return text.isEmpty() ? null : text;
    }

    /** Returns the folder, or null when it is empty. */
    File getFolder() {
        String text = folder.getText().trim();
        return text.isEmpty() ? null : new File(text);
    }

    /**
     * @return the bundle key of what is missing, or null when the input is complete
     */
    String validateInput() {
        // The checks run in order, so with both title and folder empty only the title key is
        // returned.
        if (getTitle().isEmpty()) {
            return "UploadProfileForm.titleMissing";
        }
        if (showFolder && getFolder() == null) {
            return "UploadProfileForm.folderMissing";
        }
        return null;
    }
}
