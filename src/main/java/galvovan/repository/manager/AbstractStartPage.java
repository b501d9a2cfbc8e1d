/*
 * Base for the repository manager's start pages. Subclasses supply a title and an icon, and may
 * override the rename, removal, dispose and reload hooks, which do nothing here. The class paints
 * a white background and builds a header showing the product logo, the major.minor version and the
 * logged-in user's full name. It also loads news feeds into a given container: a SwingWorker
 * builds the feed list off the event thread, and its done() step adds the column panels on the
 * event thread.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.features.Features;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.shell.binder.RSSPanel;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class AbstractStartPage extends JComponent {
    
    protected static final ResourceBundle langBundle                    = Babel.getInstance().getLanguageBundle();
    /**
     * Horizontal padding of the header. The left side gets 16 extra pixels, so the header's border
     * is 56 pixels on the left and 40 on the right.
     */
    protected static final int             LEFT_RIGHT_INSET             = 40;

    abstract String getTitle();

    abstract Icon getIcon();

    /**
     * Empty hook for subclasses that list repositories by name; the base class ignores the change.
     */
    void repositoryRenamed(Server source, String oldName, String newName) {
    }

    void repositoryRemoved(Server source, String name) {
    }
    
    void dispose() {}

    void reload() {}
    
    /**
     * Fills the whole bounds with white without calling super. Child panels that are set
     * non-opaque let this white show through.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }    

    /**
     * Forms an icon URL in the "icon:t24/" scheme. If the URL cannot be formed, for example
     * because no handler is registered for that scheme, it returns null, so callers must accept a
     * null icon.
     */
    protected static Icon getIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    protected JPanel createTopPanel() {
        JPanel logoPanel = new JPanel(new BorderLayout());
        Icon logo = ExtensionFramework.getService(Features.class).getProductVariantLogo();
        logoPanel.setOpaque(false);
        JLabel logoLabel = new JLabel(logo);
        logoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        logoPanel.add(logoLabel, BorderLayout.CENTER);

        JPanel versionUserPanel = new JPanel(new VerticalLayout());
        versionUserPanel.setOpaque(false);
        Version v = Application.getVersion();
        // Only major and minor appear; a version with major 5 and minor 2 shows as "Version 5.2".
        String version = v.getMajor() + "." + v.getMinor();
        JLabel versionLabel = new JLabel("Version " + version);
        versionLabel.setFont(versionLabel.getFont().deriveFont(16f));
        versionLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        UserIdentity user = MTAuth.getUserIdentity();
        String loggedInString = user.getFirstName() + " " + user.getLastName();
        JLabel userLabel = new JLabel(loggedInString);
        userLabel.setFont(userLabel.getFont().deriveFont(16f));
        versionUserPanel.add(versionLabel);
        versionUserPanel.add(userLabel);

        JPanel panel = new JPanel(new BorderLayout());
        // Top padding is 16, left is LEFT_RIGHT_INSET + 16 = 56, bottom is 0 and right is 40.
        panel.setBorder(BorderFactory.createEmptyBorder(16, LEFT_RIGHT_INSET + 16, 0, LEFT_RIGHT_INSET));
        panel.add(logoPanel, BorderLayout.NORTH);
        panel.add(versionUserPanel, BorderLayout.CENTER);
        panel.setOpaque(false);

        return panel;
    }

    protected void loadRSSPanels(JPanel container) {
        // The feed list is built in doInBackground and turned into components in done(), which
        // Swing runs on the event dispatch thread. Because of this split, the container is only
        // changed on that thread.
        new SwingWorker<List<Map.Entry<String, String>>, Void>() {
            @Override
            protected List<Map.Entry<String, String>> doInBackground() throws Exception {
                List<Map.Entry<String, String>> feeds = new ArrayList<>();
                feeds.add(new AbstractMap.SimpleEntry<String, String>(langBundle.getString("StartPage.news"),
                        langBundle.getString("StartPage.rss")));
                return feeds;
            }

            @Override
            protected void done() {
                try {
                    // The grid has one row per feed, so the single entry built above gives a 1x1
                    // grid. get() returns at once here, because done() runs only after
                    // doInBackground has finished.
                    JPanel feedsPanel = new JPanel(new GridLayout(get().size(), 1));
                    feedsPanel.setOpaque(false);
                    for (Map.Entry<String, String> entry : get()) {
                        feedsPanel.add(new RSSUIColumnPanel(entry.getKey(), entry.getValue()));
                    }
                    container.add(feedsPanel);
                    // The feed panel is added after the container may already have been laid out,
                    // so revalidate is needed for it to appear.
                    container.revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    // If the worker failed, no feed panel is added and only a warning is logged.
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }.execute();
    }
    
    protected static class RSSUIColumnPanel extends UIColumnPanel {
        public RSSUIColumnPanel(String title, String feed) {
            super(title);    
            this.content.setLayout(new BorderLayout());
            // The callback scrolls the column's scroll pane back to the top.
            RSSPanel rss = new RSSPanel(() -> this.getScrollPane().getVerticalScrollBar().setValue(0));
            addContent(rss);
            try {
                // A feed address that is not a valid URL is ignored, and the column stays empty.
                rss.load(new URL(feed));
            } catch (MalformedURLException e) {
            }
        }        
    }
}
