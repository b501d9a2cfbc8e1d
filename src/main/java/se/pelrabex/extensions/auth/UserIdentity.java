package se.pelrabex.extensions.auth;

/**
 * The identity of the signed-in user.
 */
public interface UserIdentity {

    /** Returns the first name of the user. */
    String getFirstName();

    /** Returns the last name of the user. */
    String getLastName();

    /** Returns the e-mail address of the user. */
    String getEmail();

    /** Forgets the remembered sign-in, so that the next start asks again. */
    void forgetMe();
}
