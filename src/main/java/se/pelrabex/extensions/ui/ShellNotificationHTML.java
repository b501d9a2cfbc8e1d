package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * The rich content of a notification: paragraphs and links that run an
 * action when clicked.
 */
public class ShellNotificationHTML {

    private final List<String> parts = new ArrayList<>();
    private final Map<Integer, IntConsumer> links = new HashMap<>();

    private ShellNotificationHTML() {
    }

    /** Creates empty content. */
    public static ShellNotificationHTML create() {
        return new ShellNotificationHTML();
    }

    /** Adds a paragraph of plain text and returns this content. */
    public ShellNotificationHTML paragraph(String text) {
        parts.add("<p>" + escape(text) + "</p>");
        return this;
    }

    /**
     * Adds a link and returns this content.
     *
     * @param text the text of the link
     * @param id the identifier of the link, handed to the action
     * @param onClick run with the identifier when the link is clicked
     */
    public ShellNotificationHTML link(String text, int id, IntConsumer onClick) {
        parts.add("<a href=\"" + id + "\">" + escape(text) + "</a>");
        links.put(id, onClick);
        return this;
    }

    /** Returns the content as HTML; each link's href is its identifier. */
    public String toHTML() {
        return "<html><body>" + String.join("", parts) + "</body></html>";
    }

    /** Runs the action of the link with the identifier; returns false when there is no such link. */
    public boolean linkClicked(int id) {
        IntConsumer onClick = links.get(id);
        if (onClick == null) {
            return false;
        }
        onClick.accept(id);
        return true;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br>");
    }
}
