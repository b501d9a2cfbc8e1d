package se.pelrabex.mt.shell.modeling.impl;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.features.Features;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.BreakdownDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.SnapDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.TranslationDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.VertexOverlayDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;

/**
 * Main class for the modeling controller. This class handles every
 * interaction occurring from the view. These interactions are translated into
 * commands in the model.
 *
 */
public class DefaultModelingController extends UIKeyListener
        implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{

  protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  private final ShellImpl shell;
  private final DefaultModelingModel model;
  private final DefaultSelectionModel selectionModel;
  private final DefaultModelingView view;
  private SymbolVariant vertexPrototype;
  private Rectangle vertexPrototypeBounds;
  private boolean lockPrototypeBounds;
  private DrawableIconFactory drawableIconFactory;
  private final MTRepository repository;
  private EdgeRouter currentEdgeRouter;
  private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<>();
  private final List<ViewDecorator> decorators = new ArrayList<>();
  private QuickDrawDecorator quickDrawDecorator;
  private final Features features = ExtensionFramework.getService(Features.class);
  private final boolean canEditApproved;

  public void resolveRevisionLock(MTDataObject dataObject, Point p, Runnable onResolve)
  {

    // Result of the background lookup of the locked revision items
    record RevisionWorkerResult(UIRevisionTransitionPopup.LockedItems lockedItems, boolean canEditApproved) {
    }

    new SwingWorker<RevisionWorkerResult, Void>() {

      @Override
      protected RevisionWorkerResult doInBackground() throws Exception
      {
        if (dataObject instanceof MTCompleteModel) {
          MTCompleteModel completeModel = (MTCompleteModel) dataObject;
          return new RevisionWorkerResult(new UIRevisionTransitionPopup.Models(
                  Map.of(completeModel.createRevision(), completeModel),
                  getShell(), ExtensionFramework.getStore(), false), canEditApproved);
        } else if (dataObject instanceof MTCompleteSymbol) {
          MTCompleteSymbol symbol = (MTCompleteSymbol) dataObject;
          return new RevisionWorkerResult(new UIRevisionTransitionPopup.Symbols(Map.of(
                  symbol.createRevision(),
                  symbol),
                  Set.of(symbol),
                  getShell(), ExtensionFramework.getStore(), false), canEditApproved);
        }

        throw new RuntimeException("dataObject is neither Symbol or Model");
      }

      @Override
      protected void done()
      {
        try {
          final var result = get();
          final UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup((Window) view.getTopLevelAncestor(),
                  result.lockedItems(), result.canEditApproved(), false, false);
          ui.show(view.getViewComponent(), p.x, p.y);
          final UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();
          if (pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
            SwingUtilities.invokeLater(onResolve);
          }
        } catch (InterruptedException | ExecutionException ex) {
          throw new RuntimeException(ex.getCause());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }

    }.execute();

  }

  public void remove()
  {

    if (!canRemove()) {
      return;
    }

    final var selection = selectionNonFrozen();
    final UndoableEdit edit = model.remove(selection.getVertices(), selection.getEdges());
    addEdit(edit);
    selectionModel.clearSelection();
  }

  public void moveForward()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_OUTWARD);
      addEdit(edit);
    }
  }

  public void moveToFront()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.OUTERMOST);
      addEdit(edit);
    }
  }

  public void moveBackward()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_INWARD);
      addEdit(edit);
    }
  }

  public void moveToBack()
  {
    final Selection selection = selectionNonFrozen();
    final MTCompleteVertex v = selection.getLeadSelection();
    if (v != null) {
      final UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.INNERMOST);
      addEdit(edit);
    }
  }

  public void moveToLayer(MTLayerType layerType)
  {

    if (!isEditableOrRevisionLocked()) {
      return;
    }

    final var nonFrozenSelection = selectionNonFrozen();
    if (nonFrozenSelection.isEmpty()) {
      return;
    }

    final Runnable moveLayerRunnable = () -> {
      final UndoableEdit edit = model.moveToLayer(nonFrozenSelection.getVertices(), layerType);
      addEdit(edit);
      this.objectsMovedToLayerMessage(nonFrozenSelection.getVertices(), selection().getVertices().stream().filter(MTVertexHeader::isFrozen)
              .collect(Collectors.toSet()), layerType);
    };

    if (this.isModelRevisionLocked()) {
      this.resolveRevisionLock(model.getModelData(), getLeadPointOrMousePosition(nonFrozenSelection), moveLayerRunnable);
    } else {
      moveLayerRunnable.run();
    }

  }

  public void setEdgeHideArrows(List<MTCompleteEdge> edges, boolean hide, Point location)
  {

    if (!isEditableOrRevisionLocked()) {
      return;
    }

    final Runnable runnable = () -> {
      UndoableEdit edit = model.setHideArrow(edges, hide);
      addEdit(edit);
    };
    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      resolveRevisionLock(completeModel, location, runnable);
    } else {
      runnable.run();
    }
  }

  public void reverseEdgeDirection(Point location)
  {
    if (!isEditableOrRevisionLocked()) {
      return;
    }

    final Runnable runnable = () -> {
      final UndoableEdit edit = model.reverseDirection(selectionNonFrozen());
      addEdit(edit);
    };
    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      resolveRevisionLock(completeModel, location, runnable);
    } else {
      runnable.run();
    }
  }

  public void editEdges(Collection<MTCompleteEdge> edges, Point location, boolean focusTitle)
  {

    if (!isEditableOrRevisionLocked() || !selectionHasValidRouters()) {
      return;
    }

    if (edges.isEmpty()) {
      return;
    }

    final MTCompleteModel completeModel = model.getModelData();
    if (completeModel.isRevisionLocked()) {
      resolveRevisionLock(completeModel, location,
              () -> doEdgeEdit(edges, (location == null ? edges.iterator().next().getPath().getFirstControlPoint() : location), focusTitle));
    } else {
      doEdgeEdit(edges, location, focusTitle);
    }
  }

  private void doEdgeEdit(Collection<MTCompleteEdge> edges, Point location, boolean focusTitle)
  {
    EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(), edges, focusTitle,
            drawableIconFactory) {
      @Override
      protected void onConfirm()
      {
        save();
      }

      protected void onCancel()
      {
      }

      protected void onHide()
      {
        save();
      }

      private void save()
      {
        final List<UndoableEdit> edits = new ArrayList();
        final MTCompleteEdge singleEdge = edges.iterator().next();
        final List<MTCompleteEdge> edgeList = Arrays.asList(singleEdge);
        final EdgeType type = getSelectedType();
        if (type != null
                && (edges.size() > 1 || type != singleEdge.getType())) {
          edits.add(model.setEdgeType(edges, type));
        }
        if (edges.size() == 1) {
          final String labelText = getLabelText();
          if (labelText != null) {
            final boolean emptyTitle = singleEdge.getTitle().isEmpty();
            final boolean newText = !labelText.equals(singleEdge.getTitle());
            if (newText) {
              edits.add(model.setEdgeTitle(singleEdge, labelText));
              if (model.getLanguage().isDefaultLanguage()) {
                for (final MTLanguage language : model.getLanguages()) {
                  if (!language.equals(model.getLanguage())) {
                    if (emptyTitle && singleEdge.getTitle(language).isEmpty()) {
                      edits.add(model.setEdgeTitle(singleEdge, language,
                              labelText));
                    }
                    edits.add(model.setEdgesTranslated(edgeList, language,
                            false));
                  }
                }
              } else if (!singleEdge.isTranslated()) {
                edits.add(model.setEdgesTranslated(edgeList, model.
                        getLanguage(), true));
              }

            }
          }
          if (getSelectedFont() != null) {
            edits.add(model.setEdgeLabelFont(edges, getSelectedFont()));
          }
          if (getSelectedColor() != null) {
            edits.add(model.setEdgeLabelColor(edges, getSelectedColor()));
          }
        }
        if (!edits.isEmpty()) {
          addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
          view.repaint();
        }
      }
    };
    view.showPopup(editor,
            location == null ? edges.iterator().next().getPath().getFirstControlPoint() : location);
  }

  public void addOutput(MTCompleteVertex source, Rectangle b,
          SymbolVariant variant, boolean preferLabelOnTop,
          EdgeType edgeType, boolean reverseEdge, double fromAngle, double toAngle)
  {

    if (isSymbolRestriction()) {
      return;
    }

    final boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();

    if (Grid.instance().isOn()) {
      b = Grid.instance().lockCenterToGrid(b);
    }

    final Rectangle bounds = b;
    view.setSymbolPrototype(variant, bounds);

    new ShowBubbleAndCreateSymbolWorker(getModel().getModelData(), variant,
            b, checkForDuplicates, view) {

      @Override
      protected void done()
      {

        try {

          final MTSymbol symbol = get();
          if (symbol == null) {
            return;
          }
          final ModelingRules.Result r = model.canAddSymbol(symbol);
          if (!r.isOk()) {
            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.add.error.title"),
                    r.getFailMessage());
            return;
          }
          final UndoableEdit[] edits = model.addOutput(source, symbol,
                  isCreateNewSymbol(), getFont(), getFontColor(),
                  bounds, preferLabelOnTop, currentEdgeRouter, edgeType, reverseEdge, fromAngle, toAngle);
          addAsCompoundNow(edits);

          if (edits[0] instanceof AddSymbolEdit) {
            final MTCompleteVertex vertex = ((AddSymbolEdit) edits[0]).getVertex();
            selectionModel.startMutation();
            selectionModel.clearSelection();
            selectionModel.addToSelection(vertex);
            selectionModel.endMutation();
          }

          warnHiddenLayers(symbol.getType());

        } catch (InterruptedException | ExecutionException ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
          lockPrototypeBounds = false;
          view.setSymbolPrototype(null, null);
        }
      }

      @Override
      public void cancel()
      {
        DefaultModelingController.this.cancel();
      }

    }.show();
  }

  public Dimension getSizeForVariant(SymbolVariant variant)
  {
    Dimension size = model.getDefaultSize(variant);
    if (variant.isDefaultSizeEditable() && prototypeSizes.containsKey(variant)) {
      size = prototypeSizes.get(variant);
    }
    return size;
  }

  private Point getLeadPointOrMousePosition(Selection selection)
  {
    if (selection.getLeadSelection() != null) {
      final Rectangle vertexBounds = selection.getLeadSelection().getBounds();
      return new Point((int) vertexBounds.getCenterX(), (int) vertexBounds.getCenterY());
    }

    return MouseInfo.getPointerInfo().getLocation();
  }

  void setCurrentEdgeRouter(EdgeRouter router)
  {
    this.currentEdgeRouter = router;
  }

  private void createDecorators()
  {
    ActionDecorator actionDecorator = new ActionDecorator(this, view);
    VertexOverlayDecorator overlayDecorator = new VertexOverlayDecorator(this, view);
    overlayDecorator.addExtendingDecorator(actionDecorator);

    if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
      quickDrawDecorator = new QuickDrawDecorator(this, view);
      quickDrawDecorator.setActionDecorator(actionDecorator);
      actionDecorator.setQuickDrawDecorator(quickDrawDecorator);
      overlayDecorator.addExtendingDecorator(quickDrawDecorator);
    }
    decorators.clear();
    decorators.add(overlayDecorator);
    decorators.add(actionDecorator);
    decorators.add(new SnapDecorator(shell.getSnapManager()));
    if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
      decorators.add(quickDrawDecorator);
    }
    decorators.add(new TranslationDecorator(this));
    decorators.add(new BreakdownDecorator(this, view));
    decorators.add(new InfoDecorator(this));
    decorators.stream().map(decorator -> {
      decorator.setIconFactory(drawableIconFactory);
      return decorator;
    }).map(decorator -> {
      decorator.setLookAndFeels(model.getModelingLookAndFeels());
      return decorator;
    }).forEach(decorator -> decorator.setModelingRules(model.getModelingRules()));
    view.setViewDecorators(decorators);
  }

  private boolean isSymbolRestriction()
  {
    if (features.isDemoLicense() && repository.findSymbolCount()
            >= features.getSymbolLimits()) {
      JOptionPane.showMessageDialog(shell.getShellFrame(),
              String.format(langBundle.getString("Demo_license_symbol.message"), features.
                      getSymbolLimits()),
              langBundle.getString("Demo_license_restriction.title"),
              JOptionPane.OK_OPTION
      );
      cancel();
      return true;
    }

    return false;
  }

  private boolean isModelRestriction()
  {
    if (features.isDemoLicense() && repository.findModelCount()
            >= features.getModelLimits()) {
      JOptionPane.showMessageDialog(shell.getShellFrame(),
              String.format(langBundle.getString("Demo_license_model.message"), features.
                      getModelLimits()),
              langBundle.getString("Demo_license_restriction.title"),
              JOptionPane.OK_OPTION
      );
      return true;
    }
    return false;
  }

  private void setSymbolPrototypeInView(Point p)
  {
    if (!lockPrototypeBounds) {
      if (vertexPrototype != null) {
        final Dimension size = getSizeForVariant(vertexPrototype);
        vertexPrototypeBounds = p == null ? null : new Rectangle(
                (int) p.getX() - size.width / 2,
                (int) p.getY() - size.height / 2,
                size.width, size.height);
        view.setSymbolPrototype(vertexPrototype, vertexPrototypeBounds);
      }
    }
  }

  private void align(ModelingModel.AlignType type)
  {
    if (!isEditable()) {
      return;
    }
    if (model.canAlignVertices(selectionNonFrozen(), type)) {
      final UndoableEdit edit = model.alignVertices(selectionNonFrozen(), type);
      addEdit(edit);
    } else {
      view.showErrorMessage("Cannot align", "Resize not allowed for all symbols");
    }
  }

}
