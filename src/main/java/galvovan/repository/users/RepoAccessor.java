/*
 * Holds either a user or an access group for one repository-access entry, leaving the other field
 * null, so callers branch on isUser or isGroup. Sorting puts all groups before all users, then
 * orders by name or title ignoring case. Equality and hashing use both wrapped objects' own equals
 * and hashCode.
 */
package galvovan.repository.users;

import java.util.Objects;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTUser;

/**
 * Wrapper class around either MTUser or MTAccessGroup class.
 *
 */
public class RepoAccessor implements Comparable<RepoAccessor> {
    private final MTUser user;
    private final MTAccessGroup group;

    public RepoAccessor(final MTUser user) {
        this.user = user;
        this.group = null;
    }

    public RepoAccessor(final MTAccessGroup group) {
        this.user = null;
        this.group = group;
    }

    /**
     * The given group is expected to be an MTAccessGroup.
     */
    public RepoAccessor(final MTGroup group) {
        this.user = null;
        // The cast throws ClassCastException if the group is not an MTAccessGroup.
        this.group = (MTAccessGroup)group;
    }

    public boolean isUser() {
        return this.user != null;
    }

    public MTUser getUser() {
        return this.user;
    }

    public boolean isGroup() {
        return this.group != null;
    }

    public MTAccessGroup getGroup() {
        return this.group;
    }
    
    @Override
    public int compareTo(final RepoAccessor o) {
        // Groups sort before users: a group "Editors" against a user "Anna" returns -1 from the
        // group's side. Two groups compare by title, and two users by full name, both ignoring
        // case.
        if (this.user != null && o.user == null) {
            return 1;
        } else if (this.user == null && o.user != null){
            return -1;

        } else if (this.user != null) {
            return this.user.getFullName().compareToIgnoreCase(
                o.user.getFullName());
        } else {
            return this.group.getTitle().compareToIgnoreCase(
                o.group.getTitle());
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RepoAccessor that = (RepoAccessor)o;
        // Two accessors are equal when they wrap equal users and equal groups; the unused side is
        // null on both.
        return Objects.equals(this.user, that.user) && Objects.equals(this.group,
                                                                      that.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.user, this.group);
    }
}
