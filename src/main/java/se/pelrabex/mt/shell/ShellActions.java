/*
 * Builds the shell frame's Swing menu bar (File, Tools, View, Help) and keeps a registry of shell
 * actions keyed by string ID, whose key strokes are bound on the frame's root pane. Services and
 * extra actions can be injected at any time through the setters. Each setter rebuilds its actions
 * and, once the matching menu exists, repopulates that menu. init must run before items can appear
 * in menus: items added while no menu bar exists are queued in toAdd and replayed at the end of
 * init. Other components add, share and remove menu items per requester key, and dispose tears
 * down the menu bar, the binder listener and the key bindings.
 */
package se.pelrabex.mt.shell;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.gui.WorkspaceMenu;
import galvovan.language.Babel;
import galvovan.language.LanguageMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.features.Features;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.widgets.ContextMenu;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Holds both the action registry and the menu widgets, so every populate method depends on actions
 * having been registered in actionMap first.
 */
public class ShellActions {

    /**
     * Resolved once when the class loads and used for every menu and action title.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private JFrame frame;
    /**
     * Action ID to action. A later registration with the same ID replaces the earlier one. Enum
     * IDs are stored under their name().
     */
    private Map<String, ShellAction> actionMap = new HashMap<>();
    /**
     * Requester key to the items added for it while menus existed, used by getMenuItems and
     * removeMenuItems.
     */
    private Map<Object, Collection<JMenuItem>> userItems = new HashMap<>();
    private Binder binder;
    private ShellImpl shell;
    private Margin margin;
    private Action toggleMarginAction;
    private Grid grid;
    private Action toggleGridAction;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu exportMenu;
    private JMenu importMenu;
    private JMenu toolsMenu;
    private JMenu viewMenu;
    private JMenu helpMenu;
    /**
     * Filled by createMarginMenu with one action per paper layout, only when more than one layout
     * exists.
     */
    private Map<PaperLayout, Action> marginSubActions = new HashMap<>();

    /**
     * Externally supplied actions, kept so createActions can register them again after the
     * defaults on every init.
     */
    private List<ShellAction> registeredActions = new ArrayList<>();
    private List<ExportService> exportServices = new ArrayList<>();
    private List<ImportService> importServices = new ArrayList<>();
    private Collection<HelpActionProvider> helpActionProviders = new ArrayList<>();
    private Collection<ValidatorService> validatorServices = new ArrayList<>();
    private List<ModelingActionProvider> actionProviders = new ArrayList<>();

    /**
     * The copy is registered now and again in createActions after the defaults, so a supplied
     * action whose ID matches a default action replaces it.
     */
    public void setShellActions(Collection<ShellAction> actions) {
        registeredActions = new ArrayList<>(actions);

        for (ShellAction action : actions) {
            registerAction(action);
        }

    }

    /**
     * The list is copied, then actions are rebuilt. The menu is refreshed only if init has already
     * created it.
     */
    public void setExportServices(Collection<ExportService> services) {
        exportServices = new ArrayList<>(services);
        createExportActions();
        if (this.exportMenu != null) {
            populateExportMenu();
        }
    }
    /**
     * Stores the given collection itself rather than a copy. A validate action is produced only
     * when the collection holds exactly one service.
     */
    public void setValidatorServices(Collection<ValidatorService> services) {
        validatorServices = services;
        createValidatorActionIfEnabled();
        if (this.toolsMenu != null) {
            populateToolsMenu();
        }
    }

    public void setImportServices(Collection<ImportService> services) {
        importServices = new ArrayList<>(services);
        createImportActions();
        if (this.importMenu != null) {
            populateImportMenu();
        }
    }

    public void setHelpProviders(Collection<HelpActionProvider> services) {
        helpActionProviders = services;
        if(this.helpMenu != null){
            populateHelpMenu();
        }
    }

    /**
     * Sorting by provider class name, ignoring case, fixes the order of provider entries in the
     * Tools menu regardless of injection order; for example, class names a.B and a.c sort as a.B,
     * then a.c.
     */
    public void setActionProviders(Collection<ModelingActionProvider> providers) {
        this.actionProviders = providers.stream().sorted((a, b)
                -> a.getClass().getName().compareToIgnoreCase(b.getClass().getName())).collect(Collectors.toList());
        if (this.toolsMenu != null) {
            populateToolsMenu();
        }
    }

    /**
     * With switchWorkspace false everything is torn down first. With true, dispose is skipped, so
     * earlier actions stay in actionMap and the existing View menu and its items are reused on the
     * new bar. singleWorkspace false adds the workspace submenu.
     */
    public void init(ShellImpl shell, Binder binder, boolean switchWorkspace, boolean singleWorkspace) {
        // Copied before dispose, because dispose clears toAdd and the queued items would otherwise
        // be lost.
        Map<Object, Map<DefaultShellActions.MenuID, JMenuItem>> addThese = new LinkedHashMap<>(toAdd);
        if (!switchWorkspace) {
            dispose();
        }

        this.binder = binder;
        this.shell = shell;
        this.frame = shell.getShellFrame();
        this.margin = Margin.instance();
        this.grid = Grid.instance();

        // Once menuBar is non-null, addMenuItem stops queueing and adds directly.
        menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);

        // Must run before the asSwingAction lookups below. An ID missing from actionMap yields an
        // empty Optional, and its menu entry is silently left out.
        createActions();

        // Keeps the enabled state of the image export action in step with the selected page.
        binder.addBinderListener(binderAdapter);

        fileMenu = new JMenu(langBundle.getString("FileMenu"));
        menuBar.add(fileMenu);
        asSwingAction(DefaultShellActions.ActionID.NEW_MODEL).ifPresent(fileMenu::add);
        asSwingAction(DefaultShellActions.ActionID.OPEN_MODEL).ifPresent(fileMenu::add);
        fileMenu.addSeparator();
        asSwingAction(DefaultShellActions.ActionID.PRINT_MODEL).ifPresent(fileMenu::add);
        fileMenu.addSeparator();
        asSwingAction(DefaultShellActions.ActionID.CLOSE_CURRENT_PAGE).ifPresent(fileMenu::add);
        asSwingAction(DefaultShellActions.ActionID.CLOSE_ALL).ifPresent(fileMenu::add);
        asSwingAction(DefaultShellActions.ActionID.CLOSE_OTHERS).ifPresent(fileMenu::add);
        fileMenu.addSeparator();

        exportMenu = new JMenu(langBundle.getString("Export2"));
        populateExportMenu();
        fileMenu.add(exportMenu);
        // The import menu is always created so later setImportServices calls can fill it, but here
        // it is attached to the File menu only when import is enabled.
        importMenu = new JMenu(langBundle.getString("Import2"));
        if (isImportEnabled()) {
            populateImportMenu();
            fileMenu.add(importMenu);
        }
        fileMenu.addSeparator();

        // The workspace submenu is offered only when more than one workspace is allowed.
        if(!singleWorkspace) {
            fileMenu.add(new WorkspaceMenu(ExtensionFramework.getStore(), shell));
        }

        asSwingAction(DefaultShellActions.ActionID.CLOSE_REPOSITORY).ifPresent(fileMenu::add);
        toolsMenu = new JMenu(langBundle.getString("Tools"));
        populateToolsMenu();
        menuBar.add(toolsMenu);

        // A new View menu is built only on a full init. On a workspace switch the previous
        // instance and its items are re-added unchanged.
        if(!switchWorkspace) {
            viewMenu = new JMenu(langBundle.getString("View"));
        }
        menuBar.add(viewMenu);
        if(!switchWorkspace) {
            asSwingAction(DefaultShellActions.ActionID.TOGGLE_TREE)
                    .ifPresent(action -> viewMenu.add(new JCheckBoxMenuItem(action)));
            viewMenu.addSeparator();
            asSwingAction(DefaultShellActions.ActionID.START_PAGE).ifPresent(viewMenu::add);
            asSwingAction(DefaultShellActions.ActionID.SEARCH).ifPresent(viewMenu::add);
            viewMenu.addSeparator();
            // The margins submenu appears only when the repository configuration uses paper
            // layout.
            if (RepositoryConfigurationDudemeister.instance().isPaperLayout()) {
                viewMenu.add(createMarginMenu());
            }
        }
        helpMenu = new JMenu(langBundle.getString("Help"));
        populateHelpMenu();
        menuBar.add(helpMenu);

        // Replays the queued items in insertion order (LinkedHashMap), per requester and then per
        // menu. Each requester holds at most one queued item per MenuID because later queueing
        // overwrites earlier.
        for (Map.Entry<Object, Map<DefaultShellActions.MenuID, JMenuItem>> entry : addThese.entrySet()) {
            Object requester = entry.getKey();
            for (Map.Entry<DefaultShellActions.MenuID, JMenuItem> entry2 : entry.getValue().entrySet()) {
                addMenuItem(requester, entry2.getKey(), entry2.getValue());
            }
        }
    }

    /**
     * UI teardown happens only when a menu bar exists, while queued items are always discarded.
     * The root pane's action and input maps are cleared wholesale, removing every key binding made
     * by registerKeyStroke.
     */
    public void dispose() {
        if (this.menuBar != null) {
            helpMenu = viewMenu = toolsMenu = fileMenu = null;
            binder.removeBinderListener(binderAdapter);
            frame.setJMenuBar(null);
            menuBar = null;
            frame.getRootPane().getActionMap().clear();
            frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
            userItems.clear();
            frame = null;

            binder.removeBinderListener(binderAdapter);
            binder = null;
            margin = null;
            grid = null;
            // Clearing the shared maps makes the next addSharedMenuItem for any key create a fresh
            // action and item.
            sharedItems.clear();
            sharedActions.clear();
            sharedMenus.clear();
        }
        toAdd.clear();
    }

    /**
     * Requester to (menu to item), filled only while no menu bar exists and consumed by init.
     */
    private Map<Object, Map<DefaultShellActions.MenuID, JMenuItem>> toAdd = new LinkedHashMap<>();

    /**
     * Null arguments are ignored. Without a menu bar the item is queued. Otherwise it is recorded
     * under the requester, so removeMenuItems can later detach it, and appended to the chosen
     * menu.
     */
    public void addMenuItem(Object requester, DefaultShellActions.MenuID menuID, JMenuItem item) {
        if (requester == null || menuID == null || item == null) {
            return;
        }

        if (this.menuBar == null) {
            Map<DefaultShellActions.MenuID, JMenuItem> map = toAdd.get(requester);
            if (map == null) {
                map = new LinkedHashMap<>();
                toAdd.put(requester, map);
            }
            map.put(menuID, item);
        }
        else {
            getUserItems(requester).add(item);
            javax.swing.JMenu menu = null;
            switch (menuID) {

                case FILE:
                    menu = fileMenu;
                    break;
                case HELP:
                    menu = helpMenu;
                    break;
                case TOOLS:
                    menu = toolsMenu;
                    break;
                case VIEW:
                    menu = viewMenu;
                    break;
                default:
                    break;
            }
            // The requester "view-model-matrix" gets the View menu's second position, directly
            // after its first entry, instead of being appended.
            if("view-model-matrix".equals(requester) && menu == viewMenu) {
                viewMenu.add(item, 1);
            }
            else {
                menu.add(item);
            }
        }
    }

    /**
     * Keyed by sharedKey: sharedItems holds the single menu item, sharedActions its action and
     * sharedMenus the listeners that all fire when it is used.
     */
    private Map<String, JMenuItem> sharedItems = new HashMap<>();
    private Map<String, Action> sharedActions = new HashMap<>();
    private Map<String, List<ActionListener>> sharedMenus = new HashMap<>();

    /**
     * Lets several callers share one menu item per key. The first call creates the action and item
     * and adds the item with sharedKey as requester. Later calls only append their listener, and
     * their title, icon, menu and checkbox flag are ignored. Every caller gets the same Action
     * back.
     */
    public Action addSharedMenuItem(String sharedKey, DefaultShellActions.MenuID menuID, String title, Icon icon, ActionListener actionPerformed, boolean isCheckbox) {
        Action itemAction = sharedActions.get(sharedKey);
        if(itemAction == null) {
            itemAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A JMenuItem toggles the selection itself. From any other source the state is
                    // flipped here: true becomes null and false becomes true, while null stays
                    // null because of the check below.
                    if (!(e.getSource() instanceof JMenuItem)) {
                        Boolean selected = (Boolean) getValue(Action.SELECTED_KEY);
                        if (selected != null) {
                            putValue(Action.SELECTED_KEY, !selected ? true : null);
                        }
                    }
                    // All listeners registered for the key run, in the order they were added.
                    for(ActionListener al : sharedMenus.get(sharedKey)) {
                        al.actionPerformed(e);
                    }
                }
            };
            itemAction.putValue(Action.NAME, title);
            itemAction.putValue(Action.SHORT_DESCRIPTION, title);
            itemAction.putValue(Action.SMALL_ICON, icon);
            // Null selection starts a checkbox item unchecked.
            itemAction.putValue(Action.SELECTED_KEY, null);
            sharedActions.put(sharedKey, itemAction);

            JMenuItem shared;
            if(isCheckbox) {
                shared = new JCheckBoxMenuItem(itemAction);
            }
            else {
                shared = new JMenuItem(itemAction);
            }
            sharedItems.put(sharedKey, shared);
            // Using sharedKey as the requester lets removeSharedMenuItem find the item again
            // through removeMenuItems.
            addMenuItem(sharedKey, menuID, shared);
        }
        List<ActionListener> sharedListeners = sharedMenus.get(sharedKey);
        if(sharedListeners == null) {
            sharedListeners = new ArrayList<>();
            sharedMenus.put(sharedKey, sharedListeners);
        }
        sharedListeners.add(actionPerformed);
        return itemAction;
    }

    /**
     * Removes one listener. Only when the last listener goes are the action, the menu item and all
     * map entries dropped. An unknown key or listener changes nothing, because getOrDefault
     * returns a throwaway list.
     */
    public void removeSharedMenuItem(String sharedKey, ActionListener al) {
        List<ActionListener> list = sharedMenus.getOrDefault(sharedKey, new ArrayList<>());
        if(list.remove(al) && list.isEmpty()) {
            sharedActions.remove(sharedKey);
            removeMenuItems(sharedKey);
            sharedItems.remove(sharedKey);
            sharedMenus.remove(sharedKey);
        }
    }

    /**
     * Read-only view. As a side effect, an unknown requester gets an empty entry in userItems.
     */
    public Collection<JMenuItem> getMenuItems(Object requester) {
        return Collections.unmodifiableCollection(getUserItems(requester));
    }

    /**
     * Without a menu bar, only that requester's queued items are dropped. Otherwise each item is
     * detached from its JMenu or JPopupMenu parent and removed from the tracking list. Items with
     * any other parent, or none, stay tracked.
     */
    public void removeMenuItems(Object requester) {
        if (this.menuBar == null) {
            toAdd.remove(requester);
        }
        else {
            Iterator<JMenuItem> items = getUserItems(requester).iterator();
            while (items.hasNext()) {
                JMenuItem item = items.next();
                // The parent is checked because only a menu or popup parent can detach the item
                // here.
                if (item.getParent() instanceof JMenu) {
                    ((JMenu) item.getParent()).remove(item);
                    items.remove();
                }
                else if (item.getParent() instanceof JPopupMenu) {
                    ((JPopupMenu) item.getParent()).remove(item);
                    items.remove();
                }
            }
        }
    }

    /**
     * Works on a copy so that taking the two built-in services out leaves exportServices intact.
     * The resulting order is ExportServiceImpl, ExportCurrentImpl, image export, then the
     * remaining services in injection order.
     */
    private void populateExportMenu() {
        exportMenu.removeAll();
        ExportService mtService = null;
        ExportService mtCurrentService = null;
        List<ExportService> tmp = new ArrayList<>(exportServices);
        Iterator<ExportService> it = tmp.iterator();
        ExportService svc;
        while (it.hasNext()) {
            svc = it.next();
            switch (svc.getClass().getName()) {
                case "se.pelrabex.mt.exp.ExportServiceImpl":
                    mtService = svc;
                    it.remove();
                    break;
                case "se.pelrabex.mt.exp.ExportCurrentImpl":
                    mtCurrentService = svc;
                    it.remove();
                    break;
            }
        }
        // Without a user or the EXPORT_DATA privilege, image export is the only entry. A service
        // whose action was never registered is skipped through the empty Optional.
        MTUserHeader user = ExtensionFramework.getStore().getCurrentUser();
        if (user != null && user.hasPrivileges(MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
            if (mtService != null) {
                asSwingAction(mtService.getClass().getName()).ifPresent(exportMenu::add);
            }
            if (mtCurrentService != null) {
                asSwingAction(mtCurrentService.getClass().getName()).ifPresent(exportMenu::add);
            }
        }
        asSwingAction(DefaultShellActions.ActionID.EXPORT_TO_IMAGE).ifPresent(exportMenu::add);
        if (user != null && user.hasPrivileges(MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
            for (ExportService service : tmp) {
                asSwingAction(service.getClass().getName()).ifPresent(exportMenu::add);
            }
        }
    }

    /**
     * Does nothing before the extension framework has started. With no current repository the menu
     * is left empty after removeAll.
     */
    private void populateToolsMenu() {
        if (!ExtensionFramework.isStarted())
            return;

        MTStore store = ExtensionFramework.getStore();
        toolsMenu.removeAll();
        if (store.getCurrentRepository() != null) {
            if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.PUBLISH)) {
                asSwingAction(DefaultShellActions.ActionID.PUBLISH).ifPresent(toolsMenu::add);
            }
            RepositoryConfigurationDudemeister config = RepositoryConfigurationDudemeister.instance();
            // Mirrors createValidatorActionIfEnabled: only a single validator service gets an
            // entry, and only if its action was registered.
            if (config != null && validatorServices.size() == 1) {
                asSwingAction(validatorServices.iterator().next().getClass().getName()).ifPresent(toolsMenu::add);
            }
            // The separator is added only when publish or validate entries precede it.
            if (toolsMenu.getItemCount() > 0) {
                toolsMenu.addSeparator();
            }
            asSwingAction(DefaultShellActions.ActionID.COLORS).ifPresent(toolsMenu::add);
            if (ExtensionFramework.getService(Features.class).isEditLanguagesEnabled()) {
                JMenu langMenu = new LanguageMenu();
                langMenu.setText(langBundle.getString("Languages"));
                toolsMenu.add(langMenu);
            }

            // At most one separator goes before the first provider that returns tools actions.
            // Providers returning an empty list add nothing.
            boolean providerSeparatorAdded = false;
            for (ModelingActionProvider provider : actionProviders) {
                // The callback lets a provider request a full rebuild of this menu later.
                List<ModelingAction> actions = provider.getToolsActions(() -> populateToolsMenu());
                if (!actions.isEmpty()) {
                    if (!providerSeparatorAdded) {
                        providerSeparatorAdded = true;
                        toolsMenu.addSeparator();
                    }
                    ContextMenu subMenu = new ContextMenu();
                    // The provider's actions are handed to a ContextMenu with toolsMenu as the
                    // target.
                    subMenu.add(actions, toolsMenu);
                }
            }
            toolsMenu.addSeparator();
            asSwingAction(DefaultShellActions.ActionID.OPTIONS).ifPresent(toolsMenu::add);
        }
    }

    /**
     * When import is disabled or there is no current workspace, the menu keeps its previous
     * contents. ImportServiceImpl goes first, then the others in injection order.
     */
    private void populateImportMenu() {
        if (isImportEnabled() && ExtensionFramework.getStore().getCurrentWorkspace() != null) {
            importMenu.removeAll();
            ImportService mtService = null;
            List<ImportService> tmp = new ArrayList<>(importServices);
            Iterator<ImportService> it = tmp.iterator();
            ImportService svc;
            while (it.hasNext()) {
                svc = it.next();
                if (svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl")) {
                    mtService = svc;
                    it.remove();
                }
            }
            if (mtService != null) {
                asSwingAction(mtService.getClass().getName()).ifPresent(importMenu::add);
            }
            for (ImportService service : tmp) {
                asSwingAction(service.getClass().getName()).ifPresent(importMenu::add);
            }
            // A locked workspace leaves every import entry visible but disabled.
            if(ExtensionFramework.getStore().getCurrentWorkspace().isLocked()) {
                for (int i = 0; i < importMenu.getItemCount(); i++) {
                    importMenu.getItem(i).setEnabled(false);
                }
            }
        }
    }

    /**
     * Rebuilt from scratch each time. Provider help actions come after the release notes and
     * before the separator, in provider collection order.
     */
    private void populateHelpMenu() {
        helpMenu.removeAll();
        helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
        asSwingAction(DefaultShellActions.ActionID.SHORTCUTS).ifPresent(helpMenu::add);
        asSwingAction(DefaultShellActions.ActionID.ACADEMY).ifPresent(helpMenu::add);
        asSwingAction(DefaultShellActions.ActionID.SUPPORT_INFO).ifPresent(helpMenu::add);
        helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
        asSwingAction(DefaultShellActions.ActionID.RELEASENOTE).ifPresent(helpMenu::add);
        helpActionProviders.forEach(provider -> provider.getHelpActions().forEach(helpMenu::add));
        helpMenu.addSeparator();
        asSwingAction(DefaultShellActions.ActionID.LICENSE_KEY).ifPresent(helpMenu::add);
        asSwingAction(DefaultShellActions.ActionID.ABOUT_DIALOG).ifPresent(helpMenu::add);
    }

    /**
     * Creates and stores the requester's list on first access, so callers always receive a live,
     * non-null collection.
     */
    private Collection<JMenuItem> getUserItems(Object requester) {
        Collection<JMenuItem> items = userItems.get(requester);
        if (items == null) {
            items = new ArrayList<JMenuItem>();
            userItems.put(requester, items);
        }
        return items;
    }

    /**
     * Called only on a full init when paper layout is enabled. Its actions close over margin, the
     * shared margin instance, and over the layouts map read here.
     */
    private JMenu createMarginMenu() {
        final Map<String, PaperLayout> layouts = RepositoryConfigurationDudemeister.instance().getPaperLayouts();
        JMenu margins = new JMenu(langBundle.getString("margins"));
        toggleMarginAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no layout set yet, the first layout in the map's iteration order is applied
                // instead of toggling the enabled flag.
                if (margin.getCurrentPaperLayout() == null) {
                    PaperLayout value = layouts.entrySet().iterator().next().getValue();
                    margin.setMargin(value);
                }
                else {
                    margin.setEnabled(!margin.isEnabled());
                }
            }
        };
        toggleMarginAction.putValue(Action.NAME, langBundle.getString("ToolbarActions.toggleMargins"));
        // True or null mirrors the current margin state, so the checkbox starts checked only when
        // margins are on.
        toggleMarginAction.putValue(Action.SELECTED_KEY, margin.isEnabled() ? true : null);
        margins.add(new JCheckBoxMenuItem(toggleMarginAction));

        // Per-layout entries appear only when there is a choice. With a single layout, only the
        // toggle is offered.
        if (layouts.size() > 1) {
            margins.addSeparator();
            PaperLayout defaultPaperLayout = margin.getCurrentPaperLayout();

            for (Map.Entry<String, PaperLayout> paperLayoutEntry : layouts.entrySet()) {
                // With no current layout the first entry becomes the default, so with layouts A
                // and B and none set, A starts checked and B unchecked.
                if (defaultPaperLayout == null) {
                    defaultPaperLayout = paperLayoutEntry.getValue();
                }
                Action action = new AbstractAction() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Choosing a different layout applies it. Choosing the current one
                                // re-enables margins if they were off.
                                putValue(Action.SELECTED_KEY, true);
                                if (margin.getCurrentPaperLayout() != paperLayoutEntry.getValue()) {
                                    margin.setMargin(paperLayoutEntry.getValue());
                                }
                                else {
                                    if (!margin.isEnabled()) {
                                        margin.setEnabled(true);
                                    }
                                }
                            }
                        };
                action.putValue(Action.NAME, paperLayoutEntry.getKey());
                // Uses identity comparison, so only the very object held as default starts
                // checked.
                action.putValue(Action.SELECTED_KEY, paperLayoutEntry.getValue() == defaultPaperLayout ? true : null);
                margins.add(new JCheckBoxMenuItem(action));
                this.marginSubActions.put(paperLayoutEntry.getValue(), action);
            }
        }
        return margins;
    }

    /**
     * Enum IDs are stored by name, so ActionID.PUBLISH is looked up under "PUBLISH".
     */
    public ShellAction getAction(DefaultShellActions.ActionID actionID) {
        return actionMap.get(actionID.name());
    }

    public ShellAction getAction(String id) {
        return actionMap.get(id);
    }

    /**
     * The cast assumes every action in actionMap is a SwingActionWrapper, and any other
     * ShellAction type would throw ClassCastException. An unknown ID gives an empty Optional.
     */
    private Optional<Action> asSwingAction(String id) {
        return Optional.ofNullable((DefaultShellActions.SwingActionWrapper) getAction(id)).map(DefaultShellActions.SwingActionWrapper::getAction);
    }

    private Optional<Action> asSwingAction(DefaultShellActions.ActionID id) {
        return Optional.ofNullable((DefaultShellActions.SwingActionWrapper) getAction(id)).map(DefaultShellActions.SwingActionWrapper::getAction);
    }

    /**
     * Registration order decides ID clashes: defaults first, then service actions, then externally
     * supplied actions, each later one replacing an earlier one.
     */
    private void createActions() {
        DefaultShellActions defaultShellActions = new DefaultShellActions(ExtensionFramework.getStore(), shell, binder, frame);
        List<ShellAction> defaultActions = defaultShellActions.createDefaultActions();
        for (ShellAction action : defaultActions) {
            registerAction(action);
        }
        createExportActions();
        createImportActions();
        createValidatorActionIfEnabled();

        for(ShellAction action : registeredActions) {
            registerAction(action);
        }
    }

    /**
     * Only ImportServiceImpl gets the IMPORT shortcut. All other import actions have none.
     */
    private void createImportActions() {
        if (isImportEnabled()) {
            KeyboardShortcut sc;
            for (ImportService svc : importServices) {
                sc = null;
                if (svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl")) {
                    sc = KeyboardShortcut.IMPORT;
                }
                registerAction(createImportServiceAction(svc, sc));
            }
        }
    }

    /**
     * Needs a current user, a current repository and the EXPORT_DATA privilege on that repository.
     * ExportServiceImpl gets no action at all unless the multiple import/export feature is on, and
     * when registered it carries the EXPORT shortcut.
     */
    private void createExportActions() {
        MTStore store = ExtensionFramework.getStore();
        MTUser currentUser = store.getCurrentUser();
        MTRepository currentRepository = store.getCurrentRepository();
        if (currentUser != null && currentRepository != null && currentUser.hasPrivileges(currentRepository, MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
            exportServices.forEach(svc -> {
                KeyboardShortcut sc;
                if (svc.getClass().getName().equals("se.pelrabex.mt.exp.ExportServiceImpl")
                        && !ExtensionFramework.getService(Features.class).isMultipleImportExportEnabled()) {
                    // Returning from the lambda skips only this service, like continue in a loop.
                    return;
                }
                sc = null;
                if (svc.getClass().getName().equals("se.pelrabex.mt.exp.ExportServiceImpl")) {
                    sc = KeyboardShortcut.EXPORT;
                }
                registerAction(createExportServiceAction(svc, sc));
            });
        }
    }

    /**
     * Requires exactly one validator service and the validate feature. With zero or several, no
     * validate action is registered.
     */
    private void createValidatorActionIfEnabled() {
        if (validatorServices.size() == 1 && ExtensionFramework.getService(Features.class).isValidateEnabled()) {
            registerAction(createValidateAction(validatorServices.iterator().next()));
        }
    }

    /**
     * Replaces any action with the same ID, then binds its key stroke if it has one.
     */
    private void registerAction(ShellAction action) {
        actionMap.put(action.getID(), action);
        if (action.getKeyStroke() != null) {
            registerKeyStroke(action.getKeyStroke());
        }
    }

    /**
     * Each activation creates a fresh config and opens the dialog over the main frame. Under a
     * demo license the action is created disabled.
     */
    private ShellAction createExportServiceAction(ExportService service, KeyboardShortcut shortcut) {
        ShellAction action = new DefaultShellActions.SwingActionWrapper(service.getClass().getName(), new AbstractAction(service.getTitle()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExportConfig config = service.createConfig();
                service.showExportDialog(Application.getMainFrame(), config);
            }
        }, shortcut, new HiDpiIcon(URLS.createURL("icon:t24/box_out.png")));
        action.setEnabled(!isDemoLicense());
        return action;
    }

    /**
     * Like the export action, but never disabled for a demo license.
     */
    private ShellAction createImportServiceAction(ImportService service, KeyboardShortcut shortcut) {
        return new DefaultShellActions.SwingActionWrapper(service.getClass().getName(), new AbstractAction(service.getTitle()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImportConfig config = service.createConfig();
                service.showImportDialog(Application.getMainFrame(), config);
            }
        }, shortcut, new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")));
    }

    /**
     * Enabled only if a current workspace exists and is unlocked at creation time. The state is
     * not refreshed later here.
     */
    private ShellAction createValidateAction(ValidatorService service) {
        ShellAction action = new DefaultShellActions.SwingActionWrapper(service.getClass().getName(), new AbstractAction(langBundle.getString("Validation")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                service.showValidator();
            }
        }, new HiDpiIcon(URLS.createURL("icon:t24/clipboard_checks.png")));
        MTWorkspace ws = ExtensionFramework.getStore().getCurrentWorkspace();
        action.setEnabled(ws != null && !ws.isLocked());
        return action;
    }

    /**
     * Binds the stroke for the whole focused window under ks.toString(). When frame is still null,
     * as with setShellActions before init, binding is skipped, and createActions binds it again
     * once init has set the frame.
     */
    private void registerKeyStroke(KeyStroke ks) {
        if (frame != null) {
            frame.getRootPane().getActionMap().put(ks.toString(), new KeyStrokeAction(ks));
            frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ks.toString());
        }
        // Sets the accelerator on every wrapped Swing action with this stroke, so menus display
        // the shortcut.
        for (ShellAction action : this.actionMap.values()) {
            if (action instanceof DefaultShellActions.SwingActionWrapper) {
                DefaultShellActions.SwingActionWrapper swingActionWrapper = (DefaultShellActions.SwingActionWrapper) action;
                if (ks.equals(action.getKeyStroke())) {
                    swingActionWrapper.getAction().putValue(Action.ACCELERATOR_KEY, ks);
                }
            }
        }
    }

    /**
     * One instance is bound per key stroke and resolves the action to run at key time, so actions
     * registered later with the same stroke are still reached.
     */
    private class KeyStrokeAction extends AbstractAction {

        private KeyStroke ks;

        public KeyStrokeAction(KeyStroke ks) {
            this.ks = ks;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs only the first runnable match. With several actions sharing a stroke, which one
            // wins depends on HashMap iteration order.
            for (ShellAction action : actionMap.values()) {
                if (ks.equals(action.getKeyStroke()) && action.isRunnable()) {
                    action.run();
                    break;
                }
            }
        }

    };

    private boolean isImportEnabled() {
        // Import needs multi-repository support for the current kind of store
        MTStore store = ExtensionFramework.getStore();
        Features features = ExtensionFramework.getService(Features.class);
        // A remote store needs the remote repositories feature. A local store needs the multiple
        // local repositories feature.
        return (store.isRemote() && features.isRemoteReposEnabled()) || (store.isLocal() && features.isMultipleLocalReposEnabled());
    }

    /**
     * Read on each call, so license changes are reflected the next time an action is created or a
     * page is selected.
     */
    private boolean isDemoLicense() {
        Features features = ExtensionFramework.getService(Features.class);
        return features.isDemoLicense();
    }

    /**
     * Image export is enabled only when the selected page shows a model and the license is not a
     * demo license.
     */
    private BinderAdapter binderAdapter = new BinderAdapter() {

        @Override
        public void pageSelected(BinderEvent evt) {
            boolean isModel = evt.getPage().getContent() instanceof MTModelHeader;
            getAction(DefaultShellActions.ActionID.EXPORT_TO_IMAGE).setEnabled(isModel && !isDemoLicense());
        }
    };

}
