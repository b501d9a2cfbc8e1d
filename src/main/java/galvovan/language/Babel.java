package galvovan.language;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import se.pelrabex.mt.tools.text.StringUtil;

/**
 *
 * Manager of the supported languages.
 * 
 * Languages are registered as ISO 639 language codes. The installed
 * languages are listed in findInstalledLanguages().
 * 
 */
public class Babel{
    
    /**
     * Assigned only in getInstance, after construction and setDefaultLocale.
     */
    private ResourceBundle langBundle;
    private Locale current;
    /**
     * Captured at class load, so setDefaultLocale does not alter the country and variant used for
     * new locales.
     */
    private static Locale def = Locale.getDefault();
    private static Babel manager;
    private List<ApplicationLanguage> installedLanguages;
    /**
     * Each key must exist in LangBundle, or getString throws MissingResourceException.
     */
    private String[] fileChooserKeys = {"FileChooser.openDialogTitleText",
        "FileChooser.saveDialogTitleText",
        "FileChooser.lookInLabelText",
        "FileChooser.saveInLabelText",
        "FileChooser.upFolderToolTipText",
        "FileChooser.homeFolderToolTipText",
        "FileChooser.newFolderToolTipText",
        "FileChooser.listViewButtonToolTipText",
        "FileChooser.detailsViewButtonToolTipText",
        "FileChooser.fileNameHeaderText",
        "FileChooser.fileSizeHeaderText",
        "FileChooser.fileTypeHeaderText",
        "FileChooser.fileDateHeaderText",
        "FileChooser.fileAttrHeaderText",
        "FileChooser.fileNameLabelText",
        "FileChooser.filesOfTypeLabelText",
        "FileChooser.openButtonText",
        "FileChooser.openButtonToolTipText",
        "FileChooser.saveButtonText",
        "FileChooser.saveButtonToolTipText",
        "FileChooser.directoryOpenButtonText",
        "FileChooser.directoryOpenButtonToolTipText",
        "FileChooser.cancelButtonText",
        "FileChooser.cancelButtonToolTipText",
        "FileChooser.updateButtonText",
        "FileChooser.updateButtonToolTipText",
        "FileChooser.helpButtonText",
        "FileChooser.helpButtonToolTipText",
        "FileChooser.newFolderErrorText",
        "FileChooser.acceptAllFileFilterText",
        };
    
    private String[] optionPaneKeys = {"OptionPane.yesButtonText",
    "OptionPane.noButtonText",
    "OptionPane.cancelButtonText",
    "OptionPane.okButtonText",
    };
    
    /**
     * private since singleton
     */
    private Babel(){
        // The stored profile value must not be null, since it is lowercased next.
        findInstalledLanguages();
        String lang = ApplicationProfileDudemeister.instance().getApplicationLanguage();
        //Locale.toString() always returns lowercase for language
        lang = lang.toLowerCase();
        
        // Anything not in Locale.getISOLanguages falls back to English, e.g. "english" becomes
        // "en".
        if(!isISO(lang)){
            lang = "en";
        }
        
        //Persist the language only if the preference is editable
        if(ApplicationProfileDudemeister.instance().getEditability(
                ApplicationPreference.ApplicationLanguage)){
            ApplicationProfileDudemeister.instance().setApplicationLanguage(lang);
        }
        // Only the language comes from the profile; country and variant come from the startup
        // default.
        this.current = new Locale(lang, def.getCountry(), def.getVariant());
    }
    
    /**
     * Gets information about a language, e.g. for displaying it.
     */
    public static class ApplicationLanguage{
        String rep;
        String iso;
        
        /**
         * 
         * @param iso
         * @throws IllegalArgumentException if ISO code is not valid ISO 
         *  639 as defined by {@link Babel#isISO(String) }
         */
        public ApplicationLanguage(String iso) throws IllegalArgumentException{
            if(!isISO(iso)){
                throw new IllegalArgumentException(iso+Babel.getInstance().getLanguageBundle().getString("[_is_not_a_valid_ISO_639_language_code._]"));
            }
            
            this.iso = iso;
            Locale l = new Locale(iso, def.getCountry(), def.getVariant());            
            // Capitalizes the language's name in its own language, e.g. "svenska" becomes
            // "Svenska".
            String first = l.getDisplayLanguage(l).substring(0, 1);
            first = first.toUpperCase();
            this.rep = first + l.getDisplayLanguage(l).substring(1);
        }

        /**
         * Gets the ISO name of the language, e.g. "en" (English) or "sv" (Swedish)
         * @return 
         */
        public String getISOName() {
            return iso;
        }
        
        /**
         * Gets the display name of the language in itself, capitalized.
         * @return 
         */
        public String getRepresentative() {
            return rep;
        }
        
        public String toString(){
            return rep;
        }
        
        /**
         * Equality is based on the ISO code
         * @param o
         * @return 
         */
        public boolean equals(Object o){
            if(!(o instanceof ApplicationLanguage)){
                return false;
            }
            
            ApplicationLanguage other = (ApplicationLanguage)o;
            // iso is never null here, because the constructor rejects codes that fail isISO.
            if(other.iso.equals(this.iso)){
                return true;
            }
            return false;
            
        }

        public int hashCode() {
            int hash = 5;
            hash = 97 * hash + (this.iso != null ? this.iso.hashCode() : 0);
            return hash;
        }
    }
    
    /**
     * Gets the current language. 
     * @return The current language. Will never be null. Default is English. 
     */
    public ApplicationLanguage getCurrentLanguage(){
        // Returns a new object each call, so compare results with equals, not ==.
        return new ApplicationLanguage(this.current.getLanguage());
    }
    
    /**
     * Returns the current locale.
     * @return
     */
    public Locale getCurrentLocale(){
        return this.current;
    }
    
    /**
     * Gets the name of the specified enum. 
     * @param e
     * @return 
     */
    public String getName(Enum e){
        return StringUtil.enumToString(e);
    }
    
    /**
     * Retrieves the installed languages.
     * @return The languages installed. Never null.
     */
    public ApplicationLanguage[] getInstalledLanguages(){
        // Returns a copy; changing the array does not affect the registered languages.
        return this.installedLanguages.toArray(new ApplicationLanguage[0]);
    }
    
    /**
     * Gets an instance of this manager
     * @return An instance. Will never be null.
     */
    public static Babel getInstance(){
        // Order matters. manager must be assigned before setDefaultLocale, because the UIManager
        // string setters read the static manager.
        if(manager == null){
            manager = new Babel();
            manager.setDefaultLocale();
			manager.langBundle =  ResourceBundle.getBundle("LangBundle", manager.current);
        }
        return manager;
    }

	public ResourceBundle getLanguageBundle() {
		return langBundle;
	}
    
    /**
     * Discards the current instance and creates a new one.
     */
    public static void refresh(){
        // Rereads the profile preference, but the country and variant still come from the startup
        // default.
        manager = null;
        getInstance();
    }
    
    public void setDefaultLocale(){
        // This changes the default locale for the whole JVM, not just this manager.
        Locale.setDefault(this.current);
        setFileChooserLocaleStrings();
        setOptionPaneLocaleStrings();
    }

    /**
     * Registers the installed languages (English and Swedish)
     */
    private void findInstalledLanguages(){
        installedLanguages = new ArrayList<ApplicationLanguage>();
        installedLanguages.add(getLanguage("en"));
        installedLanguages.add(getLanguage("sv"));
    }

    private static ApplicationLanguage getLanguage(String langCode){
        return new ApplicationLanguage(langCode);
    }

    /**
     * Checks if a sequence represents an ISO 639 language label.
     *
     * @param lang A String, representing an ISO 639 language label.
     * @return true if the sequence is one of {@link Locale#getISOLanguages()}.
     */
    private static boolean isISO(String lang) {
        // Exact, case-sensitive match, which is why the constructor lowercases first.
        for(String s : Locale.getISOLanguages()) {
            if(lang.equals(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Update JFileChooser locale keys
     */
    private void setFileChooserLocaleStrings(){
    	// Uses the static manager rather than this; both are the same once getInstance has
    	// assigned it.
    	ResourceBundle bundle = ResourceBundle.getBundle("LangBundle", manager.current);
    	for(String key : fileChooserKeys){
    		UIManager.put(key, bundle.getString(key));
    	}
    }
    /**
     * Update JOptionPane locale keys
     */
    private void setOptionPaneLocaleStrings(){
        for(String key : optionPaneKeys){
                UIManager.put(key, ResourceBundle.getBundle("LangBundle", manager.current).getString(key));
        }
    }
    
}
