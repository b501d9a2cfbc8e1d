/*
 * Swing view for one remote server source that switches among four card views keyed "login",
 * "tree", "dashboard" and "users", and keeps the toolbar buttons and actions in step with the
 * current view, the connection state and the signed-in user's privileges. Login, logout and
 * activation run the model's blocking calls in SwingWorkers. Each then finishes on the event
 * thread by choosing a view, rebuilding the toolbar or recomputing actions. The flags dashboardOn,
 * usersOn and reposOn, together with the selected state of the navigation actions, are shared by
 * the action handlers, setCurrentView and updateActions, which recomputes every enabled and
 * visible state. The repository state listener is attached on construction and after each
 * successful login, and detached on logout and dispose.
 */
package galvovan.repository.manager;

import galvovan.repository.users.ServerUsersEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ServerRepositorySourceView extends RepositorySourceView {

	private ServerDashboard dashboard;
	private ConnectPanel loginPanel;
	private ServerUsersEditor usersPanel;
	private Action usersAction;
	private Action logoutAction;
	private Action dashboardAction;
	private Action reposAction;
	private Action createModelAction;
	private Action importModelAction;
	private Action deleteModelAction;
	private Action showRepoNameAction;
	private Action filterDraftsAction;
	private Action filterMaintenanceAction;
	private Action filterUnderReviewAction;
	private Action filterUnderApprovalAction;
	private JTextField filterTextField;
	private final PropertyChangeListener selectionListener;
	private final PropertyChangeListener foldersListener;
	/**
	 * Toolbar buttons keyed by action ID, so single buttons such as the folder ones can be shown
	 * or hidden by id; the two lists hold components shown only in the dashboard or only in the
	 * users view.
	 */
	private Map<RepositoryActions.ActionID, JComponent> repositoryToolBarButtons;
	private List<JComponent> dashboardToolBarButtons;
	private List<JComponent> usersToolBarButtons;
	/**
	 * Set in createToolBar; folderSeparator is created only when folders are enabled,
	 * folderEndSeparator on every build.
	 */
	private JComponent folderSeparator;
	private JComponent folderEndSeparator;
	/**
	 * Reloads the dashboard when a repository of a remote store is closing; opening is ignored.
	 */
	private final MTRepositoryStateListener repoListener;

	/**
	 * The listeners are kept in final fields so dispose can remove the very same instances later.
	 */
	public ServerRepositorySourceView(final ServerRepositorySourceModel model, RepositoryActions actions) {
		super(model, actions);
		addPropertyChangeListener("selection", selectionListener = (evt) -> {
			updateActions((Selection) evt.getNewValue());
		});
		model.addPropertyChangeListener("showFolders", foldersListener = evt-> updateActions(getSelection()));
		repoListener = new MTRepositoryStateListener() {
			@Override
			public void repositoryOpened(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {

			}

			@Override
			public void repositoryClosing(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {
				// Only remote stores trigger the reload; for a local store the closing event is
				// ignored.
				if (model.getStore().isRemote())
					model.reloadDashboard();
			}
		};
		model.getStore().addRepositoryStateListener(repoListener);
		// Starting on the login card also clears every navigation selection and hides bc, through
		// setCurrentView.
		setCurrentView("login");
	}
	
	@Override
	boolean isTemplatesEnabled() {
		return getModel().isRepositoryTemplatesEnabled();
	}
	
	@Override
	boolean canCreateTemplate() {
		// Needs templates enabled and an admin current user; with no current user the answer is
		// false.
		if (isTemplatesEnabled()) {
			MTUser user = getModel().getStore().getCurrentUser();
			return user != null && user.isAdmin();
		}
		return false;
	}
	
	@Override
	public ServerRepositorySourceModel getModel() {
		return (ServerRepositorySourceModel) super.getModel();
	}
	
	public void connect() {
		// loginPanel is created in createViews, so this must not be called before the views exist.
		loginPanel.connect();
	}
	
	@Override
	String getTitle() {
		return getModel().getServer().getName();
	}
	
	@Override
	void activate() {
		// A connection that is open but whose message service is closed or reports a lost
		// connection is treated as dead, and the view logs out instead of activating.
		MTServerConnection conn = getModel().getConnection();
		if (conn.isOpen()) {
			if (!conn.getMessageService().isOpen() || conn.getMessageService().isConnectionLost()) {
				logout();
				return;
			}
		}
		// The store's data-source connection is synchronised off the event thread; the rest of
		// activation waits for done.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				MTServerConnection conn = getModel().getConnection();
				// A closed connection is passed on as null, detaching the store; the setter is
				// called only when the store holds a different reference.
				conn = conn.isOpen() ? conn : null;
				if (getModel().getStore().getConnection() != conn) {
					getModel().getStore().setDataSourceConnection(conn);
				}
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
				} catch (Exception ex) {
					// A background failure is rethrown on the event thread, but the finally block
					// still completes activation first.
					throw new RuntimeException(ex);
				} finally {
					// Base activation runs first, then action states are refreshed, then any
					// pending create and open requests, which each go ahead only while connected.
					ServerRepositorySourceView.super.activate();
					ServerRepositorySourceView.this.updateActions(getSelection());
					ServerRepositorySourceView.this.createOnActivate();
					ServerRepositorySourceView.this.openOnActivate();
				}
			}
		}.execute();		
	}

	@Override
	void openOnActivate() {
		// A pending open request is handed to the base class only while connected; otherwise
		// nothing happens and the stored request is left as it is.
		if (getModel().isConnected()) {
			super.openOnActivate();
		} else if (openOnActivate != null) {
		}
	}

	@Override
	void createOnActivate() {
		// Same rule as openOnActivate: a pending create is carried out only while connected.
		if (getModel().isConnected()) {
			super.createOnActivate();
		} else if (createOnActivate) {
		}
	}

	@Override
	void reload() {
		// In the users view a reload refreshes only the users panel; every other view uses the
		// base reload.
		if (usersOn) {
			usersPanel.load();
		} else {
			super.reload();
		}
	}

	@Override
	void dispose() {
		super.dispose();
		removePropertyChangeListener("selection", selectionListener);
		getModel().getStore().removeRepositoryStateListener(repoListener);
		getModel().removePropertyChangeListener("showFolders", foldersListener);
		if (getModel().isConnected()) {
			// Logout is submitted to a new single-thread executor so dispose does not wait on the
			// server call; it is skipped when not connected.
			Executors.newSingleThreadExecutor().submit((Runnable) getModel()::logout);
		}
	}

	@Override
	JPopupMenu getPopupMenu(Selection selection) {
		// Menu content depends on the kind of the current selection. Empty offers a new
		// repository; a single folder adds the folder actions; a single repository gets open,
		// rename, remove, an optional template conversion, copy-id and, after a separator,
		// workspaces. Several repositories offer only removal, and any other selection gives an
		// empty menu.
		JPopupMenu menu = new JPopupMenu();
		if (getSelection().isEmpty()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
		} else if (getSelection().isSingleFolder()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
		} else if (getSelection().isSingleRepository()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
			if (getModel().isRepositoryTemplatesEnabled()) {
				if (getModel().getStore().getCurrentUser().isAdmin()) {
					// The conversion offered is the opposite of the repository's current kind: a
					// template gets convert-to-repository, anything else convert-to-template;
					// admins only, with templates enabled.
					if (getSelection().getRepositories().get(0).getRepository().isTemplate()) {
						menu.add(getActions().getAction(RepositoryActions.ActionID.CONVERT_TO_REPOSITORY));
					} else {
						menu.add(getActions().getAction(RepositoryActions.ActionID.CONVERT_TO_TEMPLATE));
					}
				}
			}
			menu.add(getActions().getAction(RepositoryActions.ActionID.COPY_REPOSITORY_ID));
			menu.addSeparator();
			menu.add(getActions().getAction(RepositoryActions.ActionID.WORKSPACES));
		} else if (getSelection().isRepositories()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
		}
		return menu;
	}
	
	@Override
	UIToolBar createToolBar() {
		// The collections are created once and kept across toolbar rebuilds.
		if (repositoryToolBarButtons == null)
			repositoryToolBarButtons = new HashMap<>();
		if (dashboardToolBarButtons == null)
			dashboardToolBarButtons = new ArrayList<>();
		if (usersToolBarButtons == null)
			usersToolBarButtons = new ArrayList<>();
		boolean admin = false;
		boolean canCreateRepositories = false;
		MTUser user = getModel().getStore().getCurrentUser();
		// Privileges count only with a connected model and a current user. Otherwise admin and
		// canCreateRepositories stay false, and the new, rename, remove and folder-edit buttons
		// are not added. Example: a non-admin holding MANAGE_REPOSITORIES gets
		// canCreateRepositories true and all of those buttons.
		boolean connected = getModel().isConnected() && user != null;
		if (connected) {
			admin = user.isAdmin();
			canCreateRepositories = admin || user.hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES);
		}
		UIToolBar bar = super.createToolBar();
		bar.setFloatable(false);
		if (canCreateRepositories)
			repositoryToolBarButtons.put(RepositoryActions.ActionID.NEW_REPOSITORY, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY)));
		repositoryToolBarButtons.put(RepositoryActions.ActionID.OPEN_REPOSITORY, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY)));
		if (canCreateRepositories) {
			repositoryToolBarButtons.put(RepositoryActions.ActionID.RENAME_REPOSITORY, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY)));
			repositoryToolBarButtons.put(RepositoryActions.ActionID.REMOVE_REPOSITORIES, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES)));
		}
		if (getModel().isFoldersEnabled()) {
			folderSeparator = bar.addSeparatorLeft();
			if (canCreateRepositories) {
				repositoryToolBarButtons.put(RepositoryActions.ActionID.NEW_FOLDER, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER)));
				repositoryToolBarButtons.put(RepositoryActions.ActionID.RENAME_FOLDER, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER)));
				repositoryToolBarButtons.put(RepositoryActions.ActionID.REMOVE_FOLDER, bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER)));
			}
			Action toggleFoldersAction = getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS);
			repositoryToolBarButtons.put(RepositoryActions.ActionID.TOGGLE_FOLDERS, 
											bar.addLeft(toggleFoldersAction));
			// Unselected is stored as null rather than false; isActionSelected reads both as
			// unselected.
			toggleFoldersAction.putValue(Action.SELECTED_KEY, getModel().isShowFolders() ? true : null);
		}
		
		// With remote repositories enabled, the model-count toggle is added to the repository
		// group; otherwise the create, import and delete model buttons join the dashboard group.
		if (ExtensionFramework.getService(Features.class).isRemoteReposEnabled()) {
			Action modelCountAction = getActions().getAction(RepositoryActions.ActionID.MODEL_COUNT);
			repositoryToolBarButtons.put(RepositoryActions.ActionID.MODEL_COUNT, 
											bar.addLeft(modelCountAction));
			modelCountAction.putValue(Action.SELECTED_KEY, getModel().isShowModelCount() ? true : null);
		} else {		
			dashboardToolBarButtons.add(bar.addLeft(getCreateModelAction()));
			dashboardToolBarButtons.add(bar.addLeft(getImportModelAction()));
			dashboardToolBarButtons.add(bar.addLeft(getDeleteModelAction()));
		}
		// The show-names toggle, the four workflow filters and the text field all belong to the
		// dashboard group, so updateActions shows them only in the dashboard view.
		dashboardToolBarButtons.add(bar.addLeft(getShowRepoNameAction()));

		dashboardToolBarButtons.add(bar.addRight(getFilterNewModelAction()));
		dashboardToolBarButtons.add(bar.addRight(getFilterMaintenanceAction()));
		dashboardToolBarButtons.add(bar.addRight(getFilterUnderReviewAction()));
		dashboardToolBarButtons.add(bar.addRight(getFilterUnderApprovalAction()));
		dashboardToolBarButtons.add(bar.addRight((getFilterTextField())));

		// usersAction is still null only on the first build, because getUsersAction below creates
		// it; so bc's button bar is configured and given the three navigation buttons just once.
		if (usersAction == null) {
			bc.getButtonBar().setServerRepositoryButtonBarCellRenderer();
			bc.setSeparatorVisible(true);
			bc.getButtonBar().setTopMargin(0);
			bc.getButtonBar().addButton(getReposAction());
			bc.getButtonBar().addButton(getDashboardAction());
			bc.getButtonBar().addButton(getUsersAction());
			bc.getButtonBar().setFixedCellSize(105, 110);
		}

		// Refresh and logout come after the end separator and are in no group, so view switches
		// never hide them.
		folderEndSeparator = bar.addSeparatorLeft();
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REFRESH));
		bar.addLeft(getLogoutAction());
		// Fresh buttons get their enabled and visible states at once.
		updateActions(getSelection());
		return bar;
	}

	@Override
	void debugSQL() {
		SQLEditor editor = ExtensionFramework.getService(SQLEditor.class);
		// The window ancestor is cast to JFrame and used as the editor's parent.
		JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
		editor.show(parent, true);
	}
	
	@Override
	void createRepository() {
		// Only the MANAGE_REPOSITORIES server privilege is checked here; without it an error
		// dialog with bundle texts is shown instead.
		if (getModel().getStore().getCurrentUser().hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES)) {
			super.createRepository();
		} else {
			JOptionPane.showMessageDialog(getParentFrame(), 
				getLangBundle().getString("ServerRepositorySourceView.cannotCreateRepository"), 
				getLangBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	void setTemplate(boolean template) {
		// Only a single selected repository is changed; any other selection is ignored.
		if (getSelection().isSingleRepository()) {
			RepositorySourceModel.RepositoryNode repoNode = getSelection().getRepositories().get(0);
			getModel().setTemplate(repoNode, template);
		}
	}

	@Override
	Map<JComponent, String> createViews() {
		// Maps each view component to the card name that setCurrentView uses. The panels are
		// created once and reused on later calls.
		Map<JComponent, String> result = new HashMap<>();
		Features features = ExtensionFramework.getService(Features.class);
		if (usersPanel == null) {
			usersPanel = new ServerUsersEditor(ExtensionFramework.getStore());
		}
		result.put(usersPanel, "users");
		if (loginPanel == null) {
			loginPanel = new ConnectPanel(getModel().getServer(), this::login);
		}
		result.put(loginPanel, "login");
		if (dashboard == null) {
			// The dashboard's initial repository-name setting comes from showRepoNameAction's
			// selected state, and repositories opened from it go through openRepositoryAsync.
			dashboard = new ServerDashboard(getModel(), this::openRepositoryAsync, isActionSelected(showRepoNameAction));
		}
		dashboard.createViews();
		// The delete-model action follows the dashboard's removeEnabled property, so it is enabled
		// only while the dashboard reports something removable. The listener is attached only if
		// the action already exists, which is when the toolbar was built without remote
		// repositories.
		if (deleteModelAction != null) {
			dashboard.addPropertyChangeListener("removeEnabled", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					deleteModelAction.setEnabled((Boolean) evt.getNewValue());
				}
			});
		}
		result.put(dashboard, "dashboard");
		loginPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		dashboard.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		usersPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));

		// bc is placed at the west edge only with remote repositories enabled.
		if (features.isRemoteReposEnabled()) {
			super.add(bc, BorderLayout.WEST);
		}
		return result;
	}
	
	@Override
	void setCurrentView(String view) {
		super.setCurrentView(view);
		// Each navigation flag and its action's selected key are cleared unless the new view is
		// theirs. Only dashboardOn is set true here; usersOn and reposOn are set by their own
		// actions. Example: switching to "users" clears the dashboard and repository states but
		// keeps the users state.
		if (!"dashboard".equals(view)) {
			dashboardOn = false;
			getDashboardAction().putValue(Action.SELECTED_KEY, null);
			getShowRepoNameAction().setEnabled(false);
			repaint();
		} else {
			dashboardOn = true;
		}
		if (!"users".equals(view)) {
			usersOn = false;
			getUsersAction().putValue(Action.SELECTED_KEY, null);
			repaint();
		}
		if (!"tree".equals(view)) {
			reposOn = false;
			getReposAction().putValue(Action.SELECTED_KEY, null);
			repaint();
		}
		// bc is hidden on the login card and shown on every other.
		if ("login".equals(view)) {
			bc.setVisible(false);
		} else {
			bc.setVisible(true);
		}
		super.repaint();
		// Enabled and visible states depend on the current view, so they are recomputed after
		// every switch.
		updateActions(getSelection());
	}
	
	private Action getLogoutAction() {
		if (logoutAction == null) {
			logoutAction = new AbstractAction() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Pressing logout while disconnected does nothing.
					if (getModel().isConnected()) {
						logout();
					}
				}
				
			};
			logoutAction.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.logout"));
			logoutAction.putValue(Action.SHORT_DESCRIPTION, logoutAction.getValue(Action.NAME));
			logoutAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/log_out.png")));
			logoutAction.setEnabled(getModel().isConnected() ? true : false);
			// This sits in the lazy branch, so it is registered only once; any change of
			// "connected" recomputes all actions.
			getModel().addPropertyChangeListener("connected", evt->updateActions(getSelection()));
		}
		return logoutAction;
	}

	private boolean usersOn = false;

	private Action getUsersAction() {
		if (usersAction == null) {
			MTStore store = ExtensionFramework.getStore();
			usersAction = new AbstractAction() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The toggle reacts only for a user with MANAGE_USERS in at least one
					// repository. The users panel is loaded before the view switches, and both
					// happen only while connected.
					if (store.getCurrentUser().hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege.MANAGE_USERS)) {
						usersOn = !usersOn;
						putValue(Action.SELECTED_KEY, usersOn ? true : null);
						if (getModel().isConnected()) {
							usersPanel.load();
							setCurrentView("users");
						}
					}
				}
				
			};
			usersAction.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.globalUsers"));
			usersAction.putValue(Action.SHORT_DESCRIPTION, usersAction.getValue(Action.NAME));
			usersAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t32/users.png")));
		}
		return usersAction;
	}

	private boolean reposOn = false;

	private Action getReposAction() {
		if (reposAction == null) {
			ExtensionFramework.getStore();
			reposAction = new AbstractAction() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The toggle flips even when disconnected, but the tree is shown only while
					// connected.
					reposOn = !reposOn;
					putValue(Action.SELECTED_KEY, reposOn ? true : null);
					if (getModel().isConnected()) {
						switchToRepoTree();
						setCurrentView("tree");
					}
				}
				
			};
			reposAction.putValue(Action.NAME, getLangBundle().getString("RepositoryTreeView.repositories"));
			reposAction.putValue(Action.SHORT_DESCRIPTION, reposAction.getValue(Action.NAME));
			reposAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t32/cubes.png")));
		}
		return reposAction;
	}
	
	private Action getCreateModelAction() {
		if (createModelAction == null) {
			// The lambda reads dashboard on each press, so the action can exist before the
			// dashboard is created.
			createModelAction = createSingleRepoAction(getLangBundle().getString("Create_New_Model"), 
					new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape_add.png")),
					()->dashboard.createModel());
		}
		return createModelAction;
	}
	
	private Action getImportModelAction() {
		if (importModelAction == null) {
			importModelAction = createSingleRepoAction(getLangBundle().getString("Import_Model"), 
					new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")),
					()->dashboard.importExportFile());
		}
		return importModelAction;
	}
	
	private Action getDeleteModelAction() {
		if (deleteModelAction == null) {
			deleteModelAction = createSingleRepoAction(getLangBundle().getString("Remove_Model_Title"),
					new HiDpiIcon(URLS.createURL("icon:t24/trash.png")),
					()->dashboard.removeSelectedModels());
			// Starts disabled; the dashboard's removeEnabled events switch it on and off.
			deleteModelAction.setEnabled(false);
		}
		return deleteModelAction;
	}

	/**
	 * Wraps a Runnable as an action whose tooltip repeats its name.
	 */
	private Action createSingleRepoAction(String name, HiDpiIcon icon, Runnable actionPerformed) {
		Action action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				actionPerformed.run();
			}

		};
		action.putValue(Action.NAME, name);
		action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.NAME));
		action.putValue(Action.SMALL_ICON, icon);
		return action;
	}
	
	private Action getFilterNewModelAction() {
		if (filterDraftsAction == null) {
			filterDraftsAction = createFilterAction(getLangBundle().getString("ServerRepositorySourceView.showDrafts"), WorkflowState.NEW);
		}
		return filterDraftsAction;
	}

	private Action getFilterMaintenanceAction() {
		if (filterMaintenanceAction == null) {
			filterMaintenanceAction = createFilterAction(getLangBundle().getString("ServerRepositorySourceView.showEditable"), WorkflowState.EDITABLE);
		}
		return filterMaintenanceAction;
	}

	private Action getFilterUnderReviewAction() {
		if (filterUnderReviewAction == null) {
			filterUnderReviewAction = createFilterAction(getLangBundle().getString("ServerRepositorySourceView.showUnderReview"), WorkflowState.UNDER_REVIEW);
		}
		return filterUnderReviewAction;
	}

	private Action getFilterUnderApprovalAction() {
		if (filterUnderApprovalAction == null) {
			filterUnderApprovalAction = createFilterAction(getLangBundle().getString("ServerRepositorySourceView.showUnderApproval"), WorkflowState.UNDER_APPROVAL);
		}
		return filterUnderApprovalAction;
	}

	private Action createFilterAction(String name, WorkflowState stateFilter) {
		Action action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleFilterActionPerformed(this, stateFilter);
			}

		};
		action.putValue(Action.NAME, name);
		action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.NAME));
		// The icon file name comes from the workflow state; the selected key starts explicitly
		// false.
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + stateFilter.getSmallIconName())));
		action.putValue(Action.SELECTED_KEY, false);
		return action;
	}

	/**
	 * The four filters act as one exclusive group that can also be cleared. The clicked action's
	 * state is read first, then all four are cleared. Example: with none selected, pressing drafts
	 * marks drafts and filters on NEW; pressing drafts again reads it as selected, so all stay
	 * cleared and the filter becomes null.
	 */
	private void handleFilterActionPerformed(Action filterAction, WorkflowState stateFilter) {
		boolean isSelected = isActionSelected(filterAction);
		unselectModelFilters();
		if (!isSelected) {
			filterAction.putValue(Action.SELECTED_KEY, true);
			dashboard.setFilteringWorkflowState(stateFilter);
		} else {
			dashboard.setFilteringWorkflowState(null);
		}
	}

	private void unselectModelFilters() {
		// All four filter actions must exist; createToolBar creates them before any filter can
		// fire.
		filterDraftsAction.putValue(Action.SELECTED_KEY, false);
		filterMaintenanceAction.putValue(Action.SELECTED_KEY, false);
		filterUnderReviewAction.putValue(Action.SELECTED_KEY, false);
		filterUnderApprovalAction.putValue(Action.SELECTED_KEY, false);
		// The dashboard buttons are repainted so the cleared toggles redraw.
		dashboardToolBarButtons.forEach(Component::repaint);
	}

	private JComponent getFilterTextField() {
		if (filterTextField == null) {
			final int iconSize = 24;
			final int paddingRight = 10;

			filterTextField = new JTextField("", 15) {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// The magnifier is drawn after the normal paint at x = preferred width − 24 −
					// 10, at the top, 24 by 24. Example: a preferred width of 200 places it from x
					// 166 to 190.
					ImageIcon imageIcon = new HiDpiIcon(URLS.createURL("icon:t%s/magnifying_glass_small.png".formatted(iconSize))).getImageIcon();
					Image image = imageIcon.getImage();
					g.drawImage(image, filterTextField.getPreferredSize().width - iconSize - paddingRight, 0, iconSize, iconSize, null);
				}
			};

			Border orig = filterTextField.getBorder();
			// An outer empty border adds 10 pixels on the right; the margins below set left 5 and
			// right 24, so typed text stays clear of the icon area.
			CompoundBorder border = new CompoundBorder(new EmptyBorder(0, 0, 0, paddingRight), orig);
			filterTextField.setBorder(border);

			Insets margins = filterTextField.getMargin();
			margins.set(margins.top, 5, margins.bottom, iconSize);
			filterTextField.setMargin(margins);

			// Maximum size is pinned to the preferred size so the toolbar layout cannot stretch
			// the field.
			filterTextField.setMaximumSize(new Dimension(
			   		filterTextField.getPreferredSize().width, 
					filterTextField.getPreferredSize().height));

			// Every insert, removal or attribute change passes the field's whole current text to
			// the dashboard filter.
			filterTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					dashboard.setFilteringString(filterTextField.getText());
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					dashboard.setFilteringString(filterTextField.getText());
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					dashboard.setFilteringString(filterTextField.getText());
				}
			});

		}
		return filterTextField;
	}

	private Action getShowRepoNameAction() {
		if (showRepoNameAction == null) {
			showRepoNameAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Flips the selected state and passes the new value to the dashboard; it
					// starts selected.
					boolean showRepoNames = isActionSelected(showRepoNameAction);
					putValue(Action.SELECTED_KEY, !showRepoNames);
					dashboard.setShowRepoNamesInDashboard(!showRepoNames);
				}
			};
			showRepoNameAction.putValue(Action.NAME, getLangBundle().getString("ServerRepositorySourceView.showRepositoryNamesInDashboardAction"));
			showRepoNameAction.putValue(Action.SHORT_DESCRIPTION, showRepoNameAction.getValue(Action.NAME));
			showRepoNameAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/location_pin.png")));
			showRepoNameAction.putValue(Action.SELECTED_KEY, true);
		}
		return showRepoNameAction;
	}

	/**
	 * Any non-Boolean value, including the null several actions here use for unselected, reads as
	 * false.
	 */
	private boolean isActionSelected(Action action) {
		boolean isSelected = false;
		if (action.getValue(Action.SELECTED_KEY) instanceof Boolean) {
			isSelected = (Boolean) action.getValue(Action.SELECTED_KEY);
		}
		return isSelected;
	}

	private boolean dashboardOn = false;

	private Action getDashboardAction() {
		if (dashboardAction == null) {
			dashboardAction = new AbstractAction() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each press rebuilds the dashboard contents from the store before dashboardOn
					// flips. The view switches only when the dashboard is not current and the
					// model is connected; pressing again on the dashboard clears the flag but
					// leaves the view.
					dashboard.removeAll();
					MTStore store = getModel().getStore();
					dashboard.initDashboardUI(store);
					dashboardOn = !dashboardOn;
					putValue(Action.SELECTED_KEY, dashboardOn ? true : null);
					getShowRepoNameAction().setEnabled(dashboardOn && getModel().isConnected());
					if (!"dashboard".equals(getCurrentView()) && getModel().isConnected()) {
						setCurrentView("dashboard");
					}
				}
				
			};
			dashboardAction.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.dashboard"));
			dashboardAction.putValue(Action.SHORT_DESCRIPTION, dashboardAction.getValue(Action.NAME));
			dashboardAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t32/window_dialog.png")));
			dashboardAction.putValue(Action.SELECTED_KEY, dashboardOn ? true : null);
		}
		return dashboardAction;
	}

	private void updateActions(final Selection selection) {
		// Does nothing while inactive; activate calls it again once base activation is done.
		if (isActive()) {
			boolean isRepoView = "tree".equals(getCurrentView());
			boolean isDashboardView = "dashboard".equals(getCurrentView());
			boolean isUsersView = "users".equals(getCurrentView());
			boolean admin = false;
			boolean canCreateRepositories = false;
			boolean hasUserPrivilegeInAnyRepository = false;
			MTUser user = getModel().getStore().getCurrentUser();
			boolean connected = getModel().isConnected() && user != null;
			if (connected) {
				admin = user.isAdmin();
				canCreateRepositories = admin || user.hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES);
				// Admins count as able to manage users even without the repository privilege.
				hasUserPrivilegeInAnyRepository = admin || user.hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege.MANAGE_USERS);
			}
			getReposAction().setEnabled(connected);
			getUsersAction().setEnabled(connected && hasUserPrivilegeInAnyRepository);
			getLogoutAction().setEnabled(connected);
			getDashboardAction().setEnabled(connected);
			getShowRepoNameAction().setEnabled((dashboardOn && connected));
			// The dashboard group is shown only when dashboardOn and connected; the view branches
			// below can override this.
			dashboardToolBarButtons.forEach(dashboardButton -> dashboardButton.setVisible(dashboardOn && connected));

			if (ExtensionFramework.getService(Features.class).isRemoteReposEnabled()) {
				// The model count toggle is enabled only outside the dashboard.
				getActions().getAction(RepositoryActions.ActionID.MODEL_COUNT).setEnabled(!dashboardOn && connected);
				getActions().getAction(RepositoryActions.ActionID.MODEL_COUNT).putValue(Action.SELECTED_KEY, getModel().isShowModelCount() ? true : null);
			}
			// Every repository action needs the tree view; open and workspaces also need an online
			// single repository.
			getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY).setEnabled(isRepoView && canCreateRepositories && connected);
			getActions().getAction(RepositoryActions.ActionID.REFRESH).setEnabled(connected);
			getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY).
							setEnabled(isRepoView && selection.isSingleRepository() && connected && selection.isOnline());
			getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY)
							.setEnabled(isRepoView && selection.isSingleRepository() && canEditRepositories(selection.getRepositories(), user) && selection.isOnline());
			getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES)
							.setEnabled(isRepoView && selection.isRepositories() && canEditRepositories(selection.getRepositories(), user) && selection.isOnline());
			getActions().getAction(RepositoryActions.ActionID.CONVERT_TO_TEMPLATE)
							.setEnabled(isRepoView && selection.isRepositories() && admin && selection.isOnline());
			getActions().getAction(RepositoryActions.ActionID.CONVERT_TO_REPOSITORY)
							.setEnabled(isRepoView && selection.isRepositories() && admin && selection.isOnline());
			getActions().getAction(RepositoryActions.ActionID.WORKSPACES)
							.setEnabled(isRepoView && selection.isSingleRepository() && connected && selection.isOnline());
			// New folder needs an admin, folders shown, and either one folder or nothing selected.
			getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER)
							.setEnabled(isRepoView && admin && getModel().isShowFolders() && (selection.isSingleFolder() || selection.isEmpty()));
			getActions().getAction(RepositoryActions.ActionID.COPY_REPOSITORY_ID)
							.setEnabled(isRepoView && selection.isSingleRepository());
			// The root folder can be neither renamed nor removed.
			boolean isNonRootFolder = admin && selection.isSingleFolder() && 
					!selection.getFolders().get(0).getFolder().isRoot();
			getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER)
							.setEnabled(isRepoView && isNonRootFolder);
			getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER)
							.setEnabled(isRepoView && isNonRootFolder);
			getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS)
							.setEnabled(isRepoView && connected);
			getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS).putValue(Action.SELECTED_KEY, getModel().isShowFolders() ? true : null);

			// Update visibility of toolbar items
			if (isRepoView) {
				// In the tree view every repository button is shown first, then the folder buttons
				// are hidden again if folders are off. The login view matches none of these
				// branches and leaves visibility as it was.
				repositoryToolBarButtons.values().forEach(b -> b.setVisible(true));
				folderSeparator.setVisible(true);
				folderEndSeparator.setVisible(true);
				if (getModel().isShowFolders()) {
					setRepositoryToolBarButtonsVisible(true);
				} else {
					setRepositoryToolBarButtonsVisible(false);					
				}
				dashboardToolBarButtons.forEach(b -> b.setVisible(false));
				usersToolBarButtons.forEach(b -> b.setVisible(false));
			} else if (isDashboardView) {
				dashboardToolBarButtons.forEach(b -> b.setVisible(true));
				repositoryToolBarButtons.values().forEach(b -> b.setVisible(false));
				folderSeparator.setVisible(false);
				folderEndSeparator.setVisible(false);
				usersToolBarButtons.forEach(b -> b.setVisible(false));
			} else if (isUsersView) {
				usersToolBarButtons.forEach(b -> b.setVisible(true));
				repositoryToolBarButtons.values().forEach(b -> b.setVisible(false));
				folderSeparator.setVisible(false);
				folderEndSeparator.setVisible(false);
				dashboardToolBarButtons.forEach(b -> b.setVisible(false));
			}
		}
	}

	private void initDashboard() {
		MTStore store = getModel().getStore();
		// Skipped when there is no current user, for example after a failed login.
		if (store.getCurrentUser() == null) return;
		dashboard.initDashboardUI(store);
	}

	private void setRepositoryToolBarButtonsVisible(boolean visible) {
		// A folder button is missing when folders are disabled or the user lacked create rights at
		// build time, hence the null checks.
		if (repositoryToolBarButtons.get(RepositoryActions.ActionID.NEW_FOLDER) != null) {
			repositoryToolBarButtons.get(RepositoryActions.ActionID.NEW_FOLDER).setVisible(visible);
		}
		if (repositoryToolBarButtons.get(RepositoryActions.ActionID.RENAME_FOLDER) != null) {
			repositoryToolBarButtons.get(RepositoryActions.ActionID.RENAME_FOLDER).setVisible(visible);
		}
		if (repositoryToolBarButtons.get(RepositoryActions.ActionID.REMOVE_FOLDER) != null) {
			repositoryToolBarButtons.get(RepositoryActions.ActionID.REMOVE_FOLDER).setVisible(visible);
		}
	}
	
	void switchToRepoTree() {
		getShowRepoNameAction().setEnabled(dashboardOn && getModel().isConnected());
		getDashboardAction().putValue(Action.SELECTED_KEY, null);
		// Falls back to the login card when disconnected.
		setCurrentView(getModel().isConnected() ? "tree" : "login");
	}
	
	/**
	 * Admins may edit anything. A user with MANAGE_REPOSITORIES may edit only if every node is a
	 * server repository they own; an empty list yields true. Example: two server repositories, one
	 * owned by someone else, give false, and so does any node that is not a server repository.
	 */
	private boolean canEditRepositories(List<RepositorySourceModel.RepositoryNode> repositories, MTUser user) {
		if (getModel().isConnected() && user != null) {
			if (user.isAdmin()) {
				return true;
			} else {
				if (user.hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES)) {
					boolean canRemove = true;
					for (RepositorySourceModel.RepositoryNode node : repositories) {
						if (node.getRepository() instanceof MTServerRepositoryConnection) {
							String owner = ((MTServerRepositoryConnection) node.getRepository()).getOwner();
							if (!user.getUserId().equals(owner)) {
								canRemove = false;
								break;
							}
						} else {
							canRemove = false;
							break;
						}
					}
					return canRemove;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	private void login(Server server) {
		// A null server starts no login.
		if (server != null) {
			new SwingWorker<ServerRepositorySourceModel.LoginResult, Void>() {
				private final static Logger LOG = Logger.getLogger(ServerRepositorySourceView.class.getName());
				@Override
				protected ServerRepositorySourceModel.LoginResult doInBackground() throws Exception {
					return getModel().login();
				}
				@Override
				protected void done() {
					// Preset to UNKNOWN_EXCEPTION so the finally block can hand the login panel a
					// result even when get throws.
					ServerRepositorySourceModel.LoginResult result = new ServerRepositorySourceModel.LoginResult(ServerRepositorySourceModel.LoginResult.Message.UNKNOWN_EXCEPTION);
					try {
						result = get();
						if (result.getMessage() == ServerRepositorySourceModel.LoginResult.Message.LOGGED_ON) {
							// Removing before adding leaves exactly one registration, whether or
							// not the listener was still attached.
							getModel().getStore().removeRepositoryStateListener(repoListener);
							getModel().getStore().addRepositoryStateListener(repoListener);
							// The first view after login is the tree with remote repositories,
							// otherwise the dashboard.
							if (ExtensionFramework.getService(Features.class).isRemoteReposEnabled()) {
								setCurrentView("tree");
							} else {
								setCurrentView("dashboard");
							}
							bc.getButtonBar().setFirstSelected();
							getModel().reload();
						} else {
							LOG.severe("Failed to login. Login message: " + result.getMessage());
							// A failed login drops any pending open or create request.
							openOnActivate = null;
							createOnActivate = false;
						}
					} catch (Exception ex) {
						openOnActivate = null;
						createOnActivate = false;
						throw new RuntimeException(ex);
					} finally {
						// Runs on success, failure and exception alike: the panel shows the
						// result, the toolbar is rebuilt and the dashboard initialised if a user
						// is present.
						loginPanel.setLoginResult(result);
						updateToolbar();
						initDashboard();
					}
				}
			}.execute();
		}
	}
	
	private void logout() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				getModel().logout();
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					// These resets run even if the server logout failed.
					dashboardOn = false;
					// The listener stays detached until the next successful login attaches it
					// again.
					getModel().getStore().removeRepositoryStateListener(repoListener);
					dashboard.clear();
					loginPanel.setConnected(false);
					setCurrentView("login");
					updateToolbar();
				}
			}
		}.execute();
	}
}
