/*
 * Shows the upload profiles of every installed upload service as a sorted, selectable list on a
 * publish wizard page, with toolbar actions to create, edit and remove profiles. Loading, saving,
 * editing and removing each run in their own SwingWorker: the background step works on the profile
 * while an indeterminate progress dialog is shown, and done() then updates the shared
 * ProfileListModel on the event thread. Every selection change goes through selectionChanged,
 * which stores the chosen profile and its compatible service and enables or disables the wizard's
 * Next button and the edit and delete actions. The wizard later reads the choice through
 * getSelectedProfile and getSelectedService.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class UploadProfilesPanel extends javax.swing.JPanel
{

  /**
   * Localized texts for titles, labels and progress messages, shared by all instances.
   */
  private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  private final PublishWizard wizard;
  /**
   * Null until LoadProfilesWorker finishes; the save and remove workers read it in done(), so they
   * assume the load has already succeeded.
   */
  private ProfileListModel listModel;
  /**
   * Filled by setup() on its first call; buildToolBar, getService and LoadProfilesWorker all read
   * it, so setup() must run before any of them.
   */
  private List<UploadService> uploadServices;
  private UploadService selectedService;
  /**
   * Both selected fields change only in selectionChanged; when no compatible service is found, the
   * service stays null.
   */
  private UploadProfile selectedProfile;
  /**
   * One mediator is used for every worker's progress dialog, so at most one message is shown at a
   * time.
   */
  private final DefaultProgressBarMediator progress;
  /**
   * Set only after a successful load, so setup() reloads on every call until one load has
   * succeeded.
   */
  private boolean loaded = false;

  private javax.swing.Action deleteProfileAction;

  private javax.swing.Action editProfileAction;
  
  private UIDropDownButton createProfileDropDownButton;
  
  public UploadProfilesPanel(PublishWizard wizard)
  {
    // setup() runs before initComponents and buildToolBar because the create drop-down is built
    // from uploadServices, which setup() fills.
    this.wizard = wizard;
    progress = new DefaultProgressBarMediator();
    ProgressBarDialog.createDialog(progress, wizard);
    setup();
    initComponents();
    buildToolBar();
    // Replaces the form editor's placeholder items with an empty model until LoadProfilesWorker
    // installs a ProfileListModel.
    lstProfiles.setModel(new DefaultListModel<String>());
    lstProfiles.setCellRenderer(new ProfileListCellRenderer());
    lstProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    lstProfiles.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        // Ignores intermediate events during a drag. Clearing the selection (index -1) does not
        // call selectionChanged, so the previous profile stays selected.
        if (!e.getValueIsAdjusting() && lstProfiles.getSelectedIndex() != -1)
          selectionChanged();
      }
    });
    lstProfiles.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          int index = lstProfiles.locationToIndex(e.getPoint());

          if (index >= 0)
          {
            // locationToIndex returns the nearest cell even for clicks below the last row, so the
            // bounds test makes sure the double click landed on a real cell.
            Rectangle r = lstProfiles.getCellBounds(index, index);
            if (r.contains(e.getPoint()))
            {
              // The first click of the double click has already selected the cell, so the selected
              // profile is the one that was clicked.
              UploadProfile profile = getSelectedProfile();
              UploadService service = getSelectedService();
              if (profile.isEditable())
                new EditProfileWorker(profile, service).execute();
            }
          }
        }
      }
    });
  }

  /**
   * The first call loads services and profiles and keeps Next disabled until a profile is
   * selected. Later calls only restore the title and the Next state from the stored selection.
   */
  public void setup()
  {
    wizard.setTitle(langBundle.getString("PublishWizard.chooseDestination"));
    if (!loaded)
    {
      uploadServices = ExtensionFramework.getServices(UploadService.class);
      wizard.setNextEnabled(false);
      new LoadProfilesWorker().execute();
    }
    else
    {
      boolean selected = selectedProfile != null && selectedService != null;
      wizard.setNextEnabled(selected);
    }
  }

  public UploadProfile getSelectedProfile()
  {
    return selectedProfile;
  }

  public UploadService getSelectedService()
  {
    return selectedService;
  }

  /**
   * Reports the result through the callback: at once with false when nothing is selected,
   * otherwise on the event thread after the profile's own test has run in the background.
   */
  public void testConnection(final Consumer<Boolean> onResult)
  {
    if (selectedProfile == null)
    {
      onResult.accept(false);
    }
    else
    {
      new SwingWorker<Boolean, Void>()
      {
        @Override
        protected Boolean doInBackground() throws Exception
        {
          return selectedProfile.testConnection();
        }

        @Override
        protected void done()
        {
          try
          {
            onResult.accept(get());
          }
          catch (Exception ex)
          {
            // A failed or interrupted test is logged and reported as false, so the callback is
            // always called once.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            onResult.accept(false);
          }
        }

      }.execute();
    }
  }

  @Override
  @SuppressWarnings("OverriddenAlsoOverride")
  public void setEnabled(boolean enabled)
  {
    // Enabling recomputes the edit, delete and Next states from the current selection. Disabling
    // switches edit and delete off outright, whatever is selected.
    super.setEnabled(enabled);
    lstProfiles.setEnabled(enabled);
    toolBar.setEnabled(enabled);
    createProfileDropDownButton.setEnabled(enabled);
    if (enabled)
    {
      selectionChanged();
      return;
    }
    editProfileAction.setEnabled(enabled);
    deleteProfileAction.setEnabled(enabled);
  }

  /**
   * Edit and delete start disabled and are switched on by selectionChanged once an editable
   * profile is selected.
   */
  private void buildToolBar()
  {

    // create buttons
    
    UIToolBar sideToolBar = ((UIToolBar) toolBar);

    // The drop-down is built before the other actions so it is added first and sits at the top of
    // the side toolbar.
    setCreateDropDownButton();
    
    editProfileAction = new javax.swing.AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        editProfile();
      }
    };
    setActionProperties(editProfileAction, langBundle.getString("UploadProfilesPanel.editProfile"), "pencil.png", false);

    deleteProfileAction = new javax.swing.AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        deleteProfile();
      }
    };
    setActionProperties(deleteProfileAction, langBundle.getString("UploadProfilesPanel.removeProfile"), "trash.png", false);
    sideToolBar.addTop(createProfileDropDownButton);
    sideToolBar.addTop(editProfileAction);
    sideToolBar.addTop(deleteProfileAction);
  }
  
  private void setCreateDropDownButton()
  {
    createProfileDropDownButton = new UIDropDownButton(langBundle.getString("UploadProfilesPanel.createNewProfile"));
    createProfileDropDownButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
    
    // Only services that report themselves creatable get a menu entry. With none, the drop-down
    // has no actions.
    List<UploadService> creatableServices = uploadServices.stream().filter(s -> s.isCreatable()).collect(Collectors.toList());    
    creatableServices.stream().forEach(service -> {      
      Action a = new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {          
          showProfileCreationDialog(service);
        }
      };
      
      String newServiceTitle = service.getName(); 
      // These keys are the values of Action.NAME, Action.SHORT_DESCRIPTION and Action.SMALL_ICON,
      // so the entry shows the service's name, tooltip and icon.
      a.putValue("Name", newServiceTitle);
      a.putValue("ShortDescription", newServiceTitle);
      a.putValue("SmallIcon", service.getSmallIcon());
      a.setEnabled(true);
      
      createProfileDropDownButton.addAction(a);
    });    
  }
  
  /**
   * The dialog hands its result back through the callback: setProfile and setCancel are expected
   * before run().
   */
  private void showProfileCreationDialog(UploadService service)
  {
    UploadProfilesCreateDialog dialog = new UploadProfilesCreateDialog(wizard, service, new UploadProfilesCreateDialog.CallbackRunnable()
    {
      UploadProfile profile;
      boolean isCancel = false;
      
      @Override
      public void setProfile(UploadProfile profile)
      {
        this.profile = profile;
      }

      @Override
      public void setCancel(boolean isCancel)
      {
        this.isCancel = isCancel;
      }
      
      @Override
      public void run()
      {
        // On cancel, the profile handed over is removed through RemoveProfileWorker instead of
        // being saved. Otherwise SaveProfileWorker saves it and adds it to the list.
        if (isCancel)
        {
          new RemoveProfileWorker(profile).execute();
        }
        else
        {
          new SaveProfileWorker(profile).execute();
        }
      }      
    });
    
    dialog.setLocationRelativeTo(wizard);
    dialog.setVisible(true);
  }
    
  /**
   * Asks for confirmation, quoting the selected profile's title; only a dialog result of 1 starts
   * the removal.
   */
  private void deleteProfile() throws HeadlessException
  {
    int result = RemoveDialog.showDialog(
            this,
            langBundle.getString("UploadProfilesPanel.removePublishLocationTitle"),
            langBundle.getString("UploadProfilesPanel.removePublishLocationMessage") + " \"" + getSelectedProfile().getTitle() + "\"?",
            false);
    if (result == 1)
    {
      new RemoveProfileWorker(getSelectedProfile()).execute();
    }
  }

  private void editProfile()
  {
    new EditProfileWorker(getSelectedProfile(), getSelectedService()).execute();
  }

  /**
   * The icon name is resolved under the icon:t24/ prefix; a null icon leaves SMALL_ICON unset.
   */
  private void setActionProperties(Action action, String title, String icon, boolean enabled)
  {
    action.putValue(Action.NAME, title);
    action.putValue(Action.SHORT_DESCRIPTION, title);
    if (icon != null)
      action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/" + icon)));
    action.setEnabled(enabled);
  }

  /**
   * No OK or cancel buttons and an indeterminate bar, so the user cannot dismiss the dialog while
   * the worker runs.
   */
  private void showProgress(String title, String text)
  {
    progress.setCancelButtonVisible(false);
    progress.setOkButtonVisible(false);
    progress.setDialogTitle(title);
    progress.setProgressText(text);
    progress.setIndeterminate(true);
    progress.showDialog();
  }

  private void hideProgress()
  {
    try
    {
      // Keeps the dialog up for at least 200 ms before hiding it. An interrupt only cuts the wait
      // short.
      Thread.sleep(200);
    }
    catch (InterruptedException e)
    {
    }
    progress.hideDialog(false);
  }

  /**
   * The single place that keeps the selected fields, the Next button and the edit and delete
   * actions consistent with the list selection.
   */
  private void selectionChanged()
  {
    Object sel = lstProfiles.getSelectedValue();
    if (sel == null)
    {
      selectedProfile = null;
      selectedService = null;
    }
    else
    {
      selectedProfile = (UploadProfile) sel;
      selectedService = getService(selectedProfile);
    }
    // Next needs both a profile and a compatible service, while edit and delete also need the
    // profile to be editable.
    boolean selected = selectedProfile != null && selectedService != null;
    wizard.setNextEnabled(selected);
    editProfileAction.setEnabled(selected && selectedProfile.isEditable());
    deleteProfileAction.setEnabled(selected && selectedProfile.isEditable());
  }

  /**
   * Returns the first service in uploadServices order that accepts the profile, or null when none
   * does. An UploadProfileException from a compatibility check is rethrown unchecked.
   */
  private UploadService getService(UploadProfile profile)
  {
    for (UploadService service : uploadServices)
    {
      try
      {
        if (service.isCompatible(profile))
          return service;
      }
      catch (UploadProfileException ex)
      {
        throw new RuntimeException(ex);
      }
    }
    return null;
  }

  /**
   * Saves the profile in the background, then on the event thread either inserts it into the list
   * or refreshes its row.
   */
  public class SaveProfileWorker extends SwingWorker<Void, Object>
  {

    private final UploadProfile profile;

    public SaveProfileWorker(UploadProfile profile)
    {
      this.profile = profile;
    }

    @Override
    protected Void doInBackground() throws Exception
    {
      showProgress(langBundle.getString("Save"), langBundle.getString("UploadProfilesPanel.Saving_profile..."));
      try
      {
        // The finally block hides the progress dialog even when saving throws. The failure then
        // comes back out of get() in done().
        profile.save();
      }
      finally
      {
        hideProgress();
      }
      return null;
    }

    @Override
    protected void done()
    {
      try
      {
        get();
        // Uses identity (==) to decide whether the profile is already listed. A new profile is
        // inserted in title order and selected, which fires selectionChanged.
        boolean isNew = true;
        for (int i = 0; i < listModel.getSize(); i++)
          if (listModel.getElementAt(i) == profile)
          {
            isNew = false;
            break;
          }
        if (isNew)
        {
          int index = listModel.addProfile(profile);
          lstProfiles.setSelectedIndex(index);
        }
        else
        {
          listModel.update(profile);
        }
      }
      catch (InterruptedException | ExecutionException ex)
      {
        // Any save failure surfaces here as an unchecked exception on the event thread, and the
        // list is left unchanged.
        throw new RuntimeException(ex);
      }
    }

  }

  /**
   * Runs the progress display in the background, then opens the edit dialog on the event thread.
   * When that dialog completes, its callback saves the profile through SaveProfileWorker.
   */
  private class EditProfileWorker extends SwingWorker<Void, Object>
  {

    private final UploadProfile profile;
    private final UploadService service;

    public EditProfileWorker(UploadProfile profile, UploadService service)
    {
      this.profile = profile;
      this.service = service;
    }

    @Override
    protected Void doInBackground() throws Exception
    {
      showProgress(langBundle.getString("Edit"), langBundle.getString("UploadProfilesPanel.Loading_profile..."));
      hideProgress();
      return null;
    }

    @Override
    protected void done()
    {
      // With a null profile no dialog is opened.
      if (profile != null)
      {
        UploadProfilesEditDialog editDialog = new UploadProfilesEditDialog(
                wizard,
                service,
                profile,
                new Runnable()
        {
          @Override
          public void run()
          {
            new SaveProfileWorker(profile).execute();
          }
        });
        editDialog.setLocationRelativeTo(wizard);
        editDialog.setVisible(true);
      }
    }

  }

  /**
   * Removes the profile from its store in the background, then drops it from the list model and
   * recomputes the selection.
   */
  private class RemoveProfileWorker extends SwingWorker<Void, Object>
  {

    private final UploadProfile profile;

    public RemoveProfileWorker(UploadProfile profile)
    {
      this.profile = profile;
    }

    @Override
    protected Void doInBackground() throws Exception
    {
      showProgress(langBundle.getString("Remove"), langBundle.getString("UploadProfilesPanel.Removing_profile..."));
      try
      {
        profile.remove();
      }
      finally
      {
        hideProgress();
      }
      return null;
    }

    @Override
    protected void done()
    {
      try
      {
        get();
        // A profile missing from the model is skipped silently. The selection is then recomputed,
        // and Next is forced off when the list becomes empty.
        listModel.removeProfile(profile);
        selectionChanged();
        if (listModel.getSize() == 0)
          wizard.setNextEnabled(false);
      }
      catch (InterruptedException | ExecutionException ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Collects every profile of every service, adds a standard profile when needed, and installs the
   * sorted result as the list model.
   */
  private class LoadProfilesWorker extends SwingWorker<List<UploadProfile>, Object>
  {
    
    /**
     * The id of the service that standard profiles are created with.
     */
    private static final String FILE_COPY_UPLOAD_SERVICE_ID = "20b3e922-fab0-4abf-9024-9e5ff2bcbaee";

    public LoadProfilesWorker()
    {
    }

    @Override
    protected List<UploadProfile> doInBackground() throws Exception
    {
      showProgress(langBundle.getString("Load"), langBundle.getString("UploadProfilesPanel.Loading_profiles..."));
      try
      {
        List<UploadProfile> result = new ArrayList<>();
        boolean fileCopyProfilesAvailable = false;
        for (UploadService uploadService : uploadServices)
        {
          // Notes whether any loaded profile belongs to the service with the standard id.
          for (UploadProfile uploadProfile : uploadService.loadProfiles())
          {
            result.add(uploadProfile);
            if (FILE_COPY_UPLOAD_SERVICE_ID.equals(uploadService.getId()))
              fileCopyProfilesAvailable = true;
          }
        }
        // For example, services A with two profiles and the standard service with none give a
        // non-empty result but the flag stays false, so one standard profile is created, saved and
        // added. Without a service of that id, nothing is added and the list can stay empty.
        if (result.isEmpty() || !fileCopyProfilesAvailable)
        {
          // create standard profiles
          for (UploadService uploadService : uploadServices)
          {
            if (FILE_COPY_UPLOAD_SERVICE_ID.equals(uploadService.getId()))
            {
              UploadProfile defaultProfile = uploadService.createProfile(langBundle.getString("Standard_upload_profile"), langBundle.getString("Standard_upload_profile_description"));
              defaultProfile.save();
              result.add(defaultProfile);
            }
          }
        }
        // Sorts case-insensitively by title, the same order ProfileListModel.insertIndex keeps for
        // later insertions.
        Collections.sort(result, new Comparator<UploadProfile>()
        {
          @Override
          public int compare(UploadProfile o1, UploadProfile o2)
          {
            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
          }
        });
        return result;
      }
      finally
      {
        hideProgress();
      }
    }

    @Override
    protected void done()
    {
      try
      {
        // Selecting index 0 fires the selection listener, so the first profile becomes selected
        // and Next is enabled if it has a compatible service.
        lstProfiles.setModel(listModel = new ProfileListModel(get()));
        if (listModel.getSize() > 0)
          lstProfiles.setSelectedIndex(0);
        loaded = true;
      }
      catch (InterruptedException | ExecutionException ex)
      {
        throw new RuntimeException(ex);
      }
    }

  }

  /**
   * List model backed by the loaded profile list, kept in case-insensitive title order and changed
   * only through these methods so every change fires the matching event.
   */
  private class ProfileListModel extends AbstractListModel
  {

    private List<UploadProfile> profiles = new ArrayList<>();

    public ProfileListModel(List<UploadProfile> profiles)
    {
      // Keeps the list passed in, so the worker's result list is changed in place by later
      // additions and removals.
      this.profiles = profiles;
    }

    @Override
    public Object getElementAt(int index)
    {
      return profiles.get(index);
    }

    @Override
    public int getSize()
    {
      return profiles.size();
    }

    public int addProfile(UploadProfile profile)
    {
      int index = insertIndex(profile);
      profiles.add(index, profile);
      fireIntervalAdded(this, index, index);
      return index;
    }

    /**
     * Finds the row with equals and fires a contents change so the list repaints the edited
     * profile.
     */
    public void update(UploadProfile profile)
    {
      int indexOf = profiles.indexOf(profile);
      fireContentsChanged(this, indexOf, indexOf);
    }

    public void removeProfile(UploadProfile profile)
    {
      int index = profiles.indexOf(profile);
      if (index != -1)
      {
        profiles.remove(index);
        fireIntervalRemoved(this, index, index);
      }
    }

    /**
     * Returns the first position whose title sorts after the new one, so equal titles go after
     * existing ones. For "alpha", "Beta", "gamma" and a new "beta", the comparisons give greater,
     * equal, less, so the result is index 2.
     */
    private int insertIndex(UploadProfile profile)
    {
      for (int i = 0; i < profiles.size(); i++)
      {
        UploadProfile current = profiles.get(i);
        if (profile.getTitle().compareToIgnoreCase(current.getTitle()) < 0)
        {
          return i;
        }
      }
      return profiles.size();
    }
  }

  /**
   * Renders each profile as its service icon on the left, with the title and a multi-line
   * description stacked beside it. One panel is reused for every cell.
   */
  private class ProfileListCellRenderer extends UIListCellRenderer
  {
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel titleLabel;
    private final JLabel descriptionLabel;
    private final JLabel iconLabel;

    public ProfileListCellRenderer()
    {
      panel.setOpaque(true);
      panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      JPanel innerPanel = new JPanel(new VerticalLayout(0));
      innerPanel.setOpaque(false);

      titleLabel = new JLabel("title");
      innerPanel.add(titleLabel);
      descriptionLabel = new JLabel("");
      innerPanel.add(descriptionLabel);

      panel.add(innerPanel, BorderLayout.CENTER);

      iconLabel = new JLabel("");
      iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
      panel.add(iconLabel, BorderLayout.WEST);

    }

    @Override
    public Dimension getPreferredSize()
    {
      // Height is the title plus the description plus 5 pixels of padding; width follows the title
      // only.
      Dimension dim = new Dimension(
              titleLabel.getPreferredSize().width,
              titleLabel.getPreferredSize().height + descriptionLabel.getPreferredSize().height + 5);
      return dim;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {

      // Values that are not profiles, such as placeholder entries, are returned as the renderer
      // itself without any profile data.
      if (!(value instanceof UploadProfile))
        return this;

      UploadProfile profile = (UploadProfile) value;

      titleLabel.setText(String.format("<html>%s</html>", profile.toString()));
      // A null description shows a localized fallback. Otherwise newlines become HTML line breaks
      // so multi-line descriptions wrap inside the label.
      String desc = (profile.getDescription() == null ? langBundle.getString("No_description_available")
              : "<html>" + profile.getDescription().replace("\n", "<br>") + "</html>");
      descriptionLabel.setText(desc);

      titleLabel.setForeground(Color.BLACK);
      descriptionLabel.setForeground(Color.BLACK);

      // The icon comes from the same compatibility lookup as the selection; a profile with no
      // matching service gets no icon.
      UploadService svc = getService(profile);
      if (svc == null)
      {
        iconLabel.setIcon(null);
      }
      else
      {
        iconLabel.setIcon(svc.getSmallIcon());
      }

      // Selection takes priority over hover, and hover over the plain background.
      if (isSelected)
      {
        panel.setBackground(UIManager.getColor("Table.selectionBackground"));
      }
      else if (isHover(list, index))
      {
        panel.setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
      }
      else
      {
        panel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
      }

      return panel;
    }

  }

  /**
   * Paints the wrapped icon, then a 16-pixel lock icon over its bottom-right corner. Its reported
   * size is the wrapped icon's size.
   */
  private static class LockedDecoratorIcon implements Icon
  {
    private final Icon delegate;
    private final boolean selected;

    public LockedDecoratorIcon(Icon delegate, boolean selected)
    {
      this.delegate = delegate;
      this.selected = selected;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      delegate.paintIcon(c, g, x, y);
      Icon icon = new HiDpiIcon(URLS.createURL("icon:t16/lock.png"));
      // Right and bottom aligns the lock. For example, with a 24-pixel delegate and a 16-pixel
      // lock, it is drawn at an offset of 8 on both axes.
      int ix = x + getIconWidth() - icon.getIconWidth();
      int iy = y + getIconHeight() - icon.getIconHeight();
      icon.paintIcon(c, g, ix, iy);
    }

    @Override
    public int getIconWidth()
    {
      return delegate.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
      return delegate.getIconHeight();
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    lstProfiles = new javax.swing.JList<>();
    // Created as UIToolBar so that buildToolBar can cast it and use addTop.
    toolBar = new UIToolBar(SwingConstants.VERTICAL);

    // Placeholder items from the form editor; the constructor replaces this model right after
    // initComponents.
    lstProfiles.setModel(new javax.swing.AbstractListModel() {
      String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    jScrollPane1.setViewportView(lstProfiles);

    toolBar.setFloatable(false);
    toolBar.setOrientation(javax.swing.SwingConstants.VERTICAL);
    toolBar.setRollover(true);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    setLayout(layout);
    // The list takes all spare width, while the toolbar stays at its preferred width of 36 to its
    // right.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JScrollPane jScrollPane1;
  /**
   * Raw JList whose items, once loaded, are UploadProfile objects, which selectionChanged casts
   * to.
   */
  private javax.swing.JList lstProfiles;
  private javax.swing.JToolBar toolBar;
  // End of variables declaration//GEN-END:variables
}
