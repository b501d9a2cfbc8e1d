/*
 * Stand-in for a user of the repository server's user directory. Part of the repository server stand-in
 * (see FolderServer).
 */
package se.pelrabex.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;

/**
 * A user of the server stand-in, kept in the server database. Its privileges in a repository are those
 * the repository's own database gives it (read and written through the local store code); its server
 * privileges are kept in the server database.
 */
final class FolderServerUser implements MTUser {

    private final FolderServer server;
    private final long id;
    private final String userId;
    private String firstName;
    private String lastName;
    private boolean admin;
    private boolean enabled;

    FolderServerUser(FolderServer server, Object[] row) {
        this.server = server;
        this.id = Db.id(row[0]);
        this.userId = (String) row[1];
        this.firstName = (String) row[2];
        this.lastName = (String) row[3];
        this.admin = Db.bool(row[4]);
        this.enabled = Db.bool(row[5]);
    }

    long id() {
        return id;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public MTUser expand() {
        return this;
    }

    /** The user as the repository's database knows it, or null when it has no access there. */
    private UserImpl in(LocalRepositoryConnection c) {
        for (UserImpl u : UserImpl.findAll(c)) {
            if (u.getUserId().equals(userId) && u.isEnabled()) {
                return u;
            }
        }
        return null;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... privileges) {
        return hasPrivilegesInAnyRepository(privileges);
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges) {
        if (admin) {
            return true;
        }
        LocalRepositoryConnection c = server.database(repository.getID());
        UserImpl user = c == null ? null : in(c);
        return user != null && user.hasPrivileges(repository, privileges);
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges) {
        if (admin) {
            return true;
        }
        for (long repositoryId : server.repositoryIds()) {
            LocalRepositoryConnection c = server.database(repositoryId);
            UserImpl user = c == null ? null : in(c);
            if (user != null && user.hasPrivileges(privileges)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... privileges) {
        if (admin) {
            return true;
        }
        Set<String> held = new LinkedHashSet<>();
        for (Object[] row : server.db().query("SELECT privilege FROM srv_user_privilege WHERE fk_user = ?", id)) {
            held.add((String) row[0]);
        }
        return Arrays.stream(privileges).allMatch(p -> held.contains(p.name()));
    }

    @Override
    public String getFullName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    @Override
    public Optional<String> getGlobalID() {
        return Optional.of(userId);
    }

    @Override
    public Icon getAvatar24() {
        String name = getFullName().isEmpty() ? userId : getFullName();
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x4a7ab8));
        g.fillOval(0, 0, 24, 24);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        g.drawString(initial, (24 - g.getFontMetrics().stringWidth(initial)) / 2, 17);
        g.dispose();
        return new ImageIcon(image);
    }

    /** The UUIDs of the server groups the user is a member of. */
    @Override
    public Set<String> getGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (Object[] row : server.db().query("SELECT g.uuid FROM srv_group g JOIN srv_group_member m ON m.fk_group = g.id "
                + "WHERE m.fk_user = ?", id)) {
            groups.add((String) row[0]);
        }
        return groups;
    }

    /** Gives the privilege in the repository's database at once, adding the user to it when needed. */
    @Override
    public void addPrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        LocalRepositoryConnection c = server.requireDatabase(repository.getID());
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        server.syncUser(c, this).addPrivilege(repository, privilege);
    }

    @Override
    public void removePrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        LocalRepositoryConnection c = server.requireDatabase(repository.getID());
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        UserImpl user = in(c);
        if (user != null) {
            user.removePrivilege(repository, privilege);
        }
    }

    @Override
    public String getSetting(String key) {
        Object[] row = server.db().one("SELECT svalue FROM srv_user_setting WHERE fk_user = ? AND skey = ?", id, key);
        return row == null ? null : (String) row[0];
    }

    @Override
    public void setSetting(String key, String value) {
        server.db().update("DELETE FROM srv_user_setting WHERE fk_user = ? AND skey = ?", id, key);
        if (value != null) {
            server.db().update("INSERT INTO srv_user_setting (fk_user, skey, svalue) VALUES (?, ?, ?)", id, key, value);
        }
    }

    @Override
    public void save() {
        server.db().update("UPDATE srv_user SET first_name = ?, last_name = ?, admin = ?, enabled = ? WHERE id = ?",
                firstName, lastName, admin, enabled, id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof se.pelrabex.extensions.store.MTUserHeader other && userId.equals(other.getUserId());
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return getFullName().isEmpty() ? userId : getFullName();
    }
}
