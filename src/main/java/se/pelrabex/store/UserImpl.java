package se.pelrabex.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;

/**
 * A user of a local repository. The user who creates a repository is its administrator; other users get
 * the privileges given to them or to their access groups.
 */
final class UserImpl implements MTUser {

    private static final String COLUMNS = "id, user_id, first_name, last_name, admin, enabled";

    private final LocalRepositoryConnection c;
    private final long id;
    private final String userId;
    private String firstName;
    private String lastName;
    private boolean admin;
    private boolean enabled;

    private UserImpl(LocalRepositoryConnection c, Object[] row) {
        this.c = c;
        this.id = Db.id(row[0]);
        this.userId = (String) row[1];
        this.firstName = (String) row[2];
        this.lastName = (String) row[3];
        this.admin = Db.bool(row[4]);
        this.enabled = Db.bool(row[5]);
    }

    /** Returns the user with the given user name, added as a user without privileges when new. */
    static UserImpl findOrCreate(LocalRepositoryConnection c, String userName) {
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE user_id = ?", userName);
        if (row == null) {
            c.db().insert("INSERT INTO mt_user (user_id, first_name, last_name, admin, enabled) VALUES (?, ?, '', 0, 1)",
                    userName, userName);
            row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE user_id = ?", userName);
            c.db().update("INSERT INTO group_member (fk_group, fk_user) SELECT id, ? FROM mt_group WHERE is_default = 1 "
                    + "AND kind = ?", Db.id(row[0]), GroupImpl.PERMISSION);
        }
        return new UserImpl(c, row);
    }

    static UserImpl find(LocalRepositoryConnection c, long id) {
        Object[] row = c.db().one("SELECT " + COLUMNS + " FROM mt_user WHERE id = ?", id);
        return row == null ? null : new UserImpl(c, row);
    }

    static List<UserImpl> findAll(LocalRepositoryConnection c) {
        List<UserImpl> users = new ArrayList<>();
        for (Object[] row : c.db().query("SELECT " + COLUMNS + " FROM mt_user ORDER BY id")) {
            users.add(new UserImpl(c, row));
        }
        return users;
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

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... privileges) {
        return hasPrivileges(c.repositoryId(), privileges);
    }

    @Override
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges) {
        return hasPrivileges(repository.getID(), privileges);
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges) {
        return hasPrivileges(c.repositoryId(), privileges);
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... privileges) {
        return admin;
    }

    private boolean hasPrivileges(long repositoryId, RepositoryPrivilege... privileges) {
        if (admin) {
            return true;
        }
        Set<String> held = new LinkedHashSet<>();
        for (Object[] row : c.db().query("SELECT privilege FROM user_privilege WHERE fk_user = ? AND fk_repository = ?",
                id, repositoryId)) {
            held.add((String) row[0]);
        }
        for (Object[] row : c.db().query("SELECT p.privilege FROM group_privilege p JOIN group_member m "
                + "ON m.fk_group = p.fk_group WHERE m.fk_user = ?", id)) {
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
        return Optional.empty();
    }

    /** Returns a round 24 pixel avatar showing the user's initial. */
    @Override
    public Icon getAvatar24() {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x4a7ab8));
        g.fillOval(0, 0, 24, 24);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        String initial = getFullName().isEmpty() ? "?" : getFullName().substring(0, 1).toUpperCase(Locale.ROOT);
        int w = g.getFontMetrics().stringWidth(initial);
        g.drawString(initial, (24 - w) / 2, 17);
        g.dispose();
        return new ImageIcon(image);
    }

    @Override
    public Set<String> getGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (Object[] row : c.db().query("SELECT g.title FROM mt_group g JOIN group_member m ON m.fk_group = g.id "
                + "WHERE m.fk_user = ?", id)) {
            groups.add((String) row[0]);
        }
        return groups;
    }

    @Override
    public void addPrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        if (c.db().one("SELECT fk_user FROM user_privilege WHERE fk_user = ? AND fk_repository = ? AND privilege = ?",
                id, repository.getID(), privilege) == null) {
            c.db().update("INSERT INTO user_privilege (fk_user, fk_repository, privilege) VALUES (?, ?, ?)",
                    id, repository.getID(), privilege);
        }
    }

    @Override
    public void removePrivilege(MTRepositoryHeader repository, RepositoryPrivilege privilege) {
        Access.require(c, RepositoryPrivilege.MANAGE_USERS);
        c.db().update("DELETE FROM user_privilege WHERE fk_user = ? AND fk_repository = ? AND privilege = ?",
                id, repository.getID(), privilege);
    }

    @Override
    public String getSetting(String key) {
        Object[] row = c.db().one("SELECT svalue FROM user_setting WHERE fk_user = ? AND skey = ?", id, key);
        return row == null ? null : (String) row[0];
    }

    @Override
    public void setSetting(String key, String value) {
        c.db().update("DELETE FROM user_setting WHERE fk_user = ? AND skey = ?", id, key);
        if (value != null) {
            c.db().update("INSERT INTO user_setting (fk_user, skey, svalue) VALUES (?, ?, ?)", id, key, value);
        }
    }

    @Override
    public void save() {
        c.db().update("UPDATE mt_user SET first_name = ?, last_name = ?, admin = ?, enabled = ? WHERE id = ?",
                firstName, lastName, admin, enabled, id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserImpl other && other.userId.equals(userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
