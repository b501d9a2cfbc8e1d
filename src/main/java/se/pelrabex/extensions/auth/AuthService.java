package se.pelrabex.extensions.auth;

/**
 * The signed-in user: who it is and how it is shown.
 */
public interface AuthService {

    /** Returns the identity of the signed-in user. */
    UserIdentity getUserIdentity();

    /** Returns the avatar of the signed-in user. */
    UserAvatar getUserAvatar();
}
