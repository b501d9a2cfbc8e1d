package se.pelrabex.extensions.store;

/**
 * The light form of a content language of a repository.
 */
public interface MTLanguageHeader {

    /** Returns the language's ID in its repository. */
    long getID();

    /** Returns the language's title. */
    String getTitle();

    /** Returns the language's locale. */
    MTLocale getLocale();

    /** Returns true when this is the repository's default language. */
    boolean isDefaultLanguage();
}
