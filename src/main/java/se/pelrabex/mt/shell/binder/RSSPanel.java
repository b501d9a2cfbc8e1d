/*
 * Fetches an RSS feed on a SwingWorker thread and parses at most ten items into Item records. Back
 * on the EDT, the panel's contents are replaced with a link label per item and its date below it.
 * Any failure in fetching or parsing shows a single unavailable message instead. onLoaded runs
 * after either outcome. Each completion removes whatever was shown before, so load can be called
 * again with the same or another feed.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * The items of an RSS feed: each title is a link that opens the item in the
 * web browser, with its date below.
 */
public class RSSPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(RSSPanel.class.getName());
    /**
     * Only the first ten items in document order are kept; later items are never read.
     */
    private static final int MAX_ITEMS = 10;
    /**
     * Used for both the connect and the read timeout, so a stalled feed ends after 15 seconds in
     * the unavailable message instead of keeping the worker waiting.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Runnable onLoaded;

    /**
     * @param onLoaded run on the EDT once the items are shown
     */
    public RSSPanel(Runnable onLoaded) {
        this.onLoaded = onLoaded;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** Reads the feed in the background and shows its items. */
    public void load(URL feed) {
        new SwingWorker<List<Item>, Void>() {
            @Override
            protected List<Item> doInBackground() throws Exception {
                URLConnection connection = feed.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // The stream is closed once parsing ends, whether it succeeds or throws.
                try (InputStream in = connection.getInputStream()) {
                    return parse(in);
                }
            }

            @Override
            protected void done() {
                // Clearing before get() means old items or an old message are removed on both
                // success and failure.
                removeAll();
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below turns into the unavailable label.
                    for (Item item : get()) {
                        addItem(item);
                    }
                } catch (Exception ex) {
                    LOG.log(Level.INFO, "Cannot read the feed " + feed, ex);
                    add(new JLabel(Babel.getInstance().getLanguageBundle().getString("RSSPanel.unavailable")));
                }
                revalidate();
                repaint();
                // onLoaded runs on both paths, after revalidate, so the caller sees the final
                // content.
                onLoaded.run();
            }
        }.execute();
    }

    private void addItem(Item item) {
        UIHyperlinkLabel title = new UIHyperlinkLabel(item.title());
        title.setAction(new AbstractAction(item.title()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // An item without a link element has a null link, and new URI then throws;
                    // like a bad address or a missing browser, this is only logged.
                    Desktop.getDesktop().browse(new URI(item.link()));
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Cannot open " + item.link(), ex);
                }
            }
        });
        title.setBorder(BorderFactory.createEmptyBorder(6, 4, 0, 4));
        add(title);
        // The date row is left out when pubDate is absent or blank after trimming.
        if (item.date() != null && !item.date().isEmpty()) {
            JLabel date = new JLabel(item.date());
            // The date is drawn one point smaller than the title.
            date.setFont(date.getFont().deriveFont(date.getFont().getSize2D() - 1f));
            date.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            add(date);
        }
    }

    /** Reads the items of an RSS 2.0 document. */
    static List<Item> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing sets parser limits, and with DOCTYPE declarations disallowed any feed
        // that carries one fails to parse and shows the unavailable message.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(in);
        // The whole document is searched in order, so an item element is found wherever it sits,
        // not only directly under channel.
        NodeList nodes = document.getElementsByTagName("item");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength() && items.size() < MAX_ITEMS; i++) {
            // getElementsByTagName returns only element nodes, so this cast does not fail.
            Element element = (Element) nodes.item(i);
            items.add(new Item(text(element, "title"), text(element, "link"), text(element, "pubDate")));
        }
        return items;
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        // Takes the first descendant with that tag and trims its text; a missing tag gives null,
        // never an exception.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** One item of the feed. */
    record Item(String title, String link, String date) {
    }
}
