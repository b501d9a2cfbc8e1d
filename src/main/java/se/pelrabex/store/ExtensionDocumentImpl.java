/*
 * Inserts one extension document row into the external_doc table and returns a small object that
 * holds only the document's title and icon bytes. create takes the permission flags and group from
 * the store's current permission group, or default permissions and a null group when none is set.
 * getIcon turns the stored bytes into a temporary file URL on demand.
 */
package se.pelrabex.store;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTPermissions;

/**
 * A document of an extension (such as a linked file) stored in a local repository's table external_doc.
 */
final class ExtensionDocumentImpl implements MTExtensionDocument {

    private static final Logger LOG = Logger.getLogger(ExtensionDocumentImpl.class.getName());

    private final String name;
    private final byte[] icon;

    private ExtensionDocumentImpl(String name, byte[] icon) {
        this.name = name;
        this.icon = icon;
    }

    static ExtensionDocumentImpl create(LocalRepositoryConnection c, String uuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] iconData) {
        // The cast requires the current permission group to be a GroupImpl or null.
        GroupImpl group = (GroupImpl) c.store().getCurrentPermissionGroup();
        MTPermissions p = group == null ? MTPermissions.getDefault() : group.getPermissions();
        c.db().insert("INSERT INTO external_doc (uuid, fk_repository, fk_group, href, name, provider, created, is_leaf, icon, "
                + "owner_read, owner_write, group_read, group_write, all_read, all_write) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", uuid, c.repositoryId(),
                group == null ? null : group.getID(), href, name, provider, created, isLeaf, iconData,
                p.isOwnerRead(), p.isOwnerWrite(), p.isGroupRead(), p.isGroupWrite(), p.isAllRead(), p.isAllWrite());
        // The uuid, href, provider and other columns live only in the table row; this object keeps
        // just what getTitle and getIcon need.
        return new ExtensionDocumentImpl(name, iconData);
    }

    @Override
    public String getTitle() {
        return name;
    }

    /** Returns the document's icon, written to a temporary file, or null when it has none. */
    @Override
    public URL getIcon() {
        if (icon == null || icon.length == 0) {
            return null;
        }
        try {
            // Each call writes a new temporary file, so repeated calls create several files.
            Path file = Files.createTempFile("extdoc", ".png");
            // These files are removed only when the JVM exits normally.
            file.toFile().deleteOnExit();
            Files.write(file, icon);
            return file.toUri().toURL();
        } catch (IOException ex) {
            // A write failure is logged and treated like a missing icon instead of being thrown.
            LOG.log(Level.WARNING, "Could not write the icon of " + name, ex);
            return null;
        }
    }
}
