package se.pelrabex.extensions.auth;

import javax.swing.Icon;

/**
 * The picture of the signed-in user.
 */
public interface UserAvatar {

    /** The sizes the avatar is offered in. */
    enum AvatarSize {
        SIZE_24,
        SIZE_48
    }

    /** Returns the avatar as an icon of the given size. */
    Icon icon(AvatarSize size);
}
