package galvovan.language;

import galvovan.ApplicationProfileDudemeister;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses the language of the user interface. The choice is stored at once
 * and takes effect when the application is started again.
 */
public class ApplicationLanguagePanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ApplicationLanguagePanel() {
        super(new BorderLayout(0, 4));
        JComboBox<Babel.ApplicationLanguage> combo = new JComboBox<>(Babel.getInstance().getInstalledLanguages());
        combo.setSelectedItem(Babel.getInstance().getCurrentLanguage());
        combo.addActionListener(e -> {
            Babel.ApplicationLanguage language = (Babel.ApplicationLanguage) combo.getSelectedItem();
            if (language != null) {
                ApplicationProfileDudemeister.instance().setApplicationLanguage(language.getISOName());
            }
        });
        add(new JLabel(langBundle.getString("Language")), BorderLayout.NORTH);
        add(combo, BorderLayout.CENTER);
    }
}
