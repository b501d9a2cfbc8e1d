/*
 * Stand-in for the sign-in and licence service (se.pelrabex.mt.auth.MTAuth), whose host can't be had.
 * It signs in the local user named by the setting se.pelrabex.auth.user (default: the OS user name) and asks
 * for no password. The licence server it stands in for always refuses: the product ticket carries no licence
 * claim, so the program runs on the demo licence with its limits. Nothing lifts that.
 */
package se.pelrabex.mt.auth;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;

/**
 * Signs in the user and hands out the product ticket of the session.
 * <p>
 * Settings (system properties):
 * <ul>
 * <li>{@value #USER_PROPERTY}: the user signed in; default the OS user name;</li>
 * <li>{@value #VARIANTS_PROPERTY}: the product variants the ticket names (MODELING_TOOL, LITE), comma
 * separated; default MODELING_TOOL. Other names are ignored;</li>
 * <li>{@value #SERVER_FOLDER_PROPERTY}: the folder of the repository server stand-in; the ticket lists
 * that server only when it is given.</li>
 * </ul>
 */
public final class MTAuth {

    /** The setting naming the user signed in. */
    public static final String USER_PROPERTY = "se.pelrabex.auth.user";

    /** The setting naming the product variants the ticket names. */
    public static final String VARIANTS_PROPERTY = "se.pelrabex.auth.variants";

    /** The setting naming the folder of the repository server stand-in. */
    public static final String SERVER_FOLDER_PROPERTY = "se.pelrabex.server.folder";

    private static final Logger LOG = Logger.getLogger(MTAuth.class.getName());

    /** The claims naming the product variants; the same names as FeaturesService.ProductVariant. */
    private static final List<String> VARIANT_CLAIMS = List.of("MODELING_TOOL", "LITE");

    private static Session session;

    private MTAuth() {
    }

    /**
     * Signs in the user of the desktop program.
     */
    public static synchronized void startProduct() {
        signIn(System.getProperty(USER_PROPERTY, System.getProperty("user.name")));
    }

    /**
     * Signs in the user of a command line run. The password is not checked: the stand-in asks for none.
     *
     * @param user     the user, or null for the user the setting names
     * @param password ignored
     */
    public static synchronized void startCommandline(String user, String password) {
        signIn(user != null ? user : System.getProperty(USER_PROPERTY, System.getProperty("user.name")));
    }

    /**
     * Signs the user out.
     */
    public static synchronized void shutdown() {
        if (session != null) {
            LOG.log(Level.INFO, "Signed out {0}", session.identity.userName);
            session = null;
        }
    }

    public static synchronized AuthService getAuthService() {
        return current();
    }

    public static synchronized UserIdentity getUserIdentity() {
        return current().identity;
    }

    public static synchronized ProductTicket getProductTicket() {
        return current().ticket;
    }

    private static Session current() {
        if (session == null) {
            throw new IllegalStateException("No user is signed in");
        }
        return session;
    }

    private static void signIn(String userName) {
        LocalUserIdentity identity = new LocalUserIdentity(userName);
        session = new Session(identity, new LocalProductTicket(variantClaims(), servers()));
        LOG.log(Level.INFO, "Signed in {0}; no licence granted, running on the demo licence", userName);
    }

    private static Map<String, Object> variantClaims() {
        Map<String, Object> claims = new LinkedHashMap<>();
        Arrays.stream(System.getProperty(VARIANTS_PROPERTY, "MODELING_TOOL").split(","))
                .map(String::trim)
                .filter(VARIANT_CLAIMS::contains)
                .forEach(variant -> claims.put(variant, Boolean.TRUE));
        return Collections.unmodifiableMap(claims);
    }

    private static List<Server> servers() {
        String folder = System.getProperty(SERVER_FOLDER_PROPERTY);
        if (folder == null || folder.isBlank()) {
            return List.of();
        }
        Path path = Path.of(folder).toAbsolutePath().normalize();
        if (!Files.isDirectory(path)) {
            LOG.log(Level.WARNING, "The server folder {0} does not exist", path);
        }
        Server server = new FolderServer(path);
        LOG.log(Level.INFO, "Repository server {0} in {1}, id {2}", new Object[] {server.getName(), path, server.getID()});
        return List.of(server);
    }

    /**
     * The signed-in user and the ticket of the session.
     */
    private static final class Session implements AuthService {

        private final LocalUserIdentity identity;
        private final LocalProductTicket ticket;
        private final UserAvatar avatar;

        Session(LocalUserIdentity identity, LocalProductTicket ticket) {
            this.identity = identity;
            this.ticket = ticket;
            this.avatar = size -> new InitialIcon(identity.userName, size == UserAvatar.AvatarSize.SIZE_48 ? 48 : 24);
        }

        @Override
        public UserIdentity getUserIdentity() {
            return identity;
        }

        @Override
        public UserAvatar getUserAvatar() {
            return avatar;
        }
    }

    /**
     * The local user: the user name is all that is known of it.
     */
    private static final class LocalUserIdentity implements UserIdentity {

        private final String userName;

        LocalUserIdentity(String userName) {
            this.userName = userName;
        }

        @Override
        public String getFirstName() {
            return userName;
        }

        @Override
        public String getLastName() {
            return "";
        }

        @Override
        public String getEmail() {
            return userName;
        }

        @Override
        public void forgetMe() {
            LOG.info("No sign-in is remembered; the next start signs in the local user again");
        }
    }

    /**
     * The ticket: the product variants, no licence claim, no authorized plug-ins.
     */
    private static final class LocalProductTicket implements ProductTicket {

        private final Map<String, Object> claims;
        private final List<Server> servers;

        LocalProductTicket(Map<String, Object> claims, List<Server> servers) {
            this.claims = claims;
            this.servers = servers;
        }

        @Override
        public Map<String, Object> getClaims() {
            return claims;
        }

        @Override
        public Collection<String> getAuthorizedPlugins() {
            return List.of();
        }

        @Override
        public List<Server> getServers() {
            return servers;
        }

        @Override
        public Optional<Server> getDefaultServer() {
            return Optional.empty();
        }
    }

    /**
     * The repository server stand-in, known by its folder. Its id is a UUID made from the folder's path, since
     * the program names files after it.
     */
    private record FolderServer(Path folder) implements Server {

        @Override
        public String getID() {
            return UUID.nameUUIDFromBytes(folder.toString().getBytes(StandardCharsets.UTF_8)).toString();
        }

        @Override
        public String getName() {
            Path name = folder.getFileName();
            return name != null ? name.toString() : folder.toString();
        }
    }

    /**
     * The avatar: the user's initial in a circle.
     */
    private static final class InitialIcon implements Icon {

        private final String initial;
        private final int size;

        InitialIcon(String userName, int size) {
            this.initial = userName == null || userName.isEmpty() ? "?" : userName.substring(0, 1).toUpperCase();
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.GRAY);
                g2.fillOval(x, y, size - 1, size - 1);
                g2.setColor(Color.WHITE);
                g2.setFont(g2.getFont().deriveFont(Font.BOLD, size * 0.55f));
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(initial, x + (size - fm.stringWidth(initial)) / 2,
                        y + (size - fm.getHeight()) / 2 + fm.getAscent());
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
