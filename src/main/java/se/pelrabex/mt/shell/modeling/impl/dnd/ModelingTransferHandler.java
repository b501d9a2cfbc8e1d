/*
 * Handles drag-and-drop onto a modeling view, accepting a drop on empty model space or on a vertex
 * or its symbol when an importer claims one of the offered flavors and the user may write there.
 * canImport runs repeatedly while the drag hovers: it maps the drop point to a model point and
 * vertex, highlights the target symbol, and schedules a timer that clears the highlight once
 * hovering stops. importData checks again, then a SwingWorker builds import actions off the EDT,
 * asking the user through a revision popup when the target is revision locked. It runs those
 * actions on the EDT in done(). The dropStarted flag is shared with the timer so the highlight
 * stays during the import.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingView;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup.Models;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup.Option;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup.Symbols;

import static se.pelrabex.mt.ui.UIRevisionTransitionPopup.Option.CANCEL;
import static se.pelrabex.mt.ui.UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS;

/**
 * TransferHandler for a ModelingView that only receives drops; exports carry no data.
 */
public class ModelingTransferHandler extends TransferHandler {

    /**
     * Daemon timer, so pending highlight clears do not keep the JVM alive; one timer serves every
     * scheduled clear.
     */
    private Timer unsetTimer = new Timer(true);
    /**
     * Set true on the worker thread once an import begins and false in done(); read on the EDT by
     * the timer task.
     */
    private boolean dropStarted = false;
    private ModelingView view;
    private ModelingModel model;
    /**
     * Last highlighted vertex, so setDropTarget is called only when the hovered vertex changes.
     */
    private MTCompleteVertex previousVertex;
    /**
     * Time of the latest canImport call; the timer compares the current time against it.
     */
    private long lastVisited;
    /**
     * Both the timer delay and the idle threshold; with calls at 0 and 150 ms, the task firing at
     * 200 sees 50 ms idle and does nothing, while the one firing at 350 clears if no call came
     * since.
     */
    private int unsetDelay = 200;//ms
    private ImageImporter imageImporter;
    private final Shell shell;

    public ModelingTransferHandler(ModelingView view, ModelingModel model, Shell shell) {
        this.view = view;
        this.model = model;
        this.imageImporter = new ImageImporter();
        this.shell = shell;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // The view may act as a drag source for both copy and move.
        return TransferHandler.COPY_OR_MOVE;
    }

    /**
     * The returned Transferable offers zero flavors, so if it is dropped here, the flavor loop in
     * canImport never runs and the drop is rejected.
     */
    protected Transferable createTransferable(JComponent c) {
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[0];
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return false;
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return null;
            }
        };
    }

    protected void exportDone(JComponent source,
            Transferable data, int action) {
    }

    @Override
    public boolean canImport(TransferSupport supp) {
        // Recorded before any check, so even a rejected hover postpones the timer's clear.
        lastVisited = System.currentTimeMillis();
        boolean canImport = false;
        DropLocation dropLocation = supp.getDropLocation();
        Point viewPoint = dropLocation.getDropPoint();
        Point modelPoint = view.getModelPoint(viewPoint);
        // A null vertex means the point is on empty model space.
        MTCompleteVertex v = model.getVertex(modelPoint, false, Collections.EMPTY_LIST);
        // The first flavor that passes ends the loop; later flavors are not examined.
        for (DataFlavor flavor : supp.getDataFlavors()) {
            // Empty space needs a model-level importer plus write permission on the edit state.
            if (v == null && hasModelImporter(flavor, model.getModelData(), modelPoint)) {
                if (model.getEditState().hasWritePermission()) {
                    canImport = true;
                    break;
                }
            } else if (v != null) {
                // Vertex importers are tried before symbol importers; the symbol path also needs
                // write access to the symbol itself.
                if (hasVertexImporter(flavor, v, modelPoint)
                        && model.getEditState().hasWritePermission()) {
                    canImport = true;
                    break;
                } else if (hasSymbolImporter(flavor, v.getSymbol(), modelPoint)
                        && model.getEditState().hasWritePermission()
                        && v.getSymbol().canUserWrite()) {
                    canImport = true;
                    break;
                }
            }
        }
        // The highlight is only updated on acceptance; after a rejection the pending timer clears
        // it.
        if (canImport) {
            if (v == null) {
                // Moving from a vertex to empty space clears the highlight once, not on every
                // call.
                if (previousVertex != null) {
                    view.setDropTarget(null);
                    previousVertex = null;
                }
            } else {
                // previousVertex starts null, so the first accepted vertex always sets the target.
                if (!v.equals(previousVertex)) {
                    view.setDropTarget(v.getSymbol());
                    previousVertex = v;
                }
                // Each accepted hover schedules another clear; only a task firing after unsetDelay
                // ms with no further calls actually clears.
                startUnsetDropTargetTimer();
            }

        }
        return canImport;
    }

    @Override
    public boolean importData(TransferSupport supp) {
        // The check runs again with the same support, which also refreshes lastVisited and the
        // highlight.
        boolean canImport = canImport(supp);
        if (!canImport) {
            return false;
        }
        // Captured here on the EDT so the background code uses these values rather than the
        // TransferSupport.
        List<DropImport> dropImports = getDropImports();
        DataFlavor[] dataFlavors = supp.getDataFlavors();
        DropLocation dropLocation = supp.getDropLocation();
        Transferable transferable = supp.getTransferable();
        // Background work only decides what to import and may block on popups; the returned
        // Runnables do the imports on the EDT.
        new SwingWorker<List<Runnable>, Void>() {
            @Override
            protected List<Runnable> doInBackground() throws Exception {
                Point viewPoint = dropLocation.getDropPoint();
                Point modelPoint = view.getModelPoint(viewPoint);
                MTCompleteVertex v = model.getVertex(modelPoint, false, Collections.EMPTY_LIST);
                // Set before any popup so the timer cannot clear the highlight while the user
                // decides.
                setDropStart(true);
                List<Runnable> imports = new ArrayList<Runnable>();
                // Unlike canImport, every accepting importer and flavor pair adds its own action,
                // so one drop can run several imports.
                for (DropImport reader : dropImports) {
                    for (DataFlavor flavor : dataFlavors) {
                        MTCompleteModel completeModel = model.getModelData();
                        if (v == null && reader.canImport(flavor, completeModel, modelPoint)) {
                            // The popup is shown for each accepting pair, so a locked model can
                            // prompt the user more than once per drop.
                            if (completeModel.isRevisionLocked()) {
                                UIRevisionTransitionPopup.Option pickedOption = resolveLockedRevisions(completeModel);

                                // The model is looked up again by UUID in the current workspace
                                // and loaded, and the import targets that copy; if it is not
                                // found, the pair is skipped.
                                if (pickedOption == CREATE_NEW_VERSIONS) {
                                    MTModel newModel = ExtensionFramework.getStore()
                                            .getCurrentWorkspace()
                                            .findModel(completeModel.getUUID());

                                    if (newModel == null) {
                                        continue;
                                    }
                                    MTCompleteModel newCompleteModel = newModel.load();
                                    imports.add(() -> doImport(transferable,
                                            flavor, reader, newCompleteModel, modelPoint));
                                    continue;
                                } else if (pickedOption == CANCEL) {
                                    continue;
                                }
                            }
                            imports.add(() -> doImport(transferable,
                                    flavor, reader, completeModel, modelPoint));
                        } else if (v != null) {
                            if (reader.canImport(flavor, v, modelPoint) && v.getSymbol().canUserWrite()) {
                                MTCompleteVertex vertexToImport = getVertexToImport(v, completeModel);
                                if (vertexToImport == null) {
                                    continue;
                                }
                                // Later checks and iterations use the resolved vertex, for example
                                // the vertex from the newly loaded version.
                                v = vertexToImport;
                                imports.add(() -> doImport(transferable,
                                        flavor, reader, vertexToImport, modelPoint));
                            }
                            // The lock check repeats here for the symbol target, possibly with
                            // another popup.
                            if (reader.canImport(flavor, v.getSymbol(), modelPoint) && v.getSymbol().canUserWrite()) {
                                MTCompleteVertex vertexToImport = getVertexToImport(v, completeModel);
                                if (vertexToImport == null) {
                                    continue;
                                }

                                imports.add(() -> doImport(transferable,
                                        flavor, reader, vertexToImport.getSymbol(), modelPoint));
                            }
                        }
                    }
                }
                return imports;
            }

            @Override
            protected void done() {
                // Actions run in list order; get() rethrows a background failure as
                // ExecutionException, whose cause is rethrown wrapped in a RuntimeException.
                try {
                    get().forEach(Runnable::run);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex.getCause());
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex.getCause());
                }
                // Afterwards focus returns to the view, the highlight is cleared and the timer is
                // allowed to act again.
                view.getViewComponent().requestFocusInWindow();
                view.setDropTarget(null);
                setDropStart(false);
            }
        }.execute();
        // Returns true once the worker is started, before any import has run, so it does not
        // reflect the import's outcome.
        return true;
    }

    /**
     * Returns the vertex unchanged when its symbol is unlocked or the user picks an option other
     * than the two handled ones. After CREATE_NEW_VERSIONS it returns the same vertex found by
     * UUID in the reloaded model. It returns null, meaning skip, on CANCEL or when no match
     * exists.
     */
    private MTCompleteVertex getVertexToImport(MTCompleteVertex v, MTCompleteModel completeModel) throws InterruptedException, InvocationTargetException {
        if (v.getSymbol().isRevisionLocked()) {
            Option pickedOption = resolveLockedRevisions(v.getSymbol());

            if (pickedOption == CREATE_NEW_VERSIONS) {
                Optional<MTCompleteVertex> newVertex = findNewVertex(v, completeModel);
                if (!newVertex.isPresent()) {
                    return null;
                }
                v = newVertex.get();
            } else if (pickedOption == Option.CANCEL) {
                return null;
            }
        }
        return v;
    }

    /**
     * Creates a revision operation and shows the transition popup at the mouse position on the
     * EDT, blocking the worker until a choice exists; invokeAndWait cannot be called from the EDT
     * itself.
     */
    private Option resolveLockedRevisions(MTCompleteModel model) throws InterruptedException, InvocationTargetException {
        MTRevisionOperation op = model.createRevision();
        // Carries the choice out of the lambda and across threads.
        AtomicReference<Option> pickedOption = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(shell.getShellFrame(),
                    new Models(Map.of(op, model), shell, ExtensionFramework.getStore(), false), canEditApproved(), false, false);
            ui.show(mouseLocation.x, mouseLocation.y);
            pickedOption.set(ui.getUserOption());
        });
        return pickedOption.get();
    }

    /**
     * Same flow as the model variant, but the popup receives the symbol's operation and the symbol
     * set.
     */
    private Option resolveLockedRevisions(MTCompleteSymbol symbol) throws InterruptedException, InvocationTargetException {
        MTRevisionOperation op = symbol.createRevision();
        AtomicReference<Option> pickedOption = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                    shell.getShellFrame(),
                    new Symbols(Map.of(op, symbol), Set.of(symbol), shell, ExtensionFramework.getStore(), false),
                    canEditApproved(), false, false);
            ui.show(mouseLocation.x, mouseLocation.y);
            pickedOption.set(ui.getUserOption());
        });

        return pickedOption.get();
    }
    
    /**
     * Locked revisions count as editable only if the repository configuration enables it and the
     * current user holds EDIT_APPROVED.
     */
    private boolean canEditApproved() {
        return ExtensionFramework.getService(RepositoryConfiguration.class).isEditLockedRevisionsEnabled()
                    && ExtensionFramework.getStore().getCurrentUser()
                    .hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
    }

    /**
     * Empty when the model is no longer in the current workspace or the reloaded model has no
     * vertex with the old UUID.
     */
    private Optional<MTCompleteVertex> findNewVertex(MTCompleteVertex oldVertex, MTCompleteModel completeModel) {
        MTModel newModel = ExtensionFramework.getStore()
                .getCurrentWorkspace()
                .findModel(completeModel.getUUID());

        return newModel != null
                ? newModel.load().getVertices().stream().filter(
                        v -> v.getUUID().equals(oldVertex.getUUID())
                ).findAny()
                : Optional.empty();
    }

    /**
     * Keeps the flag and the view's own drop state in step.
     */
    private void setDropStart(boolean start) {
        dropStarted = start;
        view.setDropStarted(start);
    }

    private boolean isEditable(MTCompleteSymbol symbol) {
        ExtensionFramework.getStore().getCurrentUser();
        return symbol.canUserWrite()
                && !symbol.isRevisionLocked();
    }

    /**
     * True as soon as any importer accepts; the importer list is rebuilt on every call.
     */
    private boolean hasVertexImporter(DataFlavor flavor, MTCompleteVertex vertex, Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, vertex, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSymbolImporter(DataFlavor flavor, MTCompleteSymbol symbol, Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, symbol, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasModelImporter(DataFlavor flavor, MTCompleteModel model, Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, model, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registered services come first and the built-in image importer last, which sets the order in
     * which importData tries them.
     */
    private List<DropImport> getDropImports() {
        List<DropImport> importers = new ArrayList<>();
        importers.addAll(ExtensionFramework.getServices(DropImport.class));
        importers.add(imageImporter);
        return importers;
    }

    /**
     * The task moves to the EDT through invokeLater because it touches the Swing view.
     */
    private void startUnsetDropTargetTimer() {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // No clearing while an import is in progress; done() clears the highlight
                        // itself.
                        if (dropStarted) {
                            return;
                        }
                        long time = System.currentTimeMillis();
                        // Clears only if canImport has not been called within the last unsetDelay
                        // ms.
                        if (time - lastVisited >= unsetDelay) {
                            view.setDropTarget(null);
                        }
                    }
                });
            }
        };
        unsetTimer.schedule(tt, unsetDelay);
    }

    /**
     * Data that is not an instance of the flavor's representation class is ignored. Fetch failures
     * are logged at SEVERE and not rethrown, so other queued imports still run.
     */
    private void doImport(Transferable transferable, DataFlavor flavor, DropImport reader, MTCompleteVertex vertex, Point dropLocation) {
        try {
            Object data = transferable.getTransferData(flavor);
            if (flavor.getRepresentationClass().isInstance(data)) {
                reader.importData(data, flavor, vertex, dropLocation, model.getDefaultErrorHandler());
            }
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        }
    }

    /**
     * Same as the vertex variant, but the importer receives the symbol.
     */
    private void doImport(Transferable transferable, DataFlavor flavor, DropImport reader, MTCompleteSymbol symbol, Point dropLocation) {
        try {
            Object data = transferable.getTransferData(flavor);
            if (flavor.getRepresentationClass().isInstance(data)) {
                reader.importData(data, flavor, symbol, dropLocation, model.getDefaultErrorHandler());
            }
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        }
    }

    /**
     * Same as the vertex variant, but the importer receives the model data and this handler's
     * model supplies the error handler.
     */
    private void doImport(Transferable transferable, DataFlavor flavor, DropImport reader, MTCompleteModel modelData, Point dropLocation) {
        try {
            Object data = transferable.getTransferData(flavor);
            if (flavor.getRepresentationClass().isInstance(data)) {
                reader.importData(data, flavor, modelData, dropLocation, model.getDefaultErrorHandler());
            }
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
        }
    }
}
