/*
 * Runs the repository manager's local tab as one tree view whose toolbar, popup menu and action
 * enablement follow the current selection and the model's folder flags. Two property listeners,
 * one on this view's "selection" and one on the model's "showFolders", both feed updateActions.
 * updateActions does nothing while the view is inactive, so activate recomputes enablement and
 * then reloads. The same shared Action objects back both the toolbar and the popup menu. debugSQL
 * opens a connection for a single selected repository and shows the SQL editor service through a
 * callback.
 */
package galvovan.repository.manager;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * The Local tab of the repository manager: the tree of the local
 * repositories and their folders.
 */
public class LocalRepositorySourceView extends RepositorySourceView {

    /**
     * Kept so that dispose can remove the exact listener instance added in the constructor.
     */
    private PropertyChangeListener selectionListener;
    /**
     * Kept so that dispose can detach this listener from the model; the model is a separate object
     * from this view.
     */
    private PropertyChangeListener foldersListener;
    /**
     * Holds the toolbar components for the new, rename and remove folder actions, which are shown
     * or hidden with showFolders. It stays null until createToolBar runs, and it stays empty when
     * folders are disabled.
     */
    private List<JComponent> folderButtons;

    public LocalRepositorySourceView(LocalRepositorySourceModel model, RepositoryActions actions) {
        super(model, actions);
        setCurrentView("tree");
        // The listener is assigned inline so the same reference is stored for dispose. The event's
        // new value is taken as the Selection.
        addPropertyChangeListener("selection", selectionListener = evt -> updateActions((Selection) evt.getNewValue()));
        // Toggling showFolders re-runs updateActions with the current selection, so the folder
        // actions and folder buttons follow the toggle.
        model.addPropertyChangeListener("showFolders", foldersListener = evt -> updateActions(getSelection()));
    }

    @Override
    public LocalRepositorySourceModel getModel() {
        // The cast matches the LocalRepositorySourceModel that the constructor hands to the base
        // class.
        return (LocalRepositorySourceModel) super.getModel();
    }

    @Override
    String getTitle() {
        return getLangBundle().getString("galvovan.repository.viewer.localTab");
    }

    @Override
    boolean isTemplatesEnabled() {
        return false;
    }

    @Override
    boolean canCreateTemplate() {
        return false;
    }

    @Override
    Map<JComponent, String> createViews() {
        // The repository tree is the only view.
        return new HashMap<>();
    }

    @Override
    void activate() {
        super.activate();
        // Placed after super.activate(), because updateActions returns at once while isActive() is
        // false. Selection changes made while the tab was hidden were skipped and are recomputed
        // here.
        updateActions(getSelection());
        // The tree is read from disk each time the tab is shown; the reload
        // then handles a pending open or create request.
        reload();
    }

    @Override
    void dispose() {
        super.dispose();
        // Detaches both listeners by their stored references, so neither the view nor the model
        // calls back into this disposed view.
        removePropertyChangeListener("selection", selectionListener);
        getModel().removePropertyChangeListener("showFolders", foldersListener);
    }

    @Override
    JPopupMenu getPopupMenu(Selection selection) {
        // The menu depends on the selection. Nothing selected gives New repository only. One
        // folder gives the repository and folder actions. One repository gives open, rename,
        // remove, copy ID and workspaces. Several repositories give removal only. Any selection
        // that matches none of these gives an empty menu.
        JPopupMenu menu = new JPopupMenu();
        if (selection.isEmpty()) {
            menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        } else if (selection.isSingleFolder()) {
            menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
            menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
            menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
            menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
        } else if (selection.isSingleRepository()) {
            menu.add(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
            menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
            menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
            menu.add(getActions().getAction(RepositoryActions.ActionID.COPY_REPOSITORY_ID));
            menu.addSeparator();
            menu.add(getActions().getAction(RepositoryActions.ActionID.WORKSPACES));
        } else if (selection.isRepositories()) {
            menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        }
        return menu;
    }

    @Override
    UIToolBar createToolBar() {
        // Called from the constructor of the base class, before the fields are set.
        folderButtons = new ArrayList<>();
        UIToolBar bar = super.createToolBar();
        bar.setFloatable(false);
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        // Folder buttons are added only when folders are enabled. Otherwise folderButtons stays
        // empty and the visibility loop in updateActions has nothing to change.
        if (getModel().isFoldersEnabled()) {
            bar.addSeparatorLeft();
            // addLeft returns the created component, which is kept so its visibility can follow
            // showFolders.
            folderButtons.add(bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER)));
            folderButtons.add(bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER)));
            folderButtons.add(bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER)));
            // The toggle is not put in folderButtons, so it stays visible while folders are hidden
            // and the user can show them again.
            bar.addLeft(getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS));
        }
        bar.addSeparatorLeft();
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REFRESH));
        // Sets the initial enablement; like every call, it returns immediately if the view is not
        // active.
        updateActions(getSelection());
        return bar;
    }

    @Override
    void debugSQL() {
        if (getSelection().isSingleRepository()) {
            SQLEditor editor = ExtensionFramework.getService(SQLEditor.class);
            // When no SQLEditor service is registered, nothing happens.
            if (editor != null) {
                // Connects to the only selected repository, and the editor is shown from the
                // callback passed as the last argument rather than straight away.
                getModel().openRepositoryConnection(getSelection().getRepositories().get(0).getRepository(),
                        null, () -> editor.show(getParentFrame(), true));
            }
        }
    }

    private void updateActions(Selection selection) {
        // Leaves every action unchanged while inactive or when no selection is given.
        if (!isActive() || selection == null) {
            return;
        }
        boolean showFolders = getModel().isShowFolders();
        boolean single = selection.isSingleRepository();
        // True only for exactly one selected folder that is not the root. This keeps the root from
        // being renamed or removed.
        boolean nonRootFolder = selection.isSingleFolder() && !selection.getFolders().get(0).getFolder().isRoot();

        enable(RepositoryActions.ActionID.NEW_REPOSITORY, true);
        enable(RepositoryActions.ActionID.OPEN_REPOSITORY, single);
        enable(RepositoryActions.ActionID.RENAME_REPOSITORY, single);
        enable(RepositoryActions.ActionID.REMOVE_REPOSITORIES, selection.isRepositories());
        enable(RepositoryActions.ActionID.COPY_REPOSITORY_ID, single);
        enable(RepositoryActions.ActionID.WORKSPACES, single);
        enable(RepositoryActions.ActionID.REFRESH, true);
        // New folder needs folders shown and either exactly one folder or nothing selected.
        enable(RepositoryActions.ActionID.NEW_FOLDER, showFolders && (selection.isSingleFolder() || selection.isEmpty()));
        enable(RepositoryActions.ActionID.RENAME_FOLDER, showFolders && nonRootFolder);
        enable(RepositoryActions.ActionID.REMOVE_FOLDER, showFolders && nonRootFolder);
        enable(RepositoryActions.ActionID.TOGGLE_FOLDERS, getModel().isFoldersEnabled());
        // The toggle's selected state mirrors showFolders. Swing buttons treat a null
        // SELECTED_KEY, like false, as not selected.
        getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS).putValue(Action.SELECTED_KEY, showFolders ? true : null);
        // Templates, model counts, backup and restore are not offered for local repositories.
        enable(RepositoryActions.ActionID.CONVERT_TO_TEMPLATE, false);
        enable(RepositoryActions.ActionID.CONVERT_TO_REPOSITORY, false);
        enable(RepositoryActions.ActionID.MODEL_COUNT, false);
        enable(RepositoryActions.ActionID.BACKUP_REPOSITORIES, false);
        enable(RepositoryActions.ActionID.RESTORE_REPOSITORIES, false);
        enable(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY, false);

        // Guards the calls made before createToolBar has created the list.
        if (folderButtons != null) {
            folderButtons.forEach(button -> button.setVisible(showFolders));
        }
    }

    private void enable(RepositoryActions.ActionID id, boolean enabled) {
        // The Action is shared by the menu and the toolbar, so enabling it here changes both
        // places.
        getActions().getAction(id).setEnabled(enabled);
    }
}
