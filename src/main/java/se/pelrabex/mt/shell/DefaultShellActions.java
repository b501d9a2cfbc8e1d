/*
 * Builds the shell's standard set of menu and keyboard actions, each a Swing Action wrapped so the
 * shell can look it up by a string ID, run it, and enable or select it. createDefaultActions reads
 * the Features service once and adds some actions only when their feature is on, then returns the
 * list in a fixed order. Most actions open a dialog against the main frame, look up an extension
 * service, or open a URL taken from the language bundle. Several hidden actions bound to Shift
 * plus menu-key chords act only for admin users. The mutable publish wizard reference is the only
 * state shared between calls.
 */
package se.pelrabex.mt.shell;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.about.AboutDialog;
import galvovan.language.Babel;
import galvovan.publish.ModelImageExporterHelper;
import galvovan.publish.wizard.PublishWizard;
import galvovan.repository.manager.RepositoryManager;
import galvovan.repository.settings.ColorProfilesManager;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import se.pelrabex.extender.AdminPluginFramework;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.features.Features;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.ModelChooserDialog;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.variables.VariablesDialog;

public class DefaultShellActions {
	public static enum MenuID {
		FILE, TOOLS, VIEW, HELP;
	}

	/**
	 * Each constant's name() is the string ID handed to SwingActionWrapper, so renaming a constant
	 * changes the ID the shell sees.
	 */
	public static enum ActionID {
		OPEN_MODEL,
		OPEN_CURRENT_MODEL_IN_WINDOW,
		SAVE,
		PRINT_MODEL,
		CLOSE_CURRENT_PAGE,
		CLOSE_ALL,
		CLOSE_OTHERS,
		CLOSE_REPOSITORY,
		SWITCH_WORKSPACE,
		EXPORT_TO_IMAGE,
		PUBLISH,
		OPTIONS,
		TOGGLE_TREE,
		ABOUT_DIALOG,
		LICENSE_KEY,
		DESCRIPTIONS,
		COLORS,
		NEW_MODEL,
		SUPPORT_INFO,
		CRASH_TEST,
		SQL_EDITOR,
		PLUGINS,
		SCRIPT_ACTIONS,
		TRACK_TIME,
		VARIABLES,
		SHORTCUTS,
		ACADEMY,
		RELEASENOTE,
		SEARCH,
		START_PAGE
	}

	/**
	 * Only the support dialog is parented to this frame; the other actions use
	 * Application.getMainFrame() instead.
	 */
	private final JFrame frame;
	private final MTStore store;
	private final Shell shell;
	private final Binder binder;
	/**
	 * Holds the open publish wizard so that a second Publish call shows the same window instead of
	 * building another; it is reset to null when that window closes.
	 */
	private PublishWizard wizard;
	/**
	 * Read once in the constructor; every action label, message and help URL in this class comes
	 * from this bundle.
	 */
	private final ResourceBundle langBundle;

	public DefaultShellActions(final MTStore store, final Shell shell, final Binder binder, final JFrame frame) {
		this.store = store;
		this.shell = shell;
		this.binder = binder;
		this.frame = frame;
		langBundle = Babel.getInstance().getLanguageBundle();
	}

	/**
	 * Assumes the Features service is registered, since its result is dereferenced without a null
	 * check. Search, Publish, Color profiles and New model are added only when their feature flag
	 * is on; every other action is always added. The list cannot be modified by callers.
	 */
	public List<ShellAction> createDefaultActions() {
		final var actions = new ArrayList<ShellAction>();

		final var features = ExtensionFramework.getService(Features.class);
		if (features.isBrowserEnabled()) {
			actions.add(createSearchAction());
		}

		if (features.isPublishEnabled()) {
			actions.add(createPublishAction());
		}
		if (features.isEditColorProfilesEnabled()) {
			actions.add(createColorProfilesAction());
		}
		actions.add(createSupportAction());
		actions.add(createToggleNavigatorAction());

		actions.add(createOpenModelAction());
		actions.add(createOpenCurrentModelInWindowAction());
		if (features.isModelTreeEnabled()) {
			actions.add(createNewModelAction());
		}
		actions.add(createPrintModelAction());

		actions.add(createCloseAction());
		actions.add(createCloseAllAction());
		actions.add(createCloseOthersAction());
		actions.add(createCloseRepositoryAction());

		actions.add(createExportToImageAction());

		actions.add(createOptionsAction());

		actions.add(createLicenseAction());
		actions.add(createShortcutsAction());
		actions.add(createAcademyAction());
		actions.add(createReleaseNoteAction());
		actions.add(createAboutAction());
		actions.add(createCrashAction());
		actions.add(createTestSQLAction());
		actions.add(createPluginsAction());
		actions.add(createFixBrokenEdgesAction());
		actions.add(createActionsAction());
		actions.add(createVariablesAction());

		actions.add(createStartPageAction());

		// Returns a read-only view over the list built above, so callers cannot add or remove
		// actions.
		return Collections.unmodifiableList(actions);
	}

	private ShellAction createSupportAction() {
		// The dialog is built fresh on each call and is non-modal (false), so the user can keep
		// working while it is open.
		return new SwingActionWrapper(ActionID.SUPPORT_INFO.name(), new AbstractAction(langBundle.getString("repository.manager.help.menu.support")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final var support = new SupportDialog(frame, false, langBundle);
				support.pack();
				support.setLocationRelativeTo(frame);
				support.setVisible(true);
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/user_message.png")));
	}

	/**
	 * The action flips the main frame's navigation bar. Its initial selected state comes from the
	 * "showTree" application property and defaults to true when that property is absent.
	 */
	private ShellAction createToggleNavigatorAction() {
		final var action = new SwingActionWrapper(ActionID.TOGGLE_TREE.name(), new AbstractAction(langBundle.getString("Hide/Show_Tree")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Application.getMainFrame().setNavigationBarVisible(!Application.getMainFrame().isNavigationBarVisible());
			}
		}, KeyboardShortcut.TOGGLE_NAVIGATOR, new HiDpiIcon(URLS.createURL("icon:t24/window_split_hor.png")));
		action.setSelected(ApplicationProperties.getBoolean("showTree", true));
		return action;
	}

	private ShellAction createOpenModelAction() {
		return new SwingActionWrapper(ActionID.OPEN_MODEL.name(), new AbstractAction(langBundle.getString("Open_Model...")) {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// A new chooser is built on each call with a null third argument. The selection is
				// read right after setVisible; a null selection means nothing was chosen, and then
				// nothing is opened.
				final var chooser = new ModelChooserDialog(Application.getMainFrame(), true, null);
				chooser.setLocationRelativeTo(Application.getMainFrame());
				chooser.setVisible(true);

				if (chooser.getSelectedModel() != null) {
					Application.open(chooser.getSelectedModel());
				}
			}
		}, KeyboardShortcut.OPEN_MODEL, new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape_view.png")));
	}

	private ShellAction createOpenCurrentModelInWindowAction() {
		return new SwingActionWrapper(ActionID.OPEN_CURRENT_MODEL_IN_WINDOW.name(), new AbstractAction(langBundle.getString("Open_Model_In_Window")) {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// Does nothing when no page is selected, because the Optional is empty.
				binder.getSelectedPage().ifPresent(binder::openPageInNewWindow);
			}
		}, KeyboardShortcut.OPEN_MODEL_IN_WINDOW);
	}

	/**
	 * Starts disabled when the current workspace is locked. Its shortcut is attached only in
	 * multiple-repository mode, and the dialog's completion callback ignores the created model.
	 */
	private ShellAction createNewModelAction() {
		final var action = new SwingActionWrapper(ActionID.NEW_MODEL.name(), new AbstractAction(langBundle.getString("New_model...")) {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// The break leaves only the inner loop, so anyType ends as the first type of the
				// last extension that has types. It is used only to test whether any modeling type
				// exists at all.
				final var exts = ExtensionFramework.getServices(ModelExtension.class);
				ModelType anyType = null;
				for (final var ext : exts) {
					for (final var t : ext.getModelTypes()) {
						anyType = t;
						break;
					}
				}
				// With no installed model types the user gets an information message instead of
				// the new-model dialog.
				if (anyType == null) {
					JOptionPane.showMessageDialog(Application.getMainFrame(), langBundle.getString("You_have_no_installed_modeling_module."),
							langBundle.getString("Cannot_create_a_new_model"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					final var dlg = new NewModelDialog(Application.getMainFrame(), ExtensionFramework.getStore(), null, (m) -> {
					});
					dlg.setLocationRelativeTo(Application.getMainFrame());
					dlg.setVisible(true);
				}
			}
		}, (isMultipleRepoMode() ? KeyboardShortcut.NEW_MODEL : null), new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape_add.png")));

		// Checked once when the action is created, not each time it runs.
		action.setEnabled(!ExtensionFramework.getStore().getCurrentWorkspace().isLocked());
		return action;
	}

	/**
	 * Returns true when the Features service is missing, when a local store has multiple local
	 * repos enabled, or when a remote store has remote repos enabled. Example: a local store with
	 * that flag off gives false, so New model gets no shortcut.
	 */
	private boolean isMultipleRepoMode() {
		final Features features = ExtensionFramework.getService(Features.class);
		return features == null || (store.isLocal() && features.isMultipleLocalReposEnabled()) || (store.isRemote() && features.isRemoteReposEnabled());
	}

	/**
	 * Passes the current shadow-drawing profile setting as the "use.shadows" option. If no
	 * PrintService is registered, the user sees an error dialog instead.
	 */
	private ShellAction createPrintModelAction() {
		return new SwingActionWrapper(ActionID.PRINT_MODEL.name(), new AbstractAction(langBundle.getString("Print_to_PDF")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final PrintService printService = ExtensionFramework.getService(PrintService.class);
				if (printService != null) {
					Map<String, Object> options = new HashMap<>();
					options.put("use.shadows", ApplicationProfileDudemeister.instance().isDrawShadows());
					printService.showPrintDialog(Application.getMainFrame(), options);
				} else {
					JOptionPane.showMessageDialog(Application.getMainFrame(), langBundle.getString("Failed_to_load_print_service"), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}, KeyboardShortcut.PRINT, new HiDpiIcon(URLS.createURL("icon:t24/printer.png")));
	}

	/**
	 * Created disabled, so run() does nothing until setEnabled(true) is called on the wrapper. The
	 * true argument is passed through to the binder together with a null second argument.
	 */
	private ShellAction createCloseAction() {
		final var action = new SwingActionWrapper(ActionID.CLOSE_CURRENT_PAGE.name(), new AbstractAction(langBundle.getString("Close")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Application.getMainFrame().getBinder().closeCurrentPage(true, null);
			}
		}, KeyboardShortcut.CLOSE_TAB);
		action.setEnabled(false);
		return action;
	}

	/**
	 * Created disabled like Close, so run() is skipped until it is enabled through the wrapper.
	 */
	private ShellAction createCloseAllAction() {
		final var action = new SwingActionWrapper(ActionID.CLOSE_ALL.name(), new AbstractAction(langBundle.getString("Close_All")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Application.getMainFrame().getBinder().closeAllPages(true, null);
			}
		});
		action.setEnabled(false);
		return action;
	}

	/**
	 * Created disabled; it closes every page except the current one once it is enabled.
	 */
	private ShellAction createCloseOthersAction() {
		final var action = new SwingActionWrapper(ActionID.CLOSE_OTHERS.name(), new AbstractAction(langBundle.getString("Close_Others")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Application.getMainFrame().getBinder().closeOtherPages(true, null);
			}
		});
		action.setEnabled(false);
		return action;
	}

	private ShellAction createCloseRepositoryAction() {
		return new SwingActionWrapper(ActionID.CLOSE_REPOSITORY.name(), new AbstractAction(langBundle.getString("Close_repository")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Closing the workspace is left entirely to Application.tryToCloseWorkspace.
				Application.tryToCloseWorkspace();
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/door_exit.png")));

	}

	/**
	 * Created disabled. When run, it fetches Binder from the service registry rather than using
	 * the field, and exports only when the selected page's content is an MTModelHeader; any other
	 * page does nothing.
	 */
	private ShellAction createExportToImageAction() {
		final var action = new SwingActionWrapper(ActionID.EXPORT_TO_IMAGE.name(), new AbstractAction(langBundle.getString("Export_To_Image...")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Binder binder = ExtensionFramework.getService(Binder.class);
				if (binder != null) {
					binder.getSelectedPage().ifPresent(page -> {
						if (page.getContent() instanceof MTModelHeader) {
							ModelImageExporterHelper.saveToImage((MTModelHeader) page.getContent());
						}
					});
				}
			}
		}, KeyboardShortcut.SAVE_TO_IMAGE, new HiDpiIcon(URLS.createURL("icon:t24/photo_landscape.png")));
		action.setEnabled(false);
		return action;
	}

	/**
	 * Users without the PUBLISH privilege get no feedback. The work runs through
	 * runWithCheckForUnsavedChanges with the localized "publishing" label.
	 */
	private ShellAction createPublishAction() {
		return new SwingActionWrapper(ActionID.PUBLISH.name(), new AbstractAction(langBundle.getString("Publish_ellipse")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.PUBLISH)) {
					shell.runWithCheckForUnsavedChanges(langBundle.getString("publishing"), () -> {
						// Reuses the live wizard when one exists, so only one wizard window is
						// active at a time.
						if (wizard != null) {
							wizard.setVisible(true);
						} else {
							wizard = new PublishWizard(Application.getMainFrame(), shell, true);
							wizard.setSize(800, 600);
							wizard.setLocationRelativeTo(Application.getMainFrame());
							wizard.setVisible(true);
							// On close the listener removes itself and clears the field, so the
							// next Publish builds a new 800x600 wizard.
							wizard.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(final WindowEvent e) {
									wizard.removeWindowListener(this);
									wizard = null;
								}
							});
						}
					});
				}
			}
		}, KeyboardShortcut.PUBLISH, new HiDpiIcon(URLS.createURL("icon:t24/newspaper.png")));
	}

	private ShellAction createSearchAction() {
		return new SwingActionWrapper(ActionID.SEARCH.name(), new AbstractAction(langBundle.getString("DefaultShellActions.search")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Opens the page tagged "search-tab" only if the binder already has one; when
				// there is none, nothing happens.
				binder.findPageByTag("search-tab").ifPresent(binder::openPage);
			}
		}, KeyboardShortcut.OBJECT_BROWSER, new HiDpiIcon(URLS.createURL("icon:t24/binocular.png")));
	}

	private ShellAction createStartPageAction() {
		return new SwingActionWrapper(ActionID.START_PAGE.name(), new AbstractAction(langBundle.getString("DefaultShellActions.startPage")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Same lookup as Search but for the "start-page" tag; a missing page is ignored.
				binder.findPageByTag("start-page").ifPresent(binder::openPage);
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/home.png")));
	}

	private ShellAction createOptionsAction() {
		return new SwingActionWrapper(ActionID.OPTIONS.name(), new AbstractAction(langBundle.getString("Settings...")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Passes reloadStartPage as the callback so the dialog can refresh the start page;
				// the two booleans are passed as they stand.
				final ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(Application.getMainFrame(),
						true, false, RepositoryManager.instance()::reloadStartPage);
				dialog.setLocationRelativeTo(Application.getMainFrame());
				dialog.setVisible(true);
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/wrench.png")));
	}

	private ShellAction createLicenseAction() {
		return new SwingActionWrapper(ActionID.LICENSE_KEY.name(), new AbstractAction(langBundle.getString("Terms_of_use")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Forwards to the license document's own action, using this anonymous action as
				// the event source.
				AppDocuments.AppDocType.LICENSE_AGREEMENT.getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/key2.png")));
	}

	private ShellAction createShortcutsAction() {
		return new SwingActionWrapper(ActionID.SHORTCUTS.name(), new AbstractAction(langBundle.getString("ShortcutsDialog.title")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// The target address is the localized "Shortcuts.URL" entry. A malformed URI
					// or an I/O failure from the browser call is only logged at WARNING level.
					Desktop.getDesktop().browse(new URI(langBundle.getString("Shortcuts.URL")));
				} catch (URISyntaxException | IOException t) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
				}
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/keyboard_key_a.png")));
	}

	private ShellAction createAcademyAction() {
		return new SwingActionWrapper(ActionID.ACADEMY.name(), new AbstractAction(langBundle.getString("Academy.title")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// Same pattern as Shortcuts, using "Academy.URL". Its icon path uses "icon:24"
					// where the others use "icon:t24".
					Desktop.getDesktop().browse(new URI(langBundle.getString("Academy.URL")));
				} catch (URISyntaxException | IOException t) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
				}
			}
		}, new HiDpiIcon(URLS.createURL("icon:24/academy.png")));
	}

	private ShellAction createReleaseNoteAction() {
		return new SwingActionWrapper(ActionID.RELEASENOTE.name(), new AbstractAction(langBundle.getString("ReleaseNote.title")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// Same pattern, using the localized "ReleaseNote.URL".
					Desktop.getDesktop().browse(new URI(langBundle.getString("ReleaseNote.URL")));
				} catch (URISyntaxException | IOException t) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
				}
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/notebook.png")));
	}

	private ShellAction createAboutAction() {
		return new SwingActionWrapper(ActionID.ABOUT_DIALOG.name(), new AbstractAction(langBundle.getString("About")) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final AboutDialog dialog = new AboutDialog(Application.getMainFrame(), true);
				dialog.setLocationRelativeTo(Application.getMainFrame());
				dialog.setVisible(true);
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/about.png")));
	}

	private ShellAction createColorProfilesAction() {
		// The label is the localized "Tools:Color_profiles" text with an ellipsis appended in
		// code.
		return new SwingActionWrapper(ActionID.COLORS.name(), new AbstractAction(langBundle.getString("Tools:Color_profiles") + "...") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final var mgr = new ColorProfilesManager(Application.getMainFrame(), true);
				mgr.setLocationRelativeTo(Application.getMainFrame());
				mgr.setVisible(true);
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/painters_palette.png")));
	}

	/**
	 * A nameless action with no icon that always throws a RuntimeException. Its chord is the
	 * platform menu key plus Shift, with F1 on macOS and the Windows key elsewhere.
	 */
	private ShellAction createCrashAction() {
		return new SwingActionWrapper(ActionID.CRASH_TEST.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				throw new RuntimeException("Crash test invoked by Ctrl+Shift+Windows");
			}
		}, KeyStroke.getKeyStroke(Application.MAC_OS_X ? KeyEvent.VK_F1 : KeyEvent.VK_WINDOWS,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * Opens the plugin manager only for admin users, on menu key plus Shift plus F8; other users
	 * get nothing.
	 */
	private ShellAction createPluginsAction() {
		return new SwingActionWrapper(ActionID.PLUGINS.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final MTUser user = ExtensionFramework.getStore().getCurrentUser();
				if (user.isAdmin()) {
					AdminPluginFramework.showPluginManager(Application.getMainFrame());
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * Admin only, on menu key plus Shift plus F12. If no SQLEditor service is registered, nothing
	 * happens; otherwise the editor opens on the shell frame with false as its second argument.
	 */
	private ShellAction createTestSQLAction() {
		return new SwingActionWrapper(ActionID.SQL_EDITOR.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final MTUser user = ExtensionFramework.getStore().getCurrentUser();
				if (user.isAdmin()) {
					final SQLEditor editor = ExtensionFramework.getService(SQLEditor.class);
					if (editor != null) {
						editor.show(shell.getShellFrame(), false);
					}
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F12, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * The ID is the literal "fix-borken-edges" rather than an ActionID name. Each run creates a
	 * new BrokenEdgesFixer for the shell, on menu key plus Shift plus F9.
	 */
	private ShellAction createFixBrokenEdgesAction() {
		return new SwingActionWrapper("fix-borken-edges", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final BrokenEdgesFixer fixer = new BrokenEdgesFixer(shell);
				fixer.run();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * Admin only, on menu key plus Shift plus F11. When the Actions service is absent, this is
	 * logged at INFO and nothing is shown.
	 */
	private ShellAction createActionsAction() {
		return new SwingActionWrapper(ActionID.SCRIPT_ACTIONS.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final MTUser user = ExtensionFramework.getStore().getCurrentUser();
				if (user.isAdmin()) {
					final Actions actions = ExtensionFramework.getService(Actions.class);
					if (actions != null) {
						actions.show();
					} else {
						Logger.getLogger(ShellActions.class.getName()).log(Level.INFO, "Actions module not loaded.");
					}
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F11, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * Same body and ID as the script actions, but bound to a fixed Ctrl+Shift+F11 instead of the
	 * platform menu-key mask.
	 */
	private ShellAction createNetworkTrafficAction() {
		return new SwingActionWrapper(ActionID.SCRIPT_ACTIONS.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final MTUser user = ExtensionFramework.getStore().getCurrentUser();
				if (user.isAdmin()) {
					final Actions actions = ExtensionFramework.getService(Actions.class);
					if (actions != null) {
						actions.show();
					} else {
						Logger.getLogger(ShellActions.class.getName()).log(Level.INFO, "Actions module not loaded.");
					}
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F11, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), null);
	}

	/**
	 * Admin only, on menu key plus Shift plus F10. It opens a variables dialog for the store's
	 * current repository, and the local store read from ExtensionFramework shadows the store
	 * field.
	 */
	private ShellAction createVariablesAction() {
		return new SwingActionWrapper(ActionID.VARIABLES.name(), new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final MTUser user = ExtensionFramework.getStore().getCurrentUser();
				if (user.isAdmin()) {
					final MTStore store = ExtensionFramework.getStore();
					final MTRepositoryHeader repo = store.getCurrentRepository();
					final VariablesDialog dialog = new VariablesDialog(Application.getMainFrame(), repo);
					dialog.setLocationRelativeTo(Application.getMainFrame());
					dialog.setVisible(true);
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F10, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), null);
	}

	/**
	 * Adapts a Swing Action to ShellAction. Enabled state lives in the wrapped Action, so
	 * isRunnable and setEnabled both go through it, and its icon is stored as SMALL_ICON.
	 */
	public static class SwingActionWrapper implements ShellAction {
		private String id;
		private Action action;
		private KeyStroke ks;

		public SwingActionWrapper(final String id, final Action action) {
			// The (KeyStroke) cast picks the KeyStroke overload, since a bare null would be
			// ambiguous with the KeyboardShortcut one.
			this(id, action, (KeyStroke) null, null);
		}

		public SwingActionWrapper(final String id, final Action action, final KeyboardShortcut sc) {
			this(id, action, sc, null);
		}

		public SwingActionWrapper(final String id, final Action action, final Icon icon) {
			this(id, action, (KeyStroke) null, icon);
		}

		public SwingActionWrapper(final String id, final Action action, final KeyboardShortcut sc, final Icon icon) {
			this.id = id;
			// A null shortcut gives a null key stroke instead of calling getKeyStroke on it.
			this.ks = (sc == null ? null : sc.getKeyStroke());
			this.action = action;
			// The icon is always written, so a null icon puts a null SMALL_ICON on the action.
			action.putValue(Action.SMALL_ICON, icon);
		}

		public SwingActionWrapper(final String id, final Action action, final KeyStroke ks, final Icon icon) {
			this.id = id;
			this.ks = ks;
			this.action = action;
			action.putValue(Action.SMALL_ICON, icon);
		}

		public Action getAction() {
			return action;
		}

		@Override
		public String getID() {
			return id;
		}

		@Override
		public KeyStroke getKeyStroke() {
			return ks;
		}

		@Override
		public boolean isRunnable() {
			return action.isEnabled();
		}

		/**
		 * Skipped silently when the action is disabled. The synthetic event uses the wrapper
		 * itself as its source.
		 */
		@Override
		public void run() {
			if (isRunnable()) {
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		}

		@Override
		public void setEnabled(final boolean enabled) {
			action.setEnabled(enabled);
		}

		@Override
		public void setSelected(final boolean selected) {
			// Selecting stores Boolean true; deselecting stores null rather than false, which
			// clears the selected value.
			action.putValue(javax.swing.Action.SELECTED_KEY, selected ? true : null);
		}
	}
}
