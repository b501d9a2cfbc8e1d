package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The wizard page that shows the settings a publish service asks for just
 * before publishing (its {@code getPublishSettingsEditor}).
 */
public class PublishSettingsPanel extends JPanel {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    private final PublishWizard wizard;
    private final JComponent editor;

    public PublishSettingsPanel(PublishWizard wizard, JComponent editor) {
        super(new BorderLayout());
        this.wizard = wizard;
        this.editor = editor;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(editor, BorderLayout.CENTER);
    }

    /**
     * Called each time the page is shown.
     */
    public void setup() {
        wizard.setTitle(BUNDLE.getString("PublishSettingsPanel.title"));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }
}
