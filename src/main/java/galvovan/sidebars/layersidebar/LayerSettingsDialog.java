/*
 * A modal dialog that creates a new layer type or edits an existing one: its title, its icon and
 * which symbol types belong to it. The constructor builds one checkbox per symbol type, pre-ticks
 * the types of the edited layer and disables types already used by other layers of the model.
 * Saving sets isSaving, locks the controls through prepareComponents and runs CreateWorker or
 * SaveWorker off the event thread. When asked, their done() chains SyncLayerRulesWorker, which
 * moves vertices into or out of the layer across the models of that model type. dispose is ignored
 * while isSaving is true. showDialog returns layerType, which stays null when a new layer is never
 * created.
 */
package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.UIIconCheckBox;

class LayerSettingsDialog extends UIDialog
{
  private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  /**
   * Rebuilt by each prepareComponents call, and filled only while isSaving is true, so it holds
   * the ticked types as they were when the save or sync began.
   */
  private Set<SymbolType> selectedTypes = null;
  private JPanel chooserPanel;
  private URL iconURL;
  private boolean isNew = false;
  private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
  private ModelingModel model;
  /**
   * Volatile because the background workers read it in doInBackground while CreateWorker.done
   * replaces it on the event thread; showDialog also returns it.
   */
  private volatile MTLayerType layerType;
  private MTStore store;
  /**
   * A 16x16 animated icon shown on whichever button started the current operation.
   */
  private UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
  /**
   * Set by any checkbox item event and never reset on un-toggling, so ticking a box and unticking
   * it again still counts as a change; only the sync button clears it.
   */
  private boolean rulesChanged = false;
  private boolean isSaving = false; // Indicate current saving state
  private EditState editState; // Keep track of edit changes
  private JButton btnCancel;
  private JButton btnIcon;
  private JButton btnOk;
  private JButton btnSyncLayerRules;
  private JLabel lblIcon;
  private JLabel lblObjectTypes;
  private JLabel lblTitle;
  private JScrollPane sp;
  private JTextField txtTitle;

  /**
   * toEditOrNull null means a new layer is created; otherwise that layer is edited in place.
   */
  private LayerSettingsDialog(Frame parent, MTLayerType toEditOrNull, ModelingModel model, MTStore store)
  {
    super(parent, true);
    // Must run first because every component field used below is created there.
    initComponents();
    this.store = store;
    btnCancel.setText(langBundle.getString("Cancel"));
    btnOk.setText(langBundle.getString("Ok"));
    setTitle(langBundle.getString("LayerSettingsDialog.title"));
    lblObjectTypes.setText(langBundle.getString("LayerSettingsDialog.objectTypesLabel"));
    // Appends a colon to the label texts set in initComponents.
    lblIcon.setText(lblIcon.getText() + ':');
    lblTitle.setText(lblTitle.getText() + ':');
    this.model = model;
    this.layerType = toEditOrNull;
    this.isNew = toEditOrNull == null;
    Collection<SymbolType> currentTypes;

    if (isNew)
    {
      iconURL = URLS.createURL("icon:t16/layers.png");
      txtTitle.setText(langBundle.getString("New_Layer"));
      currentTypes = new ArrayList<>();
      btnSyncLayerRules.setEnabled(false);  // On creation dialog sync layer object types is not available
    } else
    {
      iconURL = toEditOrNull.getIconURL();
      // Shows the title in the store's current language only, while CreateWorker writes one title
      // to every current language.
      txtTitle.setText(toEditOrNull.getTitle(ExtensionFramework.getStore().getCurrentLanguage()));
      currentTypes = toEditOrNull.getSymbolTypes();
    }
    btnIcon.setIcon(new HiDpiIcon(iconURL));
    // We can't let the user select object types that are already part of another layer.
    Collection<SymbolType> usedTypes = new ArrayList<>();
    // For a new layer toEditOrNull is null, so no layer equals it and the types of every existing
    // layer count as used.
    for (MTLayerType tmpLayerType : model.getLayerTypes())
    {
      // We do not want to prevent user to change object types which are part of the currently edited layer.
      if (!tmpLayerType.equals(toEditOrNull))
        for (SymbolType objectType : tmpLayerType.getSymbolTypes())
          usedTypes.add(objectType);
    }
    chooserPanel = new JPanel(new VerticalLayout());
    boolean selected;
    boolean enabled;
    // Types are matched by getID, not by object equality. A type ticked here and also used by
    // another layer ends up ticked but disabled, and it still goes into selectedTypes because
    // prepareComponents reads isSelected regardless of enabled state.
    for (SymbolType symbolType : helper.getSymbolTypes())
    {
      selected = false;
      enabled = true;
      for (SymbolType current : currentTypes)
      {
        if (current.getID().equals(symbolType.getID()))
        {
          selected = true;
          break;
        }
      }
      for (SymbolType used : usedTypes)
      {
        if (used.getID().equals(symbolType.getID()))
          enabled = false;
      }
      Chooser chooser = new Chooser(symbolType, selected, enabled);
      // Added after the Chooser is built, so the initial setSelected in its constructor does not
      // mark the rules as changed.
      chooser.addItemListener(e -> rulesChanged = true);
      chooserPanel.add(chooser);
    }
    sp.setViewportView(chooserPanel);
    sp.getVerticalScrollBar().setUnitIncrement(20);
    // Selects the whole title so the first keystroke replaces it.
    txtTitle.setSelectionStart(0);
    txtTitle.setSelectionEnd(txtTitle.getText().length());
    getRootPane().setDefaultButton(btnOk);
    // Created only after the title and icon are set, so the baseline is the values the dialog
    // opened with.
    editState = new EditState();
    // Overrides the DISPOSE_ON_CLOSE set in initComponents, so the window close button goes
    // through the unsaved-changes check in tryClose.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        tryClose();
      }
    });
  }

  /**
   * Switches the controls between editing and busy states and must be called after isSaving is
   * set. In the busy state it first takes a snapshot of the ticked types into selectedTypes and
   * starts the ticker on tickerButton. In the editing state it clears that button's icons and
   * leaves selectedTypes empty.
   */
  private void prepareComponents(JButton tickerButton)
  {
    selectedTypes = new HashSet<>();
    if (isSaving)
    {
      for (Component c : chooserPanel.getComponents())
      {
        Chooser chooser = (Chooser)c;
        if (chooser.isSelected())
          selectedTypes.add(chooser.symbolType);
      }
      tickerButton.setIcon(ticker);
      tickerButton.setDisabledIcon(ticker);
      ticker.start(new Component[]
      {
        tickerButton
      });
    } else
    {
      tickerButton.setIcon(null);
      tickerButton.setDisabledIcon(null);
    }
    btnCancel.setEnabled(!isSaving);
    btnOk.setEnabled(!isSaving);
    // The sync button stays disabled for a new layer even after a failed save.
    btnSyncLayerRules.setEnabled(!isSaving && !isNew);
    txtTitle.setEnabled(!isSaving);
    btnIcon.setEnabled(!isSaving);
    chooserPanel.setEnabled(!isSaving);
    for (Component c : chooserPanel.getComponents())
    {
      // Choosers that were disabled at construction stay disabled after saving, because selectable
      // keeps their original state.
      c.setEnabled(!isSaving && ((Chooser)c).selectable);
    }
  }

  /**
   * Failure path of the workers: stops the ticker and returns the dialog to editing so the user
   * can retry or close.
   */
  private void endSaving(JButton tickerButton)
  {
    ticker.stop();
    isSaving = false;
    prepareComponents(tickerButton);
  }

  /**
   * The result is read after setVisible returns, so it reflects the created or edited layer, or
   * null for a new layer that was never saved.
   */
  static MTLayerType showDialog(Frame parent, MTLayerType layerType, ModelingModel modelingModel, MTStore store)
  {
    LayerSettingsDialog dialog = new LayerSettingsDialog(parent, layerType, modelingModel, store);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    return dialog.layerType;
  }

  /**
   * A checkbox bound to one symbol type; selectable records whether it started enabled, so
   * prepareComponents can restore that after a save.
   */
  private class Chooser extends UIIconCheckBox
  {
    private SymbolType symbolType;
    private final boolean selectable;

    public Chooser(SymbolType type, boolean selected, boolean enabled)
    {
      this.symbolType = type;
      this.setText(type.getName());
      this.setStaticIcon(new _DrawableIcon(type, 32));
      this.setSelected(selected);
      this.setEnabled(enabled);
      this.selectable = enabled;
    }
  }

  /**
   * While a worker runs, any dispose request is dropped; the workers clear isSaving before they
   * call dispose, so their own close goes through.
   */
  @Override
  public void dispose()
  {
    if (isSaving)
      return;
    super.dispose();
  }

  /**
   * Builds the GroupLayout; the placeholder button texts are replaced by translated ones in the
   * constructor.
   */
  private void initComponents()
  {
    lblTitle = new JLabel();
    txtTitle = new JTextField();
    btnCancel = new JButton();
    btnOk = new JButton();
    sp = new JScrollPane();
    lblObjectTypes = new JLabel();
    lblIcon = new JLabel();
    btnIcon = new JButton();
    btnSyncLayerRules = new JButton();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    lblTitle.setText(langBundle.getString("Title"));

    // Limits the title to 255 characters through JTextFieldLimit.
    txtTitle.setDocument(new JTextFieldLimit(255));

    btnCancel.setText("jButton1");
    btnCancel.addActionListener(new CancelActionListener());

    btnOk.setText("jButton2");
    btnOk.addActionListener(new OkActionListener());

    lblObjectTypes.setText(langBundle.getString("Object_Types"));

    lblIcon.setText(langBundle.getString("Icon"));

    btnIcon.addActionListener(new IconActionListener());

    btnSyncLayerRules.setText(langBundle.getString("LayerSettingsDialog.sync.title"));
    btnSyncLayerRules.addActionListener(new SyncLayerRulesActionListener());

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
      .addComponent(btnSyncLayerRules)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(btnOk)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      .addComponent(btnCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addComponent(sp, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(lblTitle)
      .addComponent(lblIcon))
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(txtTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
      .addComponent(btnIcon)))
      .addGroup(layout.createSequentialGroup()
      .addComponent(lblObjectTypes)
      .addGap(0, 0, Short.MAX_VALUE)))
      .addContainerGap())
    );

    // Gives Ok and Cancel the same width; the vertical link below gives them the same height.
    layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[]
    {
      btnCancel, btnOk
    });

    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      .addComponent(lblTitle)
      .addComponent(txtTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
      .addComponent(lblIcon)
      .addComponent(btnIcon))
      .addGap(12, 12, 12)
      .addComponent(lblObjectTypes)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(sp, javax.swing.GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      .addComponent(btnCancel)
      .addComponent(btnOk)
      .addComponent(btnSyncLayerRules))
      .addContainerGap())
    );

    layout.linkSize(SwingConstants.VERTICAL, new java.awt.Component[]
    {
      btnCancel, btnOk
    });

    pack();
  }

  /**
   * Closes at once when neither the title, the icon nor the ticked types changed; otherwise it
   * asks whether to save.
   */
  private void tryClose()
  {
    if (!editState.hasChanged() && !rulesChanged)
      dispose();
    else
    {
      Window w = SwingUtilities.getWindowAncestor(this);
      // Any result other than 0 or 1, such as dismissing the prompt, keeps the dialog open.
      int result = CloseWindowDialog.showDialog(w);
      // 0 = save, 1 = close without saving
      if (result == 0)
        save();
      else if (result == 1)
        dispose();
    }
  }

  /**
   * prepareComponents runs before the confirm prompt so selectedTypes is captured and the controls
   * are locked while the user answers. Answering No still saves; it only skips the vertex sync.
   */
  private void save()
  {
    isSaving = true;
    prepareComponents(btnOk);
    boolean syncLayerRules = false;
    // The sync question is asked only when a checkbox was toggled.
    if (rulesChanged)
    {
      String title = langBundle.getString("LayerSettingsDialog.sync.title");
      String message = String.format(langBundle.getString("LayerSettingsDialog.sync.message"), model.getModelType().getName());
      syncLayerRules = JOptionPane.showConfirmDialog(LayerSettingsDialog.this, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
    if (isNew)
    {
      // Places the new layer one above the highest existing z-order. With layers at 0 and 2 it
      // gets 3; with no layers it gets 0.
      int zOrder = 0;
      for (MTLayerType type : model.getLayerTypes())
        zOrder = Math.max(zOrder, type.getZOrder() + 1);
      CreateWorker worker = new CreateWorker();
      worker.init(model.getModelType(), txtTitle.getText(), iconURL, zOrder, selectedTypes, syncLayerRules);
      worker.execute();
    } else
    {
      // The edit is applied to the live layerType on the event thread before SaveWorker persists
      // it; true for dispose closes the dialog after success.
      layerType.setIconURL(iconURL);
      layerType.setSymbolTypes(selectedTypes);
      layerType.setTitle(txtTitle.getText());
      SaveWorker worker = new SaveWorker(syncLayerRules, true);
      worker.execute();
    }
  }

  private class CancelActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      tryClose();
    }
  }

  private class OkActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      save();
    }
  }

  private class IconActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Opens the image chooser on the current repository with size 16 and the SYMBOLS tag;
      // onConfirm changes the icon only when a URL was actually picked.
      UIImageChooser popup = new UIImageChooser(
              store.getCurrentRepository(),
              16,
              null,
              UIImageChooser.ImageTag.SYMBOLS
      )
      {
        @Override
        protected void onConfirm()
        {
          getImageURL().ifPresent(url ->
          {
            iconURL = url;
            btnIcon.setIcon(new HiDpiIcon(iconURL));
          });
        }

        @Override
        protected void onCancel()
        {}

        @Override
        protected void onHide()
        {}
      };

      // Anchors the popup at the horizontal centre of the icon button, just below it. A button at
      // screen (100, 300) that is 40 wide and 24 high gives (120, 324).
      int w = btnIcon.getWidth() / 2;
      int h = btnIcon.getHeight();
      popup.show(null, btnIcon.getLocationOnScreen().x + w, btnIcon.getLocationOnScreen().y + h);
    }
  }

  /**
   * Saves the layer and runs the vertex sync right away without closing the dialog; it is disabled
   * for new layers.
   */
  private class SyncLayerRulesActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      String title = langBundle.getString("LayerSettingsDialog.sync.title");
      String message = String.format(langBundle.getString("LayerSettingsDialog.sync.confirm"), layerType.getModelType().getName());
      if (JOptionPane.showConfirmDialog(LayerSettingsDialog.this, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      {
        isSaving = true;
        prepareComponents(btnSyncLayerRules);
        // Pushes the ticked types that prepareComponents just captured to layerType only when they
        // were changed, so an untouched layer is saved as it is.
        if (rulesChanged)
          layerType.setSymbolTypes(selectedTypes);
        // Saves, then syncs, and because dispose is false the dialog returns to editing
        // afterwards.
        SaveWorker worker = new SaveWorker(true, false);
        worker.execute();
        // Cleared as soon as the worker starts, not when it ends, so a later close no longer asks
        // about these rules.
        rulesChanged = false;
      }
    }
  }

  private class CreateWorker extends SwingWorker<MTLayerType, Void>
  {
    /**
     * Volatile fields let the worker thread read the values that init wrote on the event thread.
     */
    private volatile ModelType modelType;
    private volatile String title;
    private volatile URL iconURL;
    private volatile int zOrder;
    private volatile Set<SymbolType> types;
    private volatile boolean syncLayerRules = false;

    /**
     * Must be called before execute. The types are copied into the worker's own set, so the
     * dialog's selectedTypes can be replaced without affecting the save.
     */
    public void init(ModelType modelType, String title, URL iconURL, int zOrder, Set<SymbolType> types, boolean syncLayerRules)
    {
      this.modelType = modelType;
      this.title = title;
      this.iconURL = iconURL;
      this.zOrder = zOrder;
      this.types = new HashSet<>();
      this.types.addAll(types);
      this.syncLayerRules = syncLayerRules;
    }

    @Override
    protected MTLayerType doInBackground() throws Exception
    {
      // Each new layer gets a random UUID string as its identifier and the same title in every
      // current language of the store.
      MTLayerType newType = store.getCurrentRepository().createLayerType(UUID.randomUUID().toString());
      for (MTLanguage lang : store.getCurrentLanguages())
        newType.setTitle(lang, title);
      newType.setModelType(modelType);
      newType.setIconURL(iconURL);
      newType.setZOrder(zOrder);
      newType.setSymbolTypes(types);
      newType.save();
      return newType;
    }

    /**
     * Runs on the event thread. It stores the new type in layerType so showDialog returns it and
     * the sync worker can read it. onDone clears isSaving before dispose so the dispose override
     * lets the close through. On failure the dialog stays open with its controls enabled again.
     */
    @Override
    protected void done()
    {
      try
      {
        MTLayerType newType = get();
        layerType = newType;
        Runnable onDone = () ->
        {
          ticker.stop();
          isSaving = false;
          dispose();
        };
        if (syncLayerRules)
          new SyncLayerRulesWorker(onDone).execute();
        else
          onDone.run();
      } catch (InterruptedException ex)
      {
        Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
        endSaving(btnOk);
      } catch (ExecutionException ex)
      {
        ExceptionHandler.show(ex);
        endSaving(btnOk);
      }
    }
  }

  private class SaveWorker extends SwingWorker<MTLayerType, Void>
  {
    private final boolean syncLayerRules;
    /**
     * true for the Ok path, which closes the dialog after success; false for the sync button,
     * which keeps it open.
     */
    private final boolean dispose;

    public SaveWorker(boolean syncLayerRules, boolean dispose)
    {
      this.syncLayerRules = syncLayerRules;
      this.dispose = dispose;
    }

    @Override
    protected MTLayerType doInBackground() throws Exception
    {
      layerType.save();
      return layerType;
    }

    @Override
    protected void done()
    {
      try
      {
        get();
        Runnable onDone = () ->
        {
          ticker.stop();
          isSaving = false;
          if (dispose)
            dispose();
          else
            prepareComponents(btnSyncLayerRules);
        };
        if (syncLayerRules)
          new SyncLayerRulesWorker(onDone).execute();
        else
          onDone.run();
      } catch (InterruptedException ex)
      {
        Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
        // Restores the same button that received the ticker when this save started.
        endSaving(dispose ? btnOk : btnSyncLayerRules);
      } catch (ExecutionException ex)
      {
        ExceptionHandler.show(ex);
        endSaving(dispose ? btnOk : btnSyncLayerRules);
      }
    }
  }

  /**
   * Aligns the vertices of every relevant model with the layer's current symbol types and reports
   * how many moved. done always runs onDone, even when the sync fails, so the dialog is always
   * either closed or unlocked.
   */
  private class SyncLayerRulesWorker extends SwingWorker<LayerSyncResult, Void>
  {
    private final Runnable onDone;

    public SyncLayerRulesWorker(Runnable onDone)
    {
      this.onDone = onDone;
    }

    @Override
    protected LayerSyncResult doInBackground() throws Exception
    {
      // Both values are read once up front; set membership below uses SymbolType equality, not
      // getID as the constructor does.
      ModelType modelType = layerType.getModelType();
      Set<SymbolType> symbolTypes = layerType.getSymbolTypes();
      LayerSyncResult syncResult = new LayerSyncResult();
      // Takes every model of the layer's model type in the current workspace that is either
      // editable or revision-locked; other models are left out.
      Set<MTCompleteModel> models = store.getCurrentWorkspace().createQuery().models().selectAll()
          .withTypes(modelType).execute().getCompleteIterator(MTCompleteModel.class).stream()
          .filter(model -> model.getEditState().isEditable() || model.isRevisionLocked())
          .collect(Collectors.toSet());
      Set<MTCompleteModel> lockedModels = models.stream().filter(MTDataObject::isRevisionLocked).collect(Collectors.toSet());
      // Locked models need a user decision first, which may drop them, replace them with new
      // versions or cancel the whole sync.
      if (!lockedModels.isEmpty())
        models = resolveLockedModels(models, lockedModels);
      // Two passes per model: first, vertices whose symbol type belongs to the layer but sit on
      // another layer are moved in; then, vertices on this layer whose type no longer belongs are
      // moved out with a null layer type. Each moved vertex is saved and counted on its own, and
      // an access or remote-change error skips only that vertex.
      models.forEach(model ->
      {
        // Move objects with layer type linked object type to layer type.
        model.getVertices().stream()
            .filter(vertex -> symbolTypes.contains(vertex.getSymbol().getType()) && !vertex.getLayer().getLayerType().equals(layerType))
            .forEach(vertex ->
            {
              try
              {
                model.moveVertexToLayerType(vertex, layerType);
                vertex.save();
                syncResult.addToLayerCount();
                Logger.getLogger(LayerSettingsDialog.class.getName())
                    .log(Level.INFO, String.format("Object '%s' moved to layer '%s' in model '%s'.",
                        vertex.getTitle(), layerType.getTitle(), model.getTitle()));
              } catch (MTAccessException ex)
              {
                Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
              } catch (MTRemoteChangeException ex)
              {
                ExceptionHandler.show(ex);
              }
            });

        // Move objects with not layer type linked object type from layer type.
        model.getVertices().stream()
            .filter(vertex -> !symbolTypes.contains(vertex.getSymbol().getType()) && vertex.getLayer().getLayerType().equals(layerType))
            .forEach(vertex ->
            {
              try
              {
                model.moveVertexToLayerType(vertex, null);
                vertex.save();
                syncResult.addFromLayerCount();
                Logger.getLogger(LayerSettingsDialog.class.getName())
                    .log(Level.INFO, String.format("Object '%s' moved from layer '%s' in model '%s'.",
                        vertex.getTitle(), layerType.getTitle(), model.getTitle()));
              } catch (MTAccessException ex)
              {
                Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
              } catch (MTRemoteChangeException ex)
              {
                ExceptionHandler.show(ex);
              }
            });
      });
      return syncResult;
    }

    /**
     * Shows the counts of vertices moved into and out of the layer; the finally block runs onDone
     * on success and on failure.
     */
    @Override
    protected void done()
    {
      try
      {
        LayerSyncResult syncResult = get();
        JOptionPane.showMessageDialog(LayerSettingsDialog.this,
            String.format(langBundle.getString("LayerSettingsDialog.sync.resultMessage"),
            syncResult.getToLayerCount(), syncResult.getFromLayerCount()),
            langBundle.getString("LayerSettingsDialog.sync.title"),
            JOptionPane.INFORMATION_MESSAGE);
      } catch (InterruptedException ex)
      {
        Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
      } catch (ExecutionException ex)
      {
        ExceptionHandler.show(ex);
      } finally
      {
        onDone.run();
      }
    }

    /**
     * Called from the background thread. It creates one revision operation per locked model and
     * builds the transition popup from them. Editing approved revisions is offered only when the
     * repository allows it and the user has the EDIT_APPROVED privilege.
     */
    private Set<MTCompleteModel> resolveLockedModels(Set<MTCompleteModel> models, final Set<MTCompleteModel> lockedModels)
        throws InterruptedException, InvocationTargetException
    {
      Map<MTRevisionOperation, MTModel> revisionOperationMap = new HashMap<>();
      lockedModels.forEach(model -> revisionOperationMap.put(model.createRevision(), model));

      boolean canEditApproved = ExtensionFramework.getService(RepositoryConfiguration.class).isEditLockedRevisionsEnabled()
              && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);

      Shell shell = ExtensionFramework.getService(Shell.class);
      UIRevisionTransitionPopup.Models lockedItems = new UIRevisionTransitionPopup.Models(revisionOperationMap, shell, store, false);

      AtomicReference<UIRevisionTransitionPopup.Option> pickedOption = new AtomicReference<>();
      // The popup has to be shown on the event thread; invokeAndWait blocks this worker until the
      // user's option has been read.
      SwingUtilities.invokeAndWait(() ->
      {
        UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(shell.getShellFrame(), lockedItems, canEditApproved, true, false);
        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
        ui.show(mouseLocation.x, mouseLocation.y);
        pickedOption.set(ui.getUserOption());
      });

      // SKIP_APPROVED leaves out the locked models; CREATE_NEW_VERSIONS puts the new versions,
      // expanded and loaded, in their place; CANCEL returns an empty set, so nothing is moved and
      // both counts stay 0. Any other option leaves the set as it was.
      switch (pickedOption.get())
      {
        case SKIP_APPROVED ->
        {
          models.removeAll(lockedModels);
        }
        case CREATE_NEW_VERSIONS ->
        {
          models.removeAll(lockedModels);
          models.addAll(lockedItems.getNewModels().stream()
                  .map(model -> model.expand().load())
                  .collect(Collectors.toSet()));
        }
        case CANCEL -> models = Collections.emptySet();
      }
      return models;
    }
  }

  /**
   * Counters are incremented only on the worker thread and read in done after get() returns.
   */
  private class LayerSyncResult
  {
    private int toLayerCount;
    private int fromLayerCount;

    public int getToLayerCount()
    {
      return toLayerCount;
    }

    public void addToLayerCount()
    {
      toLayerCount++;
    }

    public int getFromLayerCount()
    {
      return fromLayerCount;
    }

    public void addFromLayerCount()
    {
      fromLayerCount++;
    }
  }

  /**
   * Rejects an insertion as a whole when it would exceed the limit, rather than truncating it.
   * With limit 255 and 250 characters present, pasting 5 characters succeeds and pasting 10
   * inserts nothing; a null string is ignored.
   */
  private static class JTextFieldLimit extends PlainDocument
  {
    private final int limit;

    JTextFieldLimit(int limit)
    {
      this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
      if (str == null)
      {
        return;
      }
      if ((getLength() + str.length()) <= limit)
      {
        super.insertString(offset, str, attr);
      }
    }
  }

  /**
   * Captures the opening title and icon. The ticked types are tracked separately by rulesChanged.
   */
  private class EditState
  {
    private final String originalTitle;
    private final Icon originalIcon;

    EditState()
    {
      this.originalTitle = txtTitle.getText();
      this.originalIcon = btnIcon.getIcon();
    }

    /**
     * The title is compared by text, so typing and then restoring the original counts as
     * unchanged; the icon is compared with equals against the icon the button had at construction.
     */
    public boolean hasChanged()
    {
      return !originalTitle.equals(txtTitle.getText())
              || !originalIcon.equals(btnIcon.getIcon());
    }
  }
}
