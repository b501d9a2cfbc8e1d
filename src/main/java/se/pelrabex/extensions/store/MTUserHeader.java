package se.pelrabex.extensions.store;

/**
 * The light form of a user: names and privileges.
 */
public interface MTUserHeader {

    /**
     * Privileges a user or an access group can have in a repository.
     */
    enum RepositoryPrivilege {
        /** Manage the users and groups with access to the repository. */
        MANAGE_USERS,
        /** Manage the maintenance workflow: maintainers, reviewers and approvers. */
        MANAGE_WORKFLOW,
        /** Create, edit and remove content languages. */
        LANGUAGE_EDIT,
        /** Manage the repository's lists. */
        MANAGE_LISTS,
        /** Manage the repository's layer types. */
        MANAGE_LAYERS,
        /** Create snapshots of workspaces. */
        SNAPSHOT_CREATE,
        /** Lock and unlock snapshots. */
        SNAPSHOT_LOCK,
        /** Throw out (remove) content that other users use. */
        THROW_OUT,
        /** Export data from the repository. */
        EXPORT_DATA,
        /** Publish the repository's content. */
        PUBLISH,
        /** Manage the repository's fields (attribute types). */
        MANAGE_FIELDS,
        /** Lock the prefixes of models and symbols. */
        LOCK_PREFIX,
        /** Edit approved content without making a new revision. */
        EDIT_APPROVED;

        /** The privileges a user gets when added to a repository: exporting and publishing its content. */
        public static java.util.Set<RepositoryPrivilege> getDefault() {
            return java.util.EnumSet.of(EXPORT_DATA, PUBLISH);
        }
    }

    /**
     * Privileges a user can have on the repository server.
     */
    enum ServerPrivilege {
        /** Create, convert and remove repositories. */
        MANAGE_REPOSITORIES,
        /** Accept or reject drafts sent in from Lite users. */
        ACCEPT_DRAFTS
    }

    /** Returns the user's user name, unique on the server. */
    String getUserId();

    /** Returns the user's first name. */
    String getFirstName();

    /** Returns the user's last name. */
    String getLastName();

    /** Returns true when the user is an administrator, who has every privilege. */
    boolean isAdmin();

    /** Returns true when the user's account is enabled. */
    boolean isEnabled();

    /** Loads the user with full name, groups and settings. */
    MTUser expand();

    /** Returns true when the user has all the given privileges in the current repository. */
    boolean hasPrivileges(RepositoryPrivilege... privileges);

    /** Returns true when the user has all the given privileges in the given repository. */
    boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges);

    /** Returns true when the user has all the given privileges in at least one repository. */
    boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges);

    /** Returns true when the user has all the given server privileges. */
    boolean hasServerPrivileges(ServerPrivilege... privileges);
}
