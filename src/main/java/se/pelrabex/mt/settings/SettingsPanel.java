package se.pelrabex.mt.settings;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A page of the {@link ApplicationSettingsDialog}. The dialog loads a page
 * the first time it is shown, activates it each time it is shown, and on OK
 * saves every page unless one of them vetoes the save.
 */
public abstract class SettingsPanel extends JPanel {

    private final ApplicationSettingsDialog dialog;

    protected SettingsPanel(ApplicationSettingsDialog dialog) {
        this.dialog = dialog;
    }

    protected ApplicationSettingsDialog getDialog() {
        return dialog;
    }

    /**
     * Sets the name, tooltip and "iconName" (an icon:t24 file) of the
     * dialog's button for this page.
     */
    public abstract void initButtonAction(Action action);

    /**
     * Writes the page's settings.
     */
    public abstract void save();

    /**
     * @return true if the page's settings cannot be saved; the dialog then
     * stays open
     */
    public boolean vetoSave() {
        return false;
    }

    /**
     * @return true once the page has read the settings it shows
     */
    public boolean isLoaded() {
        return true;
    }

    /**
     * Reads the settings the page shows. Called before the page is first
     * shown, unless it is already loaded.
     */
    public void load() {
    }

    /**
     * Called each time the page is shown.
     */
    public void activate() {
        loadCompleted();
    }

    /**
     * Tells the dialog that the page is ready, so that its settings can be
     * saved.
     */
    protected void loadCompleted() {
        dialog.setSaveEnabled(true);
    }

    /**
     * @return true if the page draws its own left margin
     */
    public boolean hasOwnLeftBorder() {
        return false;
    }
}
