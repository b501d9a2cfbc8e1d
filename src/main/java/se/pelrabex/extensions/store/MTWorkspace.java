package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a repository: a set of models and symbols that users work on. A locked workspace is a
 * snapshot.
 */
public interface MTWorkspace extends MTWorkspaceHeader {

    /** Returns the ID of the repository the workspace is in. */
    long getRepositoryID();

    /** Returns when the workspace was created. */
    Date getCreationDate();

    /** Returns the workspace it was created from, or null. */
    MTWorkspace getParent();

    /** Activates or deactivates the workspace; takes effect on {@link #save()}. */
    void setActive(boolean active);

    /** Returns the repository configuration XML of the workspace, or null when it has none. */
    String getConfiguration();

    /** Sets the repository configuration XML of the workspace; takes effect on {@link #save()}. */
    void setConfiguration(String configurationXML);

    /** Writes the changes of the workspace to the repository. */
    void save();

    /** Creates a locked snapshot of the workspace with the given title, holding copies of its approved models. */
    MTWorkspace createSnapshot(String title);

    /** Creates a new workspace with the given title holding copies of this workspace's content. */
    MTWorkspace createChild(String title);

    /** Starts a query on the content of the workspace. */
    MTQuery createQuery();

    /** Returns the IDs of the models in the workspace. */
    List<Long> findModelIDs();

    /** Returns the model with the given UUID, or null. */
    MTModel findModel(String uuid);

    /** Returns the models with the given UUIDs that are in the workspace. */
    List<MTModel> findModelsByUUID(Collection<String> uuids);

    /** Returns the headers of the models with the given UUIDs that are in the workspace. */
    MTIterator<MTModelHeader> findModelHeadersByUUID(Collection<String> uuids);

    /** Returns the model with the given reference ID, or null. */
    MTModel findModelByReferenceID(String referenceID);

    /** Returns the model with the given prefix, or null. */
    MTModel findModelByPrefix(String prefix);

    /** Returns the IDs of the symbols whose title in one of the languages matches the name. */
    List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exactMatch, boolean ignoreCase);

    /** Creates a new model of the given type with the given UUID; it is stored on {@link MTModel#save()}. */
    MTCompleteModel createModel(ModelType type, String uuid);

    /** Creates a new symbol of the given variant with the given UUID; it is stored on {@link MTCompleteSymbol#save()}. */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);
}
