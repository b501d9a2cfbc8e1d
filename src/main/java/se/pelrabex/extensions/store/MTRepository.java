package se.pelrabex.extensions.store;

import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A repository: its workspaces, languages, layer types, attribute types, lists, color scheme and the users
 * and groups with access to it.
 */
public interface MTRepository extends MTRepositoryHeader {

    /** Returns the ID of the server directory the repository is in, or null when it is at the top. */
    Long getDirectoryId();

    /** Returns the repository's workspaces and snapshots. */
    List<MTWorkspace> findWorkspaces();

    /** Creates a new content language; it is stored on {@link MTLanguage#save()}. */
    MTLanguage createLanguage();

    /** Creates a new layer type with the given UUID; it is stored on {@link MTLayerType#save()}. */
    MTLayerType createLayerType(String uuid);

    /** Returns the layer types of the given model type. */
    List<MTLayerType> findLayerTypes(ModelType modelType);

    /** Returns all attribute types of the repository. */
    List<MTAttributeType> findAttributeTypes();

    /** Returns the attribute types that symbols of the given type have. */
    List<MTAttributeType> findAttributeTypes(SymbolType symbolType);

    /** Returns the headers of all attribute types of the repository. */
    List<MTAttributeTypeHeader> findAttributeTypeHeaders();

    /** Creates the default description attribute type when the repository has none. */
    void createDefaultDescriptionType();

    /** Returns the lists that apply to symbols of the type with the given ID. */
    List<MTList> findListsFor(String symbolTypeID);

    /** Returns the number of symbols in the repository. */
    int findSymbolCount();

    /** Returns the number of models in the repository. */
    int findModelCount();

    /** Creates a time stamp with the given UUID and kind (such as "mt-exp-imp"); it is stored on {@link MTTimestamp#save()}. */
    MTTimestamp createTimestamp(String uuid, String kind);

    /** Creates and stores a reference to a document of a document service extension. */
    MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] iconData);

    /** Returns the header of the color scheme chosen for the repository, or null for the standard one. */
    MTColorSchemeHeader findColorScheme();

    /** Returns the color scheme the repository's models are drawn with. */
    MTColorScheme getCurrentColorScheme();

    /** Chooses the color scheme for the repository; null for the standard one. Takes effect on {@link #save()}. */
    void setColorScheme(MTColorSchemeHeader colorScheme);

    /** Returns the users given access to the repository one by one. */
    List<MTUserHeader> findUsers();

    /** Returns every user with access to the repository, directly or through a group. */
    List<MTUserHeader> findAllUsersWithAccess();

    /** Gives the user access to the repository. */
    void addUser(MTUser user);

    /** Takes the user's access to the repository away. */
    void removeUser(MTUser user);

    /** Returns the groups given access to the repository. */
    List<MTAccessGroup> findAccessGroups();

    /** Gives the group access to the repository; the access group is stored on {@link MTAccessGroup#save()}. */
    MTAccessGroup createAccessGroup(MTGroup group);

    /** Returns the repository's permission groups. */
    List<MTPermissionGroup> findPermissionGroups();

    /** Makes the group a permission group of the repository; it is stored on {@link MTPermissionGroup#save()}. */
    MTPermissionGroup createPermissionGroup(MTGroup group);

    /** Writes the changes of the repository to the server. */
    void save();
}
