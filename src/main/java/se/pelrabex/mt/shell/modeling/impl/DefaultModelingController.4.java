package se.pelrabex.mt.shell.modeling.impl;
import galvovan.language.Babel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardException;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.CopySpecialDialog;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.UIUtil;

public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener,
        MouseWheelListener, KeyListener {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ShellImpl shell;
    private final UndoManager undoManager;
    private final EventListenerList listeners = new EventListenerList();
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;
    private final ModelingClipboardHandler clipboardHandler;
    private SymbolVariant vertexPrototype;
    private DefaultEdgePrototype edgePrototype;
    private DrawableIconFactory drawableIconFactory;
    private EdgeRouter currentEdgeRouter;
    private final Features features = ExtensionFramework.getService(Features.class);
    private final boolean canEditApproved;

    private final ZoomSteps zoomState = new ZoomSteps();

    public void placeRelation(MTCompleteVertex vertex, MethodSupport.Direction direction) {
        if (edgePrototype != null) {
            return;
        }

        if (getModel().getVisibleVertices().contains(vertex)) {
            placeRelation();

            edgePrototype.setKeepPlacing(false);
            Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
            switch (direction) {
                case RIGHT:
                    p.x -= 1;
                    break;
                case TOP:
                    p.y -= 1;
                    break;
                case LEFT:
                    p.x += 1;
                    break;
                case BOTTOM:
                    p.y += 1;
                    break;
            }
            updateEdgePrototype(p, false);

            p = UIUtil.getMousePosition(view.getViewComponent());
            if (p != null) {
                p = view.getModelPoint(p);
                edgePrototype.setCurrentPoint(p, null);
                view.repaint();
            }
        }
    }

    public void placeRelation() {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }

        if (vertexPrototype != null) {
            vertexPrototype = null;
            view.setSymbolPrototype(null, null);
        }

        if (edgePrototype != null) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        } else {
            List<Point[]> otherSegments = new ArrayList<>();
            model.getVisibleEdges().stream().forEachOrdered((e) -> {
                Iterator<Point> it = e.getPath().getControlPoints().iterator();
                Point prev = it.next();

                while (it.hasNext()) {
                    Point current = it.next();
                    otherSegments.add(new Point[]{prev, current});

                    prev = current;
                }
            });

            edgePrototype = new DefaultEdgePrototype(model, currentEdgeRouter, otherSegments);
            view.setEdgePrototype(edgePrototype);
        }
    }

    public void reload() {
        model.reload();
    }

    public void addUndoableStateListener(UndoableStateListener l) {
        listeners.add(UndoableStateListener.class, l);
    }

    public void removeUndoableStateListener(UndoableStateListener l) {
        listeners.remove(UndoableStateListener.class, l);
    }

    public boolean canUndo() {
        return isEditable() && undoManager.canUndo();
    }

    public void undo() {
        if (canUndo()) {
            undoManager.undo();
            fireUndoableStateChanged();
        }
    }

    public boolean canRedo() {
        return isEditable() && undoManager.canRedo();
    }

    public void redo() {
        if (canRedo()) {
            undoManager.redo();
            fireUndoableStateChanged();
        }
    }

    public void zoomIn(boolean useMousePosition) {
        if (zoomState.hasNext()) {
            int newState = zoomState.next();
            view.setScale(newState, useMousePosition);
        }
    }

    public void zoomOut(boolean useMousePosition) {
        if (zoomState.hasPrevious()) {
            int newState = zoomState.previous();
            view.setScale(newState, useMousePosition);
        }
    }

    public void zoomTo(int zoom, boolean useMousePosition) {
        if (zoom >= 10 && zoom <= 1600) {
            zoomState.moveTo(zoom);
            view.setScale(zoom, useMousePosition);
        } else {
            throw new IllegalArgumentException("Cannot zoom to less than 10% or more than 1600%");
        }
    }

    public int getZoom() {
        return view.getScale();
    }

    public void toggleGrid() {
        if (features.isGridEnabled()) {
            if (shell.getGrid().isOn()) {
                shell.getGrid().disable();
            } else {
                if (shell.getSnapManager().isEnabled()) {
                    shell.getSnapManager().setEnabled(false);
                }
                shell.getGrid().enable();
            }
        }
    }

    public void toggleMargin() {
        shell.getMargin().setEnabled(!shell.getMargin().isEnabled());
    }

    public void toggleDecoratorFilter() {
    }

    public boolean isEditable() {
        return model.getEditState().isEditable();
    }

    public boolean isModelRevisionLocked() {
        return model.getEditState().isRevisionLocked();
    }

    public boolean isEditableOrRevisionLocked() {
        return this.isEditable() || isModelRevisionLocked();
    }

    public boolean hasWritePermission() {
        return model.getEditState().hasWritePermission();
    }

    public boolean isSwimlane(MTCompleteVertex vertex) {
        Drawable d = vertex.getDrawable();
        return d.getClass().getSimpleName().equals("SwimlaneDrawable");
    }

    public void freeze() {
        if (!isEditableOrRevisionLocked()) {
            return;
        }

        Selection selection = selection();

        Runnable freezeRunnable = () -> {
            boolean allFrozen = true;
            for (MTCompleteVertex vertex : selection.getVertices()) {
                if (!vertex.isFrozen()) {
                    allFrozen = false;
                    break;
                }
            }

            selectionModel.clearSelection();
            selection.getVertices().stream().forEach(selectionModel::addToSelection);

            boolean newValue = !allFrozen;
            addEdit(model.setFreeze(selectionModel.getCurrentSelection(), newValue));
        };

        if (isModelRevisionLocked()) {
            resolveRevisionLock(model.getModelData(), getLeadPointOrMousePosition(selection), freezeRunnable);
        } else {
            freezeRunnable.run();
        }
    }

    public void copy() {
        if (!canCopy()) {
            return;
        }

        Selection selection = selection();
        List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());

        for (ModelingRules rules : model.getModelingRules()) {
            if (rules.applyTo(model.getModelType())) {
                ModelingRules.Result r = rules.acceptMakingCopiesOf(model.getModelData(), vertices, edges);
                if (!r.isOk()) {
                    view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.copy.error.title"), r.getFailMessage());
                    return;
                }
            }
        }

        // Order the copied vertices by their layer type
        List<MTCompleteVertex> sortedVertices = new ArrayList<>();
        model.getLayerTypes().stream().forEach((t) -> {
            vertices.stream().filter((v) -> t.equals(v.getLayer().getLayerType()))
                    .forEach((v) -> {
                        sortedVertices.add(v);
                    });
        });

        try {
            clipboardHandler.setClipboardContents(1, ClipboardImageFormat.BITMAP, sortedVertices, edges);
        } catch (ClipboardException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"),
                    langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void copySpecial() {
        Selection selection = selection();
        if (selection.isEmpty()) {
            return;
        }

        ClipboardImageFormat result = CopySpecialDialog.showDialog();
        if (result != null) {

            List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
            List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());

            try {
                clipboardHandler.setClipboardContents(1, result, vertices, edges);
            } catch (ClipboardException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"),
                        langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void lockProportions() {
        boolean allLocked = true;
        Selection selection = selectionNonFrozen();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isLockedProportions()) {
                allLocked = false;
                break;
            }
        }

        UndoableEdit edit = model.setLockProportions(selection.getVertices(), !allLocked);
        addEdit(edit);
    }

    public void centerAlignLabel() {
        if (!isEditableOrRevisionLocked()) {
            return;
        }
        selectionModel.setLabelSelection(true);
        setDefaultLabelSize();
    }

    public void alignToGrid() {
        if (!features.isGridEnabled() || !shell.getGrid().isOn() || !isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        UndoableEdit edit = model.setAlignToGrid(selection);
        addEdit(edit);

    }

    private void resolveLockedVertices(
            Set<MTCompleteVertex> vertices, Set<MTCompleteVertex> lockedVertices, Consumer<Set<MTCompleteVertex>> onResolve) {

        if (lockedVertices.isEmpty()) {
            onResolve.accept(vertices);
        } else {
            Set<MTSymbol> lockedSymbols = lockedVertices.stream().map((MTCompleteVertex::getSymbol))
                    .collect(Collectors.toSet());

            Set<MTSymbol> unlockedSymbols = vertices.stream().map(MTCompleteVertex::getSymbol)
                    .filter(symbol -> !symbol.isRevisionLocked()).collect(Collectors.toSet());

            class WorkerResult {
                private final Map<MTRevisionOperation, MTSymbol> opMap;
                private final boolean canEditApproved;

                WorkerResult(Map<MTRevisionOperation, MTSymbol> opMap, boolean canEditApproved) {
                    this.opMap = opMap;
                    this.canEditApproved = canEditApproved;
                }
            }

            getShell().setBusy(true);
            new SwingWorker<WorkerResult, Void>() {

                @Override
                protected WorkerResult doInBackground() {
                    if (lockedSymbols.size() > 1) {
                        Map<MTModelHeader, MTSymbol> lockedModelHeadersMap = new HashMap<>();
                        for (MTSymbol symbol : lockedSymbols) {
                            Set<MTModelHeader> lockedModelHeaders = symbol.findParticipatesInModels().keySet().stream()
                                    .filter(MTDataObject::isRevisionLocked)
                                    .collect(Collectors.toSet());
                            lockedModelHeaders.forEach(lockedModelHeader
                                    -> lockedModelHeadersMap.put(lockedModelHeader, symbol));
                        }

                        Map<MTRevisionOperation, MTSymbol> opMap = lockedModelHeadersMap.entrySet().stream()
                                .collect(Collectors.toMap(entry -> ((MTModelHeader) entry.getKey())
                                .expand().createRevision(), Map.Entry::getValue));

                        return new WorkerResult(opMap, canEditApproved);
                    } else {
                        return new WorkerResult(lockedSymbols.stream().collect(Collectors.toMap(MTSymbol::createRevision,
                                Function.identity())), canEditApproved);
                    }
                }

                @Override
                protected void done() {
                    getShell().setBusy(false);
                    try {
                        WorkerResult result = get();

                        UIRevisionTransitionPopup.Symbols lockedItems = new UIRevisionTransitionPopup.Symbols(
                                result.opMap, lockedSymbols, getShell(), ExtensionFramework.getStore(), false);

                        UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                                (Window) view.getTopLevelAncestor(), lockedItems, result.canEditApproved,
                                !unlockedSymbols.isEmpty(), false);

                        MTVertex anyVertex = lockedVertices.stream().findAny().get();
                        Point p = new Point((int) anyVertex.getBounds().getCenterX(),
                                (int) anyVertex.getBounds().getCenterY());

                        ui.show(view.getViewComponent(), p.x, p.y);

                        if (ui.getUserOption() == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                            vertices.removeAll(lockedVertices);
                        }

                        if (ui.getUserOption() == UIRevisionTransitionPopup.Option.SKIP_APPROVED
                                || ui.getUserOption() == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {

                            SwingUtilities.invokeLater(() -> onResolve.accept(vertices));
                        } else if (ui.getUserOption() == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {

                            // Reload the vertices so the new versions are used
                            new SwingWorker<Set<MTCompleteVertex>, Void>() {
                                @Override
                                protected Set<MTCompleteVertex> doInBackground() {
                                    Set<String> uuid = vertices.stream().map(MTVertexHeader::getUUID)
                                            .collect(Collectors.toSet());

                                    return model.getModelData().getVertices().stream()
                                            .filter(vertex -> uuid.contains(vertex.getUUID()))
                                            .collect(Collectors.toSet());
                                }

                                @Override
                                protected void done() {
                                    try {
                                        Set<MTCompleteVertex> newVertices = get();
                                        onResolve.accept(newVertices);
                                    } catch (InterruptedException | ExecutionException ex) {
                                        throw new RuntimeException(ex.getCause());
                                    }
                                }
                            }.execute();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }.execute();
        }
    }

    public void switchSymbolType() {
        if (!isEditableOrRevisionLocked()) {
            return;
        }

        Set<MTCompleteVertex> changeSet = new HashSet<>(selection().getVertices());
        Set<MTCompleteVertex> lockedVertices = changeSet.stream()
                .filter(vertex -> vertex.getSymbol().isRevisionLocked()).collect(Collectors.toSet());

        if (!lockedVertices.isEmpty()) {
            resolveLockedVertices(changeSet, lockedVertices, this::doSwitchSymbolType);
        } else {
            doSwitchSymbolType(changeSet);
        }
    }

    private void doSwitchSymbolType(Set<MTCompleteVertex> changeSet) {
        Collection<MTCompleteEdge> affectedEdges = new HashSet<>();
        changeSet.stream()
                .map(vertex -> {
                    affectedEdges.addAll(vertex.getInEdges());
                    return vertex;
                })
                .forEach(vertex -> affectedEdges.addAll(vertex.getOutEdges()));
        if (!changeSet.isEmpty()) {
            Set<SymbolVariant> variants = new HashSet<>();
            changeSet.stream().forEach((vertex) -> {
                variants.add(vertex.getVariant());
            });

            final SymbolVariantEditor editor = new SymbolVariantEditor(view, getModel().getSymbolTypes(), variants, drawableIconFactory) {
                @Override
                protected void onConfirm() {
                    save();
                }

                @Override
                protected void onCancel() {
                }

                @Override
                protected void onHide() {
                }

                private void save() {

                    SymbolVariant variant = getSelectedVariant();
                    if (variant == null) {
                        return;
                    }
                    ModelingRules.Result r = model.isTypeChangeOkLocally(changeSet, variant);

                    if (!r.isOk()) {
                        view.showErrorMessage(langBundle.getString("ValidationException.model.title"),
                                r.getFailMessage());
                    } else {
                        shell.setBusy(true);
                        SwingWorker<ModelingModel.SymbolTypeChangeResult, Void> w = new SwingWorker<ModelingModel.SymbolTypeChangeResult, Void>() {

                            @Override
                            protected ModelingModel.SymbolTypeChangeResult doInBackground() throws Exception {
                                ModelingModel.SymbolTypeChangeResult result = model.setSymbolType(changeSet, variant);
                                if (result == null || result.result().isOk()) {
                                    model.refreshEdges(affectedEdges);
                                    model.updateVertexLayer(changeSet, variant.getType());
                                }
                                return result;
                            }

                            @Override
                            protected void done() {
                                try {
                                    shell.setBusy(false);
                                    ModelingModel.SymbolTypeChangeResult result = get();
                                    if (result != null && !result.result().isOk()) {
                                        if (result.isTimeout()) {
                                            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.typechange.timeout.title"),
                                                    langBundle.getString("defaultmodelingcontroller.typechange.timeout.message"));
                                        } else {
                                            view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.typechange.error.title"),
                                                    result.result().getFailMessage());
                                        }
                                    } else if (result != null && result.result().isOk()) {
                                        UndoableEdit edit = result.getUndoableEdit();
                                        addEdit(edit);
                                        model.fireModelChanged();
                                    }
                                } catch (InterruptedException | ExecutionException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        };
                        w.execute();
                    }
                }
            };

            MTCompleteVertex v = selection().getLeadSelection();
            if (v == null) {
                v = (MTCompleteVertex) changeSet.iterator().next();

            }
            Rectangle scaledRect = view.getViewRect(v.getBounds());
            Point center = new Point((int) scaledRect.getBounds().getCenterX(),
                    (int) scaledRect.getBounds().getCenterY());

            view.showPopup(editor, center);

        }
    }
}
