/*
 * Builds the "General" page of the application settings dialog, with three preferences: a language
 * panel, a "remember previously opened models" checkbox and an international-font checkbox. load()
 * copies the current values from the ApplicationProfileDudemeister singleton into the controls and
 * greys out or hides any preference the profile marks as not editable. save() writes back only the
 * editable ones. The icon-theme and symbol-theme controls are built and laid out, but the
 * constructor hides them.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.ApplicationLanguagePanel;
import galvovan.language.Babel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class GeneralSettings extends SettingsPanel {

    /**
     * Read once into a static field when the class is initialized; every label, and the IconTheme
     * display names, come from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Stays false until load() has run once; isLoaded() reports it so that load() is not repeated.
     */
    private boolean mIsLoaded=false;
    private JPanel appLangPanel;
    private JComboBox<String> iconCombo;
    private JLabel fontWarningLabel;
    private JPanel jPanel1;
    private JLabel lblIcon;
    private JCheckBox mAlternativeSymbolTheme;
    private JCheckBox mInternationalFont;
    private JCheckBox mSaveSession;

    /**
     * Creates new form GeneralSettings
     */
    public GeneralSettings(final ApplicationSettingsDialog aDialog) {
        super(aDialog);
        initComponents();
        // GroupLayout honors component visibility by default, so these hidden controls take no
        // space. The fixed 18-pixel gaps placed around them in the vertical layout still remain.
        lblIcon.setVisible(false);
        iconCombo.setVisible(false);
        mAlternativeSymbolTheme.setVisible(false);
    }

    @Override
    public void activate() {
        // Only delegates to the inherited loadCompleted(); it does not call load() itself.
        loadCompleted();
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public void load() {
        // Each checkbox first shows the stored value and then is enabled only if the profile
        // allows editing, so a locked preference stays visible with its current state.
        mSaveSession.setSelected(ApplicationProfileDudemeister.instance().isSaveSession());
        mSaveSession.setEnabled(ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.SaveSession));
        mInternationalFont.setSelected(ApplicationProfileDudemeister.instance().isInternationalFont());
        mInternationalFont.setEnabled(ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.InternationalFont));
        boolean editableLanguage = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.ApplicationLanguage);
        // The language panel is hidden entirely rather than disabled when the language preference
        // is locked; nothing else in this class reads or writes the language.
        appLangPanel.setVisible(editableLanguage);
        mIsLoaded = true;
    }

    @Override
    public void save() {
        // Each value is written only if it is still editable, which matches the enabling done in
        // load(). A locked preference is therefore never overwritten, even if its checkbox state
        // changed.
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.SaveSession)) {
            ApplicationProfileDudemeister.instance().setSaveSession(mSaveSession.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.InternationalFont)) {
            ApplicationProfileDudemeister.instance().setInternationalFont(mInternationalFont.isSelected());
        }
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public void initButtonAction(Action aAction) {
        // The button caption comes from the bundle key "General". "iconName" is a custom Action
        // key that carries the icon file name rather than an Icon object.
        aAction.putValue(Action.NAME, langBundle.getString("General"));
        aAction.putValue("iconName", "wrench.png");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Declared as a plain JPanel, so this class can only show or hide the language panel and
        // never reads its selection.
        appLangPanel = new ApplicationLanguagePanel();
        mSaveSession = new JCheckBox();
        mInternationalFont = new JCheckBox();
        fontWarningLabel = new JLabel();
        jPanel1 = new JPanel();
        lblIcon = new JLabel();
        iconCombo = new JComboBox<>();
        mAlternativeSymbolTheme = new JCheckBox();

        mSaveSession.setText(langBundle.getString("Remember_previously_opened_models")); // NOI18N
        mSaveSession.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        mInternationalFont.setText(langBundle.getString("Use_international_font")); // NOI18N
        mInternationalFont.setBorder(null);

        fontWarningLabel.setText(langBundle.getString("This_option_changes_all_fonts_to_a_font_that_supports_international_characters")); // NOI18N

        lblIcon.setText(langBundle.getString("GeneralSettings.iconTheme")); // NOI18N

        iconCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The icon panel is a single column: the combo has minimum 0 and preferred width 195, and
        // a trailing gap that can grow takes up any extra width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(iconCombo, 0, 195, Short.MAX_VALUE)
                    .addComponent(lblIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(lblIcon)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(iconCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        mAlternativeSymbolTheme.setText(langBundle.getString("GeneralSettings.symbolTheme")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // All rows share one leading column between the container gaps. The warning label's
        // minimum is tied to a preferred width of 0, so a long translated text is wrapped to the
        // column width instead of widening the dialog.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(appLangPanel, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(mSaveSession, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                    .addComponent(mInternationalFont, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fontWarningLabel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mAlternativeSymbolTheme)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Top to bottom: the language panel at a fixed height of 52, the save-session checkbox,
        // the font checkbox with its warning directly below, then the icon panel and the symbol
        // checkbox, separated by fixed 18-pixel gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(appLangPanel, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(mSaveSession)
                .addGap(18, 18, 18)
                .addComponent(mInternationalFont)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fontWarningLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(mAlternativeSymbolTheme)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Pairs a localized display name with a HiDpiIcon loaded from an "icon:" URL, one constant per
     * icon collection.
     */
    private enum IconTheme {
        /**
         * If createURL throws here, for example because no handler is registered for the "icon:"
         * scheme, the exception is raised while the enum is first initialized.
         */
        O_COLLECTION(langBundle.getString("GeneralSettings.iconsOCollection"), new HiDpiIcon(createURL("icon:o16/data_cloud.png"))),
        I_COLLECTION(langBundle.getString("GeneralSettings.iconsICollection"), new HiDpiIcon(createURL("icon:i16/data_cloud.png")));

        private final String name;
        private final Icon icon;

        IconTheme(final String aName, final Icon aIcon) {
            name = aName;
            icon = aIcon;
        }
    }

    /**
     * Renders IconTheme values in a list or combo by setting the label's icon and text from the
     * constant's fields.
     */
    private class IconThemeRenderer extends UIListCellRenderer {

        @Override
        public void updateRendererComponent(final JLabel aLabel, final Object aValue) {
            // Values that are not IconTheme constants leave the label as this method received it.
            if (aValue instanceof IconTheme) {
                IconTheme iconTheme = (IconTheme) aValue;
                aLabel.setIcon(iconTheme.icon);
                aLabel.setText(iconTheme.name);
            }
        }
    }

    /**
     * Converts the checked MalformedURLException into an unchecked RuntimeException, so it can be
     * called from enum constant initializers, which cannot declare checked exceptions.
     */
    private static URL createURL(final String aUrl) {
        try {
            return new URL(aUrl);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
