package se.pelrabex.extensions.store;

import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;

/**
 * A user with full name, avatar, groups, privileges and personal settings, which can be changed and saved.
 */
public interface MTUser extends MTUserHeader {

    /** Returns the user's full name. */
    String getFullName();

    /** Returns the user's global ID (such as an e-mail address at the identity provider), when there is one. */
    Optional<String> getGlobalID();

    /** Returns the user's avatar, 24 pixels high. */
    Icon getAvatar24();

    /** Returns the UUIDs of the server groups the user is a member of. */
    Set<String> getGroups();

    /** Gives the user the privilege in the given repository; takes effect on {@link #save()}. */
    void addPrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege);

    /** Takes the privilege in the given repository from the user; takes effect on {@link #save()}. */
    void removePrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege);

    /** Returns the value of the user's personal setting with the given key, or null. */
    String getSetting(String key);

    /** Sets the user's personal setting with the given key; takes effect on {@link #save()}. */
    void setSetting(String key, String value);

    /** Writes the changes of the user to the repository server. */
    void save();
}
