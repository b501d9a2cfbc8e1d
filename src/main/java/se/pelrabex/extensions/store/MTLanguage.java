package se.pelrabex.extensions.store;

import java.util.UUID;

import se.pelrabex.extensions.ui.ProgressCallback;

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

    /**
     * Writes a new language to the repository and gives it a copy of every text of another language,
     * reporting the steps to the progress; it ends with {@link ProgressCallback#finished()}, or with
     * {@link ProgressCallback#exception(Exception)} when it fails.
     */
    void save(ProgressCallback progress, MTLanguage copyFrom);

    /** Removes the language and its titles from the repository; returns true when it was removed. */
    boolean remove();
}
