package se.pelrabex.extensions.store.connection;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * A connection to one repository, with the repository's stored properties
 * ({@code repository.properties} for a local repository) and the workspace to open.
 */
public interface MTRepositoryConnection extends MTConnection {

    /** Returns the name of the repository. */
    String getName();

    /** Returns the database id of the repository. */
    long getRepositoryID();

    /** Returns the UUID of the repository. */
    String getRepositoryUUID();

    /** Returns the status of the repository: "ONLINE", "CLONING", "QUEUED" or "FAILED". */
    String getStatus();

    /** Returns the progress (0 to 1) of the repository while it is being cloned, if known. */
    Optional<Double> getProgress();

    /** Returns the number of models in the repository. */
    int getModelCount();

    /** Returns the date the repository was created, or null if unknown. */
    Date getCreated();

    /** Returns the date the repository was last modified, or null if unknown. */
    Date getLastModified();

    /** Tells whether the repository is a template for new repositories. */
    boolean isTemplate();

    /** Tells whether the repository's database has the version this application uses. */
    boolean isCurrentVersion();

    /** Upgrades the repository's database to the version this application uses. */
    void updateToCurrentVersion();

    /** Deletes the repository; returns whether it was deleted. */
    boolean delete();

    /** Returns the id of the workspace to open, or null if none is chosen. */
    Long getWorkspaceID();

    /** Chooses the workspace to open. */
    void setWorkspaceID(Long workspaceID);

    /** Switches the open connection to the workspace chosen with {@link #setWorkspaceID}. */
    void updateWorkspace();

    /** Returns the stored string property with the given key, or null. */
    String getStringProperty(String key);

    /** Stores a string property and fires a property change named by the key. */
    void setStringProperty(String key, String value);

    /** Returns the stored integer property with the given key, or the default value. */
    int getIntegerProperty(String key, int defaultValue);

    /** Stores an integer property and fires a property change named by the key. */
    void setIntegerProperty(String key, int value);

    /** Stores the initial properties (dates, model count, versions, ...) of a newly created repository. */
    void storePropertiesForNewRepository(Map<String, String> properties);

    /** Adds a listener on changes of the stored property with the given key. */
    void addPropertyChangeListener(String key, PropertyChangeListener listener);

    /** Removes a listener added with {@link #addPropertyChangeListener}. */
    void removePropertyChangeListener(String key, PropertyChangeListener listener);
}
