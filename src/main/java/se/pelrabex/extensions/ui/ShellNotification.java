package se.pelrabex.extensions.ui;

/**
 * A notification shown by the shell: a title with a plain or rich message,
 * either kept until the user closes it or hidden after a time.
 */
public class ShellNotification {

    /** The kind of notification. */
    public enum Category {
        INFO
    }

    private final Category category;
    private final String title;
    private final String message;
    private final ShellNotificationHTML html;
    private final boolean persistent;
    private final long timeout;
    private final String id;

    private ShellNotification(Category category, String title, String message, ShellNotificationHTML html,
            boolean persistent, long timeout, String id) {
        this.category = category;
        this.title = title;
        this.message = message;
        this.html = html;
        this.persistent = persistent;
        this.timeout = timeout;
        this.id = id;
    }

    /** Creates a notification with a plain message, kept until the user closes it. */
    public static ShellNotification newShellNotification(Category category, String title, String message) {
        return new ShellNotification(category, title, message, null, true, 0L, null);
    }

    /** Creates a notification with rich content, kept until the user closes it. */
    public static ShellNotification newShellNotification(Category category, String title,
            ShellNotificationHTML html) {
        return new ShellNotification(category, title, null, html, true, 0L, null);
    }

    /**
     * Creates a notification with a plain message.
     *
     * @param persistent true keeps it until the user closes it
     * @param timeout otherwise, the milliseconds after which it hides
     */
    public static ShellNotification newShellNotification(Category category, String title, String message,
            boolean persistent, long timeout) {
        return new ShellNotification(category, title, message, null, persistent, timeout, null);
    }

    /**
     * Creates a notification with rich content.
     *
     * @param persistent true keeps it until the user closes it
     * @param timeout otherwise, the milliseconds after which it hides
     */
    public static ShellNotification newShellNotification(Category category, String title,
            ShellNotificationHTML html, boolean persistent, long timeout) {
        return new ShellNotification(category, title, null, html, persistent, timeout, null);
    }

    /** Returns a copy of this notification with the identifier; a new one replaces a shown one of the same identifier. */
    public ShellNotification withId(String id) {
        return new ShellNotification(category, title, message, html, persistent, timeout, id);
    }

    /** Returns the identifier, or null. */
    public String getId() {
        return id;
    }

    /** Returns the category. */
    public Category getCategory() {
        return category;
    }

    /** Returns the title. */
    public String getTitle() {
        return title;
    }

    /** Returns the plain message, or null when the content is rich. */
    public String getMessage() {
        return message;
    }

    /** Returns the rich content, or null when the message is plain. */
    public ShellNotificationHTML getHTML() {
        return html;
    }

    /** Tells whether the notification stays until the user closes it. */
    public boolean isPersistent() {
        return persistent;
    }

    /** Returns the milliseconds after which a notification that is not persistent hides. */
    public long getTimeout() {
        return timeout;
    }
}
