package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Listens on changes to the content languages of the current repository.
 */
public interface MTLanguageListener extends EventListener {

    /** Called when a language has been added to the repository. */
    void languageAdded(MTLanguage language);

    /** Called when the title, locale or other settings of a language have been edited. */
    void languageEdited(MTLanguage language);

    /** Called when a language has been removed from the repository. */
    void languageRemoved(MTLanguage language);

    /** Called when the current content language has been switched. */
    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
