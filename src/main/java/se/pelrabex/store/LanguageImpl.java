/*
 * Represents one row of the language table, in one of three states: loaded from a repository by
 * findAll or find, newly made with a random UUID, or detached from an export with no connection.
 * The setters only change fields. save() writes them, inserting when the id is 0 and updating
 * otherwise. It then applies the default flag and tells the store's language listeners. The
 * progress variant saves and then copies another language's texts table by table. remove() deletes
 * the texts before the row. Equality and hashing use the UUID only.
 */
package se.pelrabex.store;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A content language of a local repository.
 */
final class LanguageImpl implements MTLanguage {

    /**
     * Null for a detached language, so isBound() is false; every method that reaches the database
     * goes through this connection.
     */
    private final LocalRepositoryConnection c;
    /**
     * Zero means not yet stored: save() inserts, setAsDefaultLanguage() skips the table, and
     * remove() returns false.
     */
    private long id;
    private String uuid;
    private String title;
    private MTLocale locale;
    private String hyphenation;
    /**
     * Mirrors the is_default column, which save() always inserts as 0 and then sets through
     * setAsDefaultLanguage() when this flag is true.
     */
    private boolean defaultLanguage;

    /**
     * A new language has id 0, so its first save() inserts it.
     */
    LanguageImpl(LocalRepositoryConnection c) {
        this.c = c;
        this.uuid = UUID.randomUUID().toString();
        this.title = "";
        this.locale = new MTLocale("en", "GB");
    }

    /**
     * The row holds the columns of findAll's SELECT in order: id, uuid, title, language_code,
     * country_code, hyphenation, is_default.
     */
    private LanguageImpl(LocalRepositoryConnection c, Object[] row) {
        this.c = c;
        this.id = Db.id(row[0]);
        this.uuid = (String) row[1];
        this.title = (String) row[2];
        this.locale = new MTLocale((String) row[3], (String) row[4]);
        this.hyphenation = (String) row[5];
        this.defaultLanguage = Db.bool(row[6]);
    }

    /** Returns a language read from an export file, bound to no repository. */
    static LanguageImpl detached(String uuid, String title, MTLocale locale, String hyphenation, boolean isDefault) {
        // A null connection marks the language as read from an export file.
        LanguageImpl l = new LanguageImpl(null);
        l.uuid = uuid;
        l.title = title;
        l.locale = locale;
        l.hyphenation = hyphenation;
        l.defaultLanguage = isDefault;
        return l;
    }

    /**
     * The query has no repository filter, so it returns every row of the language table, ordered
     * by id.
     */
    static List<LanguageImpl> findAll(LocalRepositoryConnection c) {
        List<LanguageImpl> list = new ArrayList<>();
        for (Object[] row : c.db().query("SELECT id, uuid, title, language_code, country_code, hyphenation, is_default "
                + "FROM language ORDER BY id")) {
            list.add(new LanguageImpl(c, row));
        }
        return list;
    }

    /**
     * Loads every language and scans for the id, returning null when none matches.
     */
    static LanguageImpl find(LocalRepositoryConnection c, long id) {
        for (LanguageImpl l : findAll(c)) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    /** Returns true when the language belongs to a repository, false when it was read from an export file. */
    boolean isBound() {
        return c != null;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public MTLocale getLocale() {
        return locale;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(UUID uuid) {
        this.uuid = uuid.toString();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setLocale(MTLocale locale) {
        this.locale = locale;
    }

    @Override
    public String getHyphenationDictionary() {
        return hyphenation;
    }

    @Override
    public void setHyphenationDictionary(String dictionary) {
        this.hyphenation = dictionary;
    }

    @Override
    public void setAsDefaultLanguage() {
        defaultLanguage = true;
        // A single UPDATE sets is_default to 1 for this id and 0 for every other row. With
        // languages 3, 5 and 7, marking 5 leaves only 5 flagged. An unsaved language keeps the
        // flag in the field until save().
        if (id != 0) {
            c.db().update("UPDATE language SET is_default = CASE WHEN id = ? THEN 1 ELSE 0 END", id);
        }
    }

    @Override
    public void save() {
        Access.require(c, RepositoryPrivilege.LANGUAGE_EDIT);
        // Decided before the insert assigns the id; afterwards id is nonzero and the listeners
        // would be told the language was edited.
        boolean added = id == 0;
        if (added) {
            // The insert stores is_default as 0, so a default language becomes default only
            // through the step below, which also clears the old default.
            id = c.db().insert("INSERT INTO language (fk_repository, uuid, title, language_code, country_code, hyphenation, "
                    + "is_default) VALUES (?, ?, ?, ?, ?, ?, 0)", c.repositoryId(), uuid, title,
                    locale.getLanguageISOCode(), locale.getCountryISOCode(), hyphenation);
        } else {
            c.db().update("UPDATE language SET uuid = ?, title = ?, language_code = ?, country_code = ?, hyphenation = ? "
                    + "WHERE id = ?", uuid, title, locale.getLanguageISOCode(), locale.getCountryISOCode(), hyphenation, id);
        }
        if (defaultLanguage) {
            setAsDefaultLanguage();
        }
        // Listeners are told only after the rows, and the default flag, are written.
        for (MTLanguageListener l : c.store().languageListeners()) {
            if (added) {
                l.languageAdded(this);
            } else {
                l.languageEdited(this);
            }
        }
    }

    /** The tables of per-language texts and the columns, besides fk_language, copied to a new language. */
    private static final String[][] TEXT_TABLES = {
        {"model_title", "fk_model, title"},
        {"symbol_title", "fk_symbol, title"},
        {"edge_title", "fk_edge, title"},
        {"layer_type_title", "fk_layer_type, title"},
        {"vertex_label", "fk_vertex, x, y, width, height"},
        {"attribute", "fk_symbol, fk_attribute_type, data"}};

    /** Saves the language, then copies every text of {@code copyFrom} to it, one step per table. */
    @Override
    public void save(ProgressCallback progress, MTLanguage copyFrom) {
        try {
            // Seven steps: step 0 saves the language, and steps 1 to 6 copy one text table each.
            progress.startProgress(TEXT_TABLES.length + 1);
            progress.startStep(0, null, true);
            // Saving first gives a new language the id that the copied rows use as fk_language.
            save();
            for (int i = 0; i < TEXT_TABLES.length; i++) {
                progress.startStep(i + 1, null, false);
                String table = TEXT_TABLES[i][0];
                String columns = TEXT_TABLES[i][1];
                // INSERT ... SELECT copies each row of copyFrom with fk_language replaced by this
                // id. If copyFrom has id 2 and this language id 9, a model_title row (4, "X", 2)
                // gains a twin (4, "X", 9). The CAST gives the parameter in the select list a
                // type.
                c.db().update("INSERT INTO " + table + " (" + columns + ", fk_language) SELECT " + columns
                        + ", CAST(? AS BIGINT) FROM " + table + " WHERE fk_language = ?", id, copyFrom.getID());
                progress.stepProgress(100);
            }
            progress.finished();
        } catch (RuntimeException ex) {
            // The failure goes to the progress callback instead of the caller.
            progress.exception(ex);
        }
    }

    /** Removes the language and its texts; the default language cannot be removed. */
    @Override
    public boolean remove() {
        Access.require(c, RepositoryPrivilege.LANGUAGE_EDIT);
        // An unsaved language has nothing to delete, and the default language is kept; both cases
        // return false without touching the tables.
        if (id == 0 || defaultLanguage) {
            return false;
        }
        // The per-language texts are deleted before the language row, so no text row is left
        // referring to the removed id.
        for (String table : new String[] {"model_title", "symbol_title", "edge_title", "layer_type_title", "vertex_label",
            "attribute"}) {
            c.db().update("DELETE FROM " + table + " WHERE fk_language = ?", id);
        }
        c.db().update("DELETE FROM language WHERE id = ?", id);
        for (MTLanguageListener l : c.store().languageListeners()) {
            l.languageRemoved(this);
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by UUID, so a detached language from an export equals the stored language with
        // the same UUID.
        return obj instanceof LanguageImpl other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
