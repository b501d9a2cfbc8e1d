/*
 * Wraps one user row, keeping names and flags in fields and reaching the database through db(),
 * which subclasses supply. Settings are not cached: each get or set reads or writes the settings
 * table. Save writes names and flags back by the row id. The table names come from the
 * constructor, so the same code serves different user tables.
 */
package se.pelrabex.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTUser;

/**
 * A user kept as a row of a user table (id, user_id, first_name, last_name, admin, enabled), with its
 * settings in a table of its own: the names, the flags, the avatar, the settings and the save.
 */
abstract class AbstractUser implements MTUser {

    final long id;
    final String userId;
    private final String userTable;
    private final String settingTable;
    private String firstName;
    private String lastName;
    private boolean admin;
    private boolean enabled;

    /**
     * The row must hold the columns in the order id, user_id, first_name, last_name, admin,
     * enabled; id and the two flags pass through Db helpers to become a long and booleans.
     */
    AbstractUser(Object[] row, String userTable, String settingTable) {
        this.id = Db.id(row[0]);
        this.userId = (String) row[1];
        this.firstName = (String) row[2];
        this.lastName = (String) row[3];
        this.admin = Db.bool(row[4]);
        this.enabled = Db.bool(row[5]);
        this.userTable = userTable;
        this.settingTable = settingTable;
    }

    /** Returns the database the user's row and settings are in. */
    abstract Db db();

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
    public String getFullName() {
        // Missing parts become empty and the ends are trimmed, so a user with only a last name
        // gets just that name, and a user with neither gets an empty string.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    /** Returns a round 24 pixel avatar showing the initial of the user's name as it is shown. */
    @Override
    public Icon getAvatar24() {
        // The initial is the upper-cased first character of toString, with "?" for an empty
        // string. The letter is centred by its width with its baseline at 17 on the full-size
        // circle.
        String name = toString();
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

    @Override
    public String getSetting(String key) {
        Object[] row = db().one("SELECT svalue FROM " + settingTable + " WHERE fk_user = ? AND skey = ?", id, key);
        return row == null ? null : (String) row[0];
    }

    @Override
    public void setSetting(String key, String value) {
        // Delete then insert keeps at most one row per user and key from this code; a null value
        // just removes the setting.
        db().update("DELETE FROM " + settingTable + " WHERE fk_user = ? AND skey = ?", id, key);
        if (value != null) {
            db().update("INSERT INTO " + settingTable + " (fk_user, skey, svalue) VALUES (?, ?, ?)", id, key, value);
        }
    }

    @Override
    public void save() {
        db().update("UPDATE " + userTable + " SET first_name = ?, last_name = ?, admin = ?, enabled = ? WHERE id = ?",
                firstName, lastName, admin, enabled, id);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }
}
