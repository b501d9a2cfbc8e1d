/*
 * Builds the Swing menu bar for the repository manager window: a File menu, an Edit menu that is
 * sometimes omitted, a Tools menu and a Help menu, whose entries depend on feature flags, the
 * application profile and which repository view is current. Most entries come from the shared
 * RepositoryActions, while the others are small actions made here that open dialogs, browse
 * localized URLs or start a separate admin tool process. HelpActionProvider services bound through
 * OSGi add their own Help entries, and each change to that set rebuilds the Help menu on the event
 * dispatch thread. Provider updates that arrive before createMenu are only stored, because
 * helpMenu is still null then.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.about.AboutDialog;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryActions.ActionID;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.features.Features;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Menubar for RepositoryManager
 *
 */
public class RepositoryMenu {

    /**
     * Localized labels and URLs for every menu entry, read once when the menu is constructed.
     */
    private final ResourceBundle langBundle;
    private final RepositoryManager manager;
    private final RepositoryActions actions;
    /**
     * Replaced as a whole on each provider update. It starts empty so populateHelpMenu works
     * before any service has been bound.
     */
    private Collection<HelpActionProvider> helpActionProviders = new ArrayList<>();
    /**
     * Null until createMenu runs. setHelpProviders uses that null to decide whether a rebuild is
     * possible yet.
     */
    private JMenu helpMenu;
    /**
     * Replaced each time the Help menu is rebuilt, so it holds the latest About action, or null
     * before createMenu.
     */
    private Action aboutAction;

    public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
        langBundle = Babel.getInstance().getLanguageBundle();
        this.manager = manager;
        this.actions = actions;

        OsgiServiceBinder serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
        // The binder looks the method up by this name string, so the string must stay equal to
        // setHelpActionProviders, which receives the matching services as an array.
        serviceBinder.bind(this, "setHelpActionProviders", ServiceFilter.forInterface(HelpActionProvider.class.getName()));
    }

    /**
     * Each call builds a new bar and replaces helpMenu. A null importAction simply leaves the
     * import entry out of the File menu.
     */
    public JMenuBar createMenu(Action importAction) {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.file"));
        // Repository entries appear only when the current view supports them. For example, with no
        // current view and only remote repositories enabled, File still gets Open and New.
        if (hasMultipleLocalRepos() || hasRemoteRepos()) {
            fileMenu.add(actions.getAction(ActionID.OPEN_REPOSITORY));
            fileMenu.addSeparator();
            fileMenu.add(actions.getAction(ActionID.NEW_REPOSITORY));
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
                fileMenu.add(actions.getAction(ActionID.NEW_FOLDER));
            }
            fileMenu.addSeparator();
        }
        if (importAction != null)
            fileMenu.add(importAction);
        fileMenu.add(createExitAction());
        menuBar.add(fileMenu);

        // This uses the same condition as the File block, so the Edit menu and the File repository
        // entries always appear or disappear together.
        if (hasMultipleLocalRepos() || hasRemoteRepos()) {
            JMenu editMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.edit"));
            editMenu.add(actions.getAction(ActionID.RENAME_REPOSITORY));
            editMenu.add(actions.getAction(ActionID.REMOVE_REPOSITORIES));
            editMenu.addSeparator();

            if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
                editMenu.add(actions.getAction(ActionID.RENAME_FOLDER));
                editMenu.add(actions.getAction(ActionID.REMOVE_FOLDER));
                editMenu.addSeparator();
            }
            editMenu.add(actions.getAction(ActionID.WORKSPACES));
            menuBar.add(editMenu);
        }

        JMenu toolsMenu = new JMenu(langBundle.getString("Tools"));
        // Backup
        boolean addedSomethingBackup = false;
        if (hasMultipleLocalRepos()) {
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryBackupEnabled()) {
                addedSomethingBackup = true;
                toolsMenu.add(actions.getAction(ActionID.BACKUP_REPOSITORIES));
            }
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreEnabled()) {
                addedSomethingBackup = true;
                toolsMenu.add(actions.getAction(ActionID.RESTORE_REPOSITORIES));
            }
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreDemoEnabled()) {
                addedSomethingBackup = true;
                toolsMenu.add(actions.getAction(ActionID.RESTORE_DEMO_REPOSITORY));
            }
        }

        Features features = ExtensionFramework.getService(Features.class);
        if (features.isAdminToolEnabled()) {
            Action adminToolAction = createAdminToolAction();
            toolsMenu.addSeparator();
            toolsMenu.add(adminToolAction);
            // On platforms other than Windows and macOS the entry is shown but disabled. This
            // matches the action itself, which resolves a java executable only on those two
            // systems.
            adminToolAction.setEnabled(Application.WINDOWS || Application.MAC_OS_X);
            toolsMenu.addSeparator();
        }

        toolsMenu.add(createPortalAction());

        if (addedSomethingBackup) {
            toolsMenu.addSeparator();
        }
        toolsMenu.add(createSettingsAction());
        menuBar.add(toolsMenu); // Tools

        // The menu is stored in the field before it is populated, so later provider updates can
        // rebuild this same instance.
        helpMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.help"));
        populateHelpMenu();
        menuBar.add(helpMenu);

        return menuBar;
    }

    public void dispose() {

    }

    public Action getAboutAction() {
        return aboutAction;
    }

    /**
     * The OSGi binder may call this from a non-Swing thread. invokeAndWait then blocks that caller
     * until the Help menu is rebuilt, and an interrupt or a failure inside the task is logged
     * rather than rethrown.
     */
    public void setHelpActionProviders(HelpActionProvider[] services) {
        Runnable task = () -> {
            setHelpProviders(Arrays.asList(services));
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            }
        }
    }

    private Action createSettingsAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // manager::reloadStartPage is handed to the dialog as a callback, and the dialog
                // is positioned over the manager window.
                ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, true, true, manager::reloadStartPage);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Settings")); //NOI18N
        ret.putValue(Action.NAME, langBundle.getString("Settings..."));

        ret.putValue(Action.SMALL_ICON, createIcon("wrench.png")); //NOI18N
        return ret;
    }

    private Action createPortalAction() {
        final String portalProp = System.getProperty("se.pelrabex.portalHost");
        // A non-blank system property overrides the built-in default host. The value is read once
        // when the action is created, so later property changes have no effect, and a malformed
        // value only fails on click, where it is logged.
        final String portalHost = portalProp == null || portalProp.isBlank() ? "https://portal.modeler.example" : portalProp;

        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(portalHost));
                } catch (IOException | URISyntaxException ex) {
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("2c8Portal...")); //NOI18N
        ret.putValue(Action.NAME, langBundle.getString("2c8Portal..."));

        ret.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:24/2c8_portal.png")));
        return ret;
    }

    /**
     * Starts MTAdministrator.jar as a separate JVM using this runtime's java executable. Each
     * failure along the way is logged, and the click then does nothing further.
     */
    private Action createAdminToolAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Path javaPath = null;
                    // Only Windows and macOS are handled. On any other platform javaPath stays
                    // null and the click ends after a log entry.
                    if (Application.WINDOWS) {
                        javaPath = Paths.get(System.getProperty("java.home"), "bin/java.exe");
                    } else if (Application.MAC_OS_X) {
                        javaPath = Paths.get(System.getProperty("java.home"), "bin/java");
                    }
                    if (javaPath == null) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, java not found");
                        return;
                    }

                    if (!Files.exists(javaPath)) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, java not found: " + javaPath);
                        return;
                    }

                    // The jar is looked up in the working directory, which also becomes the
                    // child's working directory, so the bare file name passed after -jar resolves
                    // there.
                    Path userDir = Paths.get(System.getProperty("user.dir"));
                    Path adminTool = userDir.resolve("MTAdministrator.jar");
                    if (!Files.exists(adminTool)) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, jar file not found in dir: " + userDir);
                        return;
                    }
                    List<String> commands = getAdminToolCommands(javaPath, adminTool);
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.INFO, "Starting admin tool: " + commands);
                    // inheritIO routes the child's output to this process's streams. The child is
                    // started but never waited for.
                    ProcessBuilder pb = new ProcessBuilder(commands).directory(userDir.toFile()).inheritIO();
                    pb.start();
                } catch (IOException ex) {
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool", ex);
                }
            }

            // The command is assembled as the java path, then the forwarded properties, then -jar
            // and the file name. For example, with only trustStoreType set to JKS it becomes [java
            // path, -Djavax.net.ssl.trustStoreType=JKS, -jar, MTAdministrator.jar].
            private List<String> getAdminToolCommands(Path javaPath, Path adminTool) {
                List<String> commands = new ArrayList<>();
                commands.add(javaPath.toString());
                // A null default means an absent property is skipped entirely rather than
                // forwarded as an empty value.
                String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", null);
                if (trustStoreType != null) {
                    commands.add(String.format("-Djavax.net.ssl.trustStoreType=%s", trustStoreType));
                }
                String enableAIAcaIssuers = System.getProperty("com.sun.security.enableAIAcaIssuers", null);
                if (enableAIAcaIssuers != null) {
                    commands.add(String.format("-Dcom.sun.security.enableAIAcaIssuers=%s", enableAIAcaIssuers));
                }

                String idpHost = System.getProperty("se.pelrabex.idpHost");
                String asHost = System.getProperty("se.pelrabex.asHost");
                // The two hosts are forwarded only as a pair. If either one is null or empty,
                // neither is passed on.
                if (idpHost != null && !idpHost.isEmpty() && asHost != null && !asHost.isEmpty()) {
                    commands.add(String.format("-Dse.pelrabex.idpHost=%s", idpHost));
                    commands.add(String.format("-Dse.pelrabex.asHost=%s", asHost));
                }

                commands.add("-jar");
                commands.add(adminTool.getFileName().toString());

                return commands;
            }

        };

        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("AdminTool")); //NOI18N
        ret.putValue(Action.NAME, langBundle.getString("AdminTool..."));
        ret.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/24x24/admin-tool.png")));
        return ret;
    }

    private Action createSupportInformationAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new dialog is created for every click, packed to its preferred size, and then
                // centered over the manager.
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("repository.manager.help.menu.support"));
        action.putValue(Action.SMALL_ICON, createIcon("user_message.png"));
        return action;
    }

    private Action createAboutDialogAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.about"));
        action.putValue(Action.SMALL_ICON, createIcon("about.png"));
        return action;
    }

    private Action createLicenseAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This delegates to the shared license-document action with a synthetic event.
                // 1001 is the value of ActionEvent.ACTION_PERFORMED.
                AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().actionPerformed(new ActionEvent(this, 1001, null));
            }
        };
        action.putValue(Action.NAME, langBundle.getString("Terms_of_use"));
        action.putValue(Action.SMALL_ICON, createIcon("key2.png"));
        return action;
    }

    private Action createShortcutsAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The target URL comes from the language bundle, so each locale can point to a
                    // different page. A bad URI or a browser failure is logged as a warning.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("Shortcuts.URL"))); //NOI18N
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        };
        action.putValue(Action.NAME, langBundle.getString("ShortcutsDialog.title"));
        action.putValue(Action.SMALL_ICON, createIcon("keyboard_key_a.png")); //NOI18N
        return action;
    }

    private Action createAcademyAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The target is taken from the bundle key Academy.URL. A URI syntax error or a
                    // browser failure is only logged.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("Academy.URL"))); //NOI18N
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        };
        action.putValue(Action.NAME, langBundle.getString("Academy.title"));
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:24/academy.png")));
        return action;
    }

    private Action createReleaseNoteAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The target is taken from the bundle key ReleaseNote.URL and is handled the
                    // same way as the other browse actions.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("ReleaseNote.URL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        };
        action.putValue(Action.NAME, langBundle.getString("ReleaseNote.title"));
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/notebook.png")));
        return action;
    }

    private Action createExitAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The exit sequence is left entirely to the manager.
                manager.exit();
            }
        };
        String title = langBundle.getString("galvovan.repository.viewer.menu.exit");
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        action.putValue(Action.SMALL_ICON, createIcon("door_exit.png"));
        return action;
    }

    /**
     * Builds an icon: URL under the t24 prefix. A MalformedURLException, such as when no handler
     * is registered for that scheme, yields null, and the action then has no icon.
     */
    private Icon createIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Providers are always stored, but the menu is rebuilt only once createMenu has created it.
     */
    private void setHelpProviders(Collection<HelpActionProvider> services) {
        helpActionProviders = services;
        if (helpMenu != null) {
            populateHelpMenu();
        }
    }

    /**
     * removeAll comes first so that repeated rebuilds do not duplicate entries. The order is
     * fixed: built-in documents and links, then provider actions, then a separator, then License
     * and About.
     */
    private void populateHelpMenu() {
        helpMenu.removeAll();
        helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
        helpMenu.add(createShortcutsAction());
        helpMenu.add(createAcademyAction());
        helpMenu.add(createSupportInformationAction());
        helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
        helpMenu.add(createReleaseNoteAction());
        // Providers are visited in collection order, and each may add any number of actions.
        helpActionProviders.forEach(provider -> provider.getHelpActions().forEach(helpMenu::add));
        helpMenu.addSeparator();
        helpMenu.add(createLicenseAction());
        // The assignment refreshes the field that getAboutAction returns.
        helpMenu.add(aboutAction = createAboutDialogAction());
    }

    /**
     * With no current view, the feature flag alone decides. Otherwise the current view must also
     * be a LocalRepositorySourceView, so a server view with the flag enabled gives false.
     */
    private boolean hasMultipleLocalRepos() {
        Features features = ExtensionFramework.getService(Features.class);
        if (manager.getCurrentView() == null) {
            return features.isMultipleLocalReposEnabled();
        }
        return ((manager.getCurrentView() instanceof LocalRepositorySourceView) && features.isMultipleLocalReposEnabled());
    }

    /**
     * This mirrors hasMultipleLocalRepos, but requires a ServerRepositorySourceView and the
     * remote-repositories flag.
     */
    private boolean hasRemoteRepos() {
        Features features = ExtensionFramework.getService(Features.class);
        if (manager.getCurrentView() == null) {
            return features.isRemoteReposEnabled();
        }
        return ((manager.getCurrentView() instanceof ServerRepositorySourceView) && features.isRemoteReposEnabled());
    }
}
