package galvovan.url;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves {@code icon:} URLs from the icons on the class path.
 * <p>
 * Forms:
 * <ul>
 * <li>{@code icon:t24/trash.png}: icon "trash.png", 24 pixels, from the current
 * icon theme ("t"; the system property mt.icon.theme, O_COLLECTION or
 * I_COLLECTION);</li>
 * <li>{@code icon:o16/...}, {@code icon:i16/...}: from the named collection;
 * {@code icon:24/...}: from no collection;</li>
 * <li>{@code icon:model/24/<typeId>}: the icon of a model type;</li>
 * <li>path parts holding "=" (such as {@code color1=...&color2=...}) are
 * options and not part of the name.</li>
 * </ul>
 * An icon is looked up as /icons/&lt;collection&gt;/&lt;N&gt;x&lt;N&gt;/&lt;name&gt;,
 * then /icons/&lt;N&gt;x&lt;N&gt;/&lt;name&gt;, then /icons/&lt;name&gt;
 * (model icons: /icons/model/&lt;N&gt;x&lt;N&gt;/&lt;typeId&gt;.png). Where there is
 * no such art the URL gives a blank, transparent PNG of N by N pixels.
 */
public class IconURLStreamHandler extends URLStreamHandler {

    /**
     * The protocol this handler serves.
     */
    public static final String PROTOCOL = "icon";

    private static final Logger LOG = Logger.getLogger(IconURLStreamHandler.class.getName());
    private static final Pattern SIZE_SEGMENT = Pattern.compile("([a-z]*)(\\d+)");
    private static final int DEFAULT_SIZE = 16;
    private static final Map<Integer, byte[]> PLACEHOLDERS = new ConcurrentHashMap<>();

    @Override
    protected URLConnection openConnection(URL url) {
        return new IconURLConnection(url);
    }

    /**
     * What an icon URL asks for.
     *
     * @param size       the size in pixels
     * @param candidates the class path resources to try, in order
     */
    record IconRequest(int size, List<String> candidates) {

        static IconRequest parse(String path) {
            String[] parts = path.split("/");
            List<String> nameParts = new ArrayList<>();
            String collection = "";
            int size = DEFAULT_SIZE;
            int first = 0;
            boolean model = parts.length > 1 && "model".equals(parts[0]);
            if (model) {
                first = 1;
            }
            if (parts.length > first) {
                Matcher m = SIZE_SEGMENT.matcher(parts[first]);
                if (m.matches() && m.group(2).length() < 5) {
                    collection = "t".equals(m.group(1)) ? themeCollection() : m.group(1);
                    size = Integer.parseInt(m.group(2));
                    first++;
                }
            }
            for (int i = first; i < parts.length; i++) {
                if (!parts[i].isEmpty() && !parts[i].contains("=")) {
                    nameParts.add(parts[i]);
                }
            }
            String name = String.join("/", nameParts);
            if (!name.contains(".")) {
                name += ".png";
            }
            String dir = size + "x" + size;
            List<String> candidates = new ArrayList<>();
            if (model) {
                candidates.add("/icons/model/" + dir + "/" + name);
            } else {
                if (!collection.isEmpty()) {
                    candidates.add("/icons/" + collection + "/" + dir + "/" + name);
                }
                candidates.add("/icons/" + dir + "/" + name);
                candidates.add("/icons/" + name);
            }
            return new IconRequest(size, candidates);
        }

        private static String themeCollection() {
            String theme = System.getProperty("mt.icon.theme", "O_COLLECTION");
            return theme.startsWith("I") ? "i" : "o";
        }
    }

    /**
     * The PNG bytes of a blank, transparent square image.
     *
     * @param size the width and height in pixels
     * @return the PNG bytes
     */
    static byte[] placeholder(int size) {
        return PLACEHOLDERS.computeIfAbsent(size, s -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB), "png", out);
                return out.toByteArray();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    /**
     * A connection to one icon.
     */
    private static class IconURLConnection extends URLConnection {

        private URL resource;
        private byte[] blank;

        IconURLConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            IconRequest request = IconRequest.parse(url.getPath());
            for (String candidate : request.candidates()) {
                resource = IconURLStreamHandler.class.getResource(candidate);
                if (resource != null) {
                    break;
                }
            }
            if (resource == null) {
                LOG.log(Level.FINEST, "No art for {0}, using a blank icon", url);
                blank = placeholder(request.size());
            }
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return resource != null ? resource.openStream() : new ByteArrayInputStream(blank);
        }

        @Override
        public String getContentType() {
            connect();
            String type = resource != null ? guessContentTypeFromName(resource.getPath()) : null;
            return type != null ? type : "image/png";
        }

        @Override
        public long getContentLengthLong() {
            connect();
            return blank != null ? blank.length : -1;
        }
    }
}
