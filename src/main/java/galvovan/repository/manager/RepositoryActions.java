/*
 * Builds one Swing Action for each ActionID when constructed and hands the shared instances out
 * through getAction. Each action asks the manager for its current view only when it fires, so a
 * single set of actions follows whichever repository view is current. setActionProperties gives
 * every action a localized name, which also serves as its tooltip, and an optional 24-pixel icon,
 * and starts it disabled. Callers must enable the actions themselves.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryActions {

  /**
   * Keys of the action map; the constructor registers exactly one action for every constant, so
   * getAction never returns null for a non-null id.
   */
  public static enum ActionID {

    NEW_REPOSITORY,
    NEW_FOLDER,
    OPEN_REPOSITORY,
    CONVERT_TO_TEMPLATE,
    CONVERT_TO_REPOSITORY,
    RENAME_REPOSITORY,
    RENAME_FOLDER,
    REMOVE_REPOSITORIES,
    REMOVE_FOLDER,
    TOGGLE_FOLDERS,
    REFRESH,
    WORKSPACES,
    BACKUP_REPOSITORIES,
    RESTORE_REPOSITORIES,
    RESTORE_DEMO_REPOSITORY,
    COPY_REPOSITORY_ID,
    MODEL_COUNT,
    ;

  }

  /**
   * Resolved once when the class loads; a missing key makes getString throw
   * MissingResourceException, which aborts the constructor.
   */
  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  /**
   * EnumMap holds one action per id and iterates in declaration order, not insertion order.
   */
  private Map<ActionID, Action> map = new EnumMap<ActionID, Action>(ActionID.class);

  public RepositoryActions(final RepositoryManager manager) {
    Action action;

    // The local variable is reused for each entry; every anonymous action is stored in the map
    // before the variable is reassigned.
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The view is looked up at event time, not captured at construction, so the action targets
        // whatever tab is current when it fires.
        manager.getCurrentView().createRepository();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.new"), "plus.png", false );
    map.put(ActionID.NEW_REPOSITORY, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().createFolder();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.newFolder"), "folder_add.png", false);
    map.put(ActionID.NEW_FOLDER, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().openRepository();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.open"), "box_open.png", false);
    map.put(ActionID.OPEN_REPOSITORY, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().renameRepository();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.rename"), "pencil.png", false );
    map.put(ActionID.RENAME_REPOSITORY, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // CONVERT_TO_TEMPLATE and CONVERT_TO_REPOSITORY share setTemplate and differ only in the
        // flag: true here, false in the next action.
        manager.getCurrentView().setTemplate(true);
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.convertRepository"), "objects_exchange.png", false);
    map.put(ActionID.CONVERT_TO_TEMPLATE, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().setTemplate(false);
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.convertTemplate"), "objects_exchange.png", false);
    map.put(ActionID.CONVERT_TO_REPOSITORY, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().renameFolder();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.renameFolder"), "folder_edit.png", false);
    map.put(ActionID.RENAME_FOLDER, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().removeRepositories();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.remove"), "trash.png", false );
    map.put(ActionID.REMOVE_REPOSITORIES, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().removeFolder();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.removeFolder"), "folder_delete.png", false );
    map.put(ActionID.REMOVE_FOLDER, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Literal-first equals also handles a null view name, which falls through to the plain
        // reload.
        if ("dashboard".equals(manager.getCurrentView().getCurrentView())) {
          manager.getCurrentView().reloadDashboard();          
        } else {
          manager.getCurrentView().reload();          
        }

      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.refreshView"), "refresh.png", false );
    map.put(ActionID.REFRESH, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().editWorkspaces();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"), "clock.png", false );
    map.put(ActionID.WORKSPACES, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().backupRepositories();
      }
    };
    // A null icon name skips the icon, so the backup and restore actions show text only.
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.backup"), null, false );
    map.put(ActionID.BACKUP_REPOSITORIES, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().restoreRepositories();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.restore"), null, false );
    map.put(ActionID.RESTORE_REPOSITORIES, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().restoreDemoRepository();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"), null, false );
    map.put(ActionID.RESTORE_DEMO_REPOSITORY, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        manager.getCurrentView().toggleFolderView();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.switchLocalView"), "folders.png", false );
    map.put(ActionID.TOGGLE_FOLDERS, action);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
       manager.getCurrentView().copyRepositoryId();
      }
    };
    setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.copyId"), "id_card.png", false );
    map.put(ActionID.COPY_REPOSITORY_ID, action);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // After the toggle, the state is read back from the model rather than assumed.
        manager.getCurrentView().getModel().toggleShowModelCount(true);
        // Stores true or null instead of false; Swing reads SELECTED_KEY with Boolean.TRUE.equals,
        // so null shows unselected and removes the key.
        putValue(SELECTED_KEY, (manager.getCurrentView().getModel().isShowModelCount()) ? true : null);
      }
    };
    setActionProperties(action, langBundle.getString("ServerRepositorySourceView.showModelCountAction"), "odometer.png", false );
    map.put(ActionID.MODEL_COUNT, action);
  }

  /**
   * Returns the shared instance, so enabling or disabling it changes every menu item and button
   * bound to that action.
   */
  public Action getAction(ActionID id) {
    return map.get(id);
  }

  /**
   * Name and tooltip use the same text. An icon name such as "plus.png" becomes the URL
   * "icon:t24/plus.png", which needs a registered handler for the "icon" scheme.
   */
  private void setActionProperties(Action action, String title, String icon, boolean enabled) {
    action.putValue(Action.NAME, title);
    action.putValue(Action.SHORT_DESCRIPTION, title);
    if (icon != null) {
      try {
        // URL construction throws MalformedURLException when no handler for "icon" is registered;
        // the catch below then leaves the action without an icon.
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(new URL("icon:t24/" + icon)));
      } catch (MalformedURLException ignoreMe) {
        // the action is left without an icon
      }
    }
    // Every call in the constructor passes false, so all actions start disabled until something
    // enables them.
    action.setEnabled(enabled);
  }
}
