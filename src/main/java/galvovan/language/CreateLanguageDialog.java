/*
 * Collects a content language's name, locale and optional hyphenation dictionary, plus, for a new
 * language, a language to copy texts from, and reports whether the user chose OK or Cancel. Every
 * field change reruns validateInput, which enables OK only when the input is complete. Choosing a
 * locale may fill in the name and pick a matching dictionary. showDialog serves creation.
 * showDialogForEditing first hides the copy-from row and loads the language's values. The getters
 * read the fields once the dialog has closed.
 */
package galvovan.language;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Asks for the properties of a content language: its name, locale and hyphenation dictionary and, for a
 * new language, the language whose texts it starts with.
 */
public class CreateLanguageDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JTextField nameField = new JTextField(24);
    private final JComboBox<MTLocale> localeCombo = new JComboBox<>();
    private final JLabel copyFromLabel = new JLabel(langBundle.getString("Copy_texts_from"));
    private final JComboBox<MTLanguage> copyFromCombo = new JComboBox<>();
    private final JCheckBox hyphenationCheck = new JCheckBox(langBundle.getString("Hyphenate_labels"));
    private final JComboBox<String> dictionaryCombo = new JComboBox<>();
    private final JButton okButton = new JButton(langBundle.getString("OK"));
    /**
     * The name last filled in from a locale, so a later locale change may replace it as long as
     * the user has not typed a name of their own.
     */
    private String autoName = "";
    /**
     * Stays CANCEL_OPTION unless OK is pressed, so closing the window any other way also reports
     * Cancel.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    /**
     * Creates the dialog.
     *
     * @param parent the parent window
     * @param modal the modality
     * @param languages the languages of the repository, to copy texts from
     */
    public CreateLanguageDialog(Window parent, boolean modal, List<MTLanguage> languages) {
        super(parent, modal);
        setTitle(langBundle.getString("Create_language"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The default language is preselected; with none, the combo keeps the first language added
        // as its selection.
        for (MTLanguage l : languages) {
            copyFromCombo.addItem(l);
            if (l.isDefaultLanguage()) {
                copyFromCombo.setSelectedItem(l);
            }
        }
        copyFromCombo.setRenderer(new LanguageListCellRenderer());

        // Locales come sorted by display name.
        localeCombo.setModel(new DefaultComboBoxModel<>(availableLocales().toArray(new MTLocale[0])));
        // No locale is chosen at first, so OK starts disabled until the user picks one.
        localeCombo.setSelectedItem(null);
        localeCombo.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel aLabel, Object obj) {
                if (obj instanceof MTLocale l) {
                    aLabel.setText(displayName(l));
                    aLabel.setIcon(new HiDpiIcon(l.getIconURL()));
                } else {
                    super.updateRendererComponent(aLabel, obj);
                }
            }
        });
        // localeChanged runs before validation so that a name it fills in already counts.
        localeCombo.addActionListener(e -> {
            localeChanged();
            validateInput();
        });

        for (String d : HyphenationDialog.getInstalledDictionaries()) {
            dictionaryCombo.addItem(d);
        }
        // Hyphenation cannot be turned on when no dictionary is installed.
        hyphenationCheck.setEnabled(dictionaryCombo.getItemCount() > 0);
        // The dictionary combo is enabled only while the check box is ticked.
        dictionaryCombo.setEnabled(false);
        hyphenationCheck.addActionListener(e -> {
            dictionaryCombo.setEnabled(hyphenationCheck.isSelected());
            validateInput();
        });
        dictionaryCombo.addActionListener(e -> validateInput());
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateInput();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateInput();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateInput();
            }
        });

        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        okButton.addActionListener(e -> close(JOptionPane.OK_OPTION));
        cancelButton.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
        getRootPane().setDefaultButton(okButton);
        // Escape closes the dialog as Cancel.
        getRootPane().registerKeyboardAction(e -> close(JOptionPane.CANCEL_OPTION),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // hidemode 3 makes hidden components take no space, so the copy-from row collapses when
        // editing.
        JPanel panel = new JPanel(new MigLayout("wrap 2, hidemode 3", "[right][grow, fill, 260]"));
        panel.add(new JLabel(langBundle.getString("Name")));
        panel.add(nameField);
        panel.add(new JLabel(langBundle.getString("Locale")));
        panel.add(localeCombo);
        panel.add(copyFromLabel);
        panel.add(copyFromCombo);
        // skip leaves the label column empty, so these rows line up under the fields.
        panel.add(hyphenationCheck, "skip");
        panel.add(dictionaryCombo, "skip");
        panel.add(okButton, "skip, split 2, align right, growx 0, gaptop unrel, sg button");
        panel.add(cancelButton, "growx 0, sg button");
        setContentPane(panel);
        validateInput();
        pack();
    }

    /**
     * Shows the dialog for a new language.
     *
     * @return {@link JOptionPane#OK_OPTION} or {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialog() {
        setVisible(true);
        // For a modal dialog, setVisible returns only after close has disposed it, so result is
        // set by then.
        return result;
    }

    /**
     * Shows the dialog for an existing language, filled with its properties; its texts stay as they are.
     *
     * @param language the language to edit
     * @return {@link JOptionPane#OK_OPTION} or {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialogForEditing(MTLanguage language) {
        setTitle(langBundle.getString("Edit_language"));
        copyFromLabel.setVisible(false);
        copyFromCombo.setVisible(false);
        MTLocale locale = language.getLocale();
        // The language's locale may not be in the platform list, so it is added to keep it
        // selectable.
        if (((DefaultComboBoxModel<MTLocale>) localeCombo.getModel()).getIndexOf(locale) < 0) {
            localeCombo.addItem(locale);
        }
        // Selecting fires localeChanged, which may fill in the name and pick a dictionary; the
        // lines below then overwrite both with the language's own values.
        localeCombo.setSelectedItem(locale);
        nameField.setText(language.getTitle());
        String dictionary = language.getHyphenationDictionary();
        hyphenationCheck.setSelected(dictionary != null);
        if (dictionary != null) {
            // A stored dictionary that is not installed is still added so it shows as chosen.
            if (((DefaultComboBoxModel<String>) dictionaryCombo.getModel()).getIndexOf(dictionary) < 0) {
                dictionaryCombo.addItem(dictionary);
            }
            dictionaryCombo.setSelectedItem(dictionary);
            // Enabled even when no dictionaries are installed, because this language has one.
            hyphenationCheck.setEnabled(true);
        }
        dictionaryCombo.setEnabled(hyphenationCheck.isSelected());
        validateInput();
        pack();
        return showDialog();
    }

    /** Returns the name given to the language. */
    public String getLanguageName() {
        // Trimmed, so a name made only of spaces counts as empty.
        return nameField.getText().trim();
    }

    /** Returns the chosen locale. */
    public MTLocale getLanguageLocale() {
        // Null while no locale is chosen.
        return (MTLocale) localeCombo.getSelectedItem();
    }

    /** Tells whether labels in the language are to be hyphenated. */
    public boolean isHyphenated() {
        return hyphenationCheck.isSelected();
    }

    /** Returns the name of the chosen hyphenation dictionary. */
    public String getHyphenationDictionary() {
        // Null when the combo is empty.
        return (String) dictionaryCombo.getSelectedItem();
    }

    /** Returns the language whose texts the new language starts with. */
    public MTLanguage getCopyFromLanguage() {
        return (MTLanguage) copyFromCombo.getSelectedItem();
    }

    /**
     * Fills in the name of the language in itself while the user has not written one, and chooses a
     * dictionary named as the locale ("sv_SE") or its language ("sv").
     */
    private void localeChanged() {
        MTLocale l = getLanguageLocale();
        if (l == null) {
            return;
        }
        // The name is replaced only when it is empty or still the automatic one, so a typed name
        // survives later locale changes.
        if (getLanguageName().isEmpty() || getLanguageName().equals(autoName)) {
            Locale locale = Locale.of(l.getLanguageISOCode(), l.getCountryISOCode());
            // The language name is given in the language itself, with the first letter capitalised
            // by that locale's rules; for example, sv gives "svenska", which becomes "Svenska".
            String name = locale.getDisplayLanguage(locale);
            autoName = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            nameField.setText(autoName);
        }
        // The full locale string is tried before the bare language code, so a country-specific
        // dictionary wins over a general one. Matching ignores case; with no match, the selection
        // stays as it was.
        for (String candidate : new String[]{l.toString(), l.getLanguageISOCode()}) {
            for (int i = 0; i < dictionaryCombo.getItemCount(); i++) {
                if (dictionaryCombo.getItemAt(i).equalsIgnoreCase(candidate)) {
                    dictionaryCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    private void validateInput() {
        // OK needs a name and a locale. It needs a copy-from language only while that row is
        // shown, and a dictionary only when hyphenation is ticked.
        okButton.setEnabled(!getLanguageName().isEmpty()
                && getLanguageLocale() != null
                && (!copyFromCombo.isVisible() || getCopyFromLanguage() != null)
                && (!isHyphenated() || getHyphenationDictionary() != null));
    }

    private void close(int aResult) {
        result = aResult;
        // Disposing ends the modal wait in showDialog.
        dispose();
    }

    private static String displayName(MTLocale l) {
        // Shown in the interface's current locale, unlike the automatic name, which uses the
        // chosen locale's own language.
        return Locale.of(l.getLanguageISOCode(), l.getCountryISOCode())
                .getDisplayName(Babel.getInstance().getCurrentLocale());
    }

    /** Returns the locales of the platform that name a language and a country, by display name. */
    private static List<MTLocale> availableLocales() {
        Map<String, MTLocale> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Locale l : Locale.getAvailableLocales()) {
            // Keeps locales with a language, a two-letter country, and no variant or script, so
            // numeric regions and script forms are left out.
            if (!l.getLanguage().isEmpty() && l.getCountry().length() == 2
                    && l.getVariant().isEmpty() && l.getScript().isEmpty()) {
                MTLocale m = new MTLocale(l.getLanguage(), l.getCountry());
                // Keyed by display name ignoring case, so locales with the same display name
                // collapse into the one found last.
                byName.put(displayName(m), m);
            }
        }
        return new ArrayList<>(byName.values());
    }
}
