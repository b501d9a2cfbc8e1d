package se.pelrabex.extensions.store;

import java.util.UUID;

/**
 * A content language of a repository: titles and labels are kept per language.
 */
public interface MTLanguage extends MTLanguageHeader {

    /** Returns the language's UUID, the same in every repository it is exported to. */
    String getUUID();

    /** Sets the language's UUID, to keep the one of an imported language. */
    void setUUID(UUID uuid);

    /** Sets the language's title. */
    void setTitle(String title);

    /** Sets the language's locale. */
    void setLocale(MTLocale locale);

    /** Returns the name of the hyphenation dictionary used for labels in this language, or null for none. */
    String getHyphenationDictionary();

    /** Sets the hyphenation dictionary used for labels in this language; null for none. */
    void setHyphenationDictionary(String dictionary);

    /** Makes this the repository's default language; takes effect on {@link #save()}. */
    void setAsDefaultLanguage();

    /** Writes the changes of the language to the repository. */
    void save();

    /** Removes the language and its titles from the repository; returns true when it was removed. */
    boolean remove();
}
