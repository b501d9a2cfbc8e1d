package se.pelrabex.extensions.store;

/**
 * Who may read and write a piece of content: its owner, the members of its permission group, and everyone.
 */
public final class MTPermissions {

    private final boolean ownerRead;
    private final boolean ownerWrite;
    private final boolean groupRead;
    private final boolean groupWrite;
    private final boolean allRead;
    private final boolean allWrite;

    /**
     * Creates permissions from their six flags, as they are stored in the owner_read ... all_write columns.
     */
    public MTPermissions(boolean ownerRead, boolean ownerWrite, boolean groupRead, boolean groupWrite,
            boolean allRead, boolean allWrite) {
        this.ownerRead = ownerRead;
        this.ownerWrite = ownerWrite;
        this.groupRead = groupRead;
        this.groupWrite = groupWrite;
        this.allRead = allRead;
        this.allWrite = allWrite;
    }

    /** Returns the permissions of new content: everyone can read and write it. */
    public static MTPermissions getDefault() {
        return getNoAccessControl();
    }

    /** Returns permissions that let only the owner read and write the content, as for a draft. */
    public static MTPermissions getPrivate() {
        return new MTPermissions(true, true, false, false, false, false);
    }

    /** Returns permissions that let everyone read the content and the group's members write it. */
    public static MTPermissions getGroupWrite() {
        return new MTPermissions(true, true, true, true, true, false);
    }

    /** Returns permissions that let only the group's members read and write the content. */
    public static MTPermissions getGroupPrivate() {
        return new MTPermissions(true, true, true, true, false, false);
    }

    /** Returns permissions that let everyone read and write the content. */
    public static MTPermissions getNoAccessControl() {
        return new MTPermissions(true, true, true, true, true, true);
    }

    /** Returns true when both are null, or when both give the same permissions. */
    public static boolean equals(MTPermissions a, MTPermissions b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.ownerRead == b.ownerRead && a.ownerWrite == b.ownerWrite
                && a.groupRead == b.groupRead && a.groupWrite == b.groupWrite
                && a.allRead == b.allRead && a.allWrite == b.allWrite;
    }

    /** Returns true when the owner may read the content. */
    public boolean isOwnerRead() {
        return ownerRead;
    }

    /** Returns true when the owner may write the content. */
    public boolean isOwnerWrite() {
        return ownerWrite;
    }

    /** Returns true when the members of the group may read the content. */
    public boolean isGroupRead() {
        return groupRead;
    }

    /** Returns true when the members of the group may write the content. */
    public boolean isGroupWrite() {
        return groupWrite;
    }

    /** Returns true when everyone may read the content. */
    public boolean isAllRead() {
        return allRead;
    }

    /** Returns true when everyone may write the content. */
    public boolean isAllWrite() {
        return allWrite;
    }
}
