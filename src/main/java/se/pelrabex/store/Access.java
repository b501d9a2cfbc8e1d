package se.pelrabex.store;

import java.util.Arrays;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * Checks the privileges of the user a local repository is open as. A refusal is an {@link MTAccessException};
 * it is thrown also from methods whose interface does not declare it, so callers that catch it get it.
 */
final class Access {

    private Access() {
    }

    /** Refuses the action unless the current user is an administrator or has all the given privileges. */
    static void require(LocalRepositoryConnection c, RepositoryPrivilege... privileges) {
        UserImpl user = c.user();
        if (user != null && !user.hasPrivileges(privileges)) {
            throw Access.<RuntimeException>sneaky(new MTAccessException(
                    user.getUserId() + " lacks the privilege " + Arrays.toString(privileges)));
        }
    }

    /** Refuses the action unless the current user may write the content. */
    static void requireWrite(boolean canWrite, String what) {
        if (!canWrite) {
            throw Access.<RuntimeException>sneaky(new MTAccessException("No write permission for " + what));
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
