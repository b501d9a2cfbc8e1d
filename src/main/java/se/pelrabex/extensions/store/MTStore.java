package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The data store: the OSGi service through which the application reaches the repository it works on,
 * either a local repository or one on a repository server, with the current user, workspace and languages.
 */
public interface MTStore {

    /** Returns true when the store is connected to a local repository. */
    boolean isLocal();

    /** Returns true when the store is connected to a repository server. */
    boolean isRemote();

    /** Makes the given connection (a repository or a server connection) the one the store works through. */
    void setDataSourceConnection(MTConnection connection);

    /** Returns the connection the store currently works through, or null when there is none. */
    MTConnection getConnection();

    /** Returns the connection of the repository currently open, or null when no repository is open. */
    MTRepositoryConnection getRepositoryConnection();

    /** Returns the repository server the store is connected to, or null when it works locally. */
    MTServer getServer();

    /** Returns the repository currently open, or null when none is open. */
    MTRepository getCurrentRepository();

    /** Returns the workspace currently open, or null when none is open. */
    MTWorkspace getCurrentWorkspace();

    /** Returns the signed-in user of the current repository. */
    MTUser getCurrentUser();

    /** Returns the repository with the given ID. */
    MTRepository findRepository(long id);

    /** Returns the content language currently chosen. */
    MTLanguage getCurrentLanguage();

    /** Makes the given language the current content language and tells the language listeners. */
    void setCurrentLanguage(MTLanguage language);

    /** Returns the languages of the current repository. */
    List<MTLanguage> getCurrentLanguages();

    /** Returns the permission group new content of the current user is created in. */
    MTPermissionGroup getCurrentPermissionGroup();

    /** Makes the given group the one new content of the current user is created in. */
    void setCurrentPermissionGroup(MTPermissionGroup group);

    /** Returns the permission groups of the current user in the current repository. */
    List<MTPermissionGroup> getCurrentPermissionGroups();

    /** Returns the store of models and edges of the current repository. */
    MTModelStore getModelStore();

    /** Returns the store of symbols of the current repository. */
    MTSymbolStore getSymbolStore();

    /** Reloads the color scheme of the current repository and applies it. */
    void updateColorScheme();

    /**
     * Runs an SQL statement as it is on the current repository's database. The result is a list of rows,
     * each a list of column values; the first row holds the column names. Statements that return no
     * result set give an empty list.
     */
    List<List<Object>> runUnsafeSQL(String sql);

    /** Returns the client of the given service of the repository server's web API. */
    <T> T rest(Class<T> serviceClass);

    /** Returns the given service of the repository server. */
    <T> T service(Class<T> serviceClass);

    /** Adds a listener told when the current language or the languages of the repository change. */
    void addLanguageListener(MTLanguageListener listener);

    /** Removes a language listener. */
    void removeLanguageListener(MTLanguageListener listener);

    /** Adds a listener told when repositories and workspaces are opened and closed. */
    void addRepositoryStateListener(MTRepositoryStateListener listener);

    /** Removes a repository state listener. */
    void removeRepositoryStateListener(MTRepositoryStateListener listener);

    /** Adds a listener told when attribute types are created, changed or removed. */
    void addMTAttributeTypeListener(MTAttributeTypeListener listener);
}
