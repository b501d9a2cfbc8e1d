/*
 * Removes a model on a background thread, either one given directly or one looked up by uuid in
 * the current workspace when the work runs. When removeObjects is set, the model is locked and
 * every symbol that participates only in that model is locked and later removed, but only if the
 * model removal succeeds. All locks are released in every path. On completion, onSuccess runs only
 * for a true result. A remote-change failure shows an error dialog over invoker, and any other
 * failure is rethrown as a RuntimeException on the event thread.
 */
package galvovan.repository.manager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * Worker for removing a model and optionally the objects that appear only in that model.
 */
public class RemoveModelWorker extends SwingWorker<Boolean, Void> {
    private final boolean removeObjects;
    private final Runnable onSuccess;
    private final Component invoker;

    /**
     * Deferring the lookup through a supplier makes the uuid constructor do its store access on
     * the worker thread inside doInBackground.
     */
    private final Supplier<MTModelHeader> getModelSupplier;

    public RemoveModelWorker(MTModelHeader model, final boolean alsoRemoveObjects, final Runnable onSuccess, final Component invoker) {
        this.getModelSupplier = () -> model;

        this.removeObjects = alsoRemoveObjects;
        this.onSuccess = onSuccess;
        this.invoker = invoker;
    }

    public RemoveModelWorker(String uuid, final boolean alsoRemoveObjects, final Runnable onSuccess, final Component invoker) {
        // Fetch model in background
        this.getModelSupplier = () -> ExtensionFramework.getStore().getCurrentWorkspace().findModel(uuid);

        this.removeObjects = alsoRemoveObjects;
        this.onSuccess = onSuccess;
        this.invoker = invoker;
    }

    @Override
    protected final Boolean doInBackground() throws MTRemoteChangeException {
        MTModelHeader modelToRemove = getModelSupplier.get();
        // Returning false skips onSuccess in done.
        if (modelToRemove == null) {
            // Already removed, no further work required
            return false;
        }

        if (removeObjects) {
            // The model stays locked through the scan and removal and is released in the outer
            // finally.
            modelToRemove.lock();
            Set<MTSymbolHeader> toRemove = new HashSet<>();
            for (MTSymbolHeader symbol : modelToRemove.findSymbolHeaders()) {
                try {
                    List<Long> participatesIn = new ArrayList<>(symbol.findParticipatesInModelIDs().keySet());
                    // A symbol qualifies only when its participating-model ids contain exactly
                    // this model's id: {42} for model 42 qualifies, {42, 7} does not. Errors for
                    // one symbol are logged and that symbol is skipped, so the scan continues.
                    if (participatesIn.size() == 1 && participatesIn.get(0) == modelToRemove.getID()) {
                        symbol.lock();
                        toRemove.add(symbol);
                    }
                } catch (MTAccessException e) {
                    Logger.getLogger(RemoveModelWorker.class.getName()).log(Level.SEVERE, null, e);
                } catch (MTRemoteChangeException e) {
                    Logger.getLogger(RemoveModelWorker.class.getName()).log(Level.SEVERE, null, e);
                }
            }

            boolean modelRemoved = false;
            try {
                // Symbols are removed only after the model itself is gone. Each symbol's lock is
                // released in its own finally whether or not its removal succeeded.
                modelRemoved = modelToRemove.remove();
                if (modelRemoved) {
                    for (MTSymbolHeader symbol : toRemove) {
                        try {
                            symbol.remove();
                        } catch (MTAccessException e) {
                            Logger.getLogger(RemoveModelWorker.class.getName()).log(Level.SEVERE, null, e);
                        } catch (MTRemoteChangeException e) {
                            Logger.getLogger(RemoveModelWorker.class.getName()).log(Level.SEVERE, null, e);
                        } finally {
                            symbol.releaseLock();
                        }
                    }
                }
            } finally {
                // If the model removal returned false or threw, the symbol locks taken during the
                // scan are released here. On success they were already released one by one in the
                // inner loop.
                if (!modelRemoved) {
                    for (MTSymbolHeader symbol : toRemove) {
                        symbol.releaseLock();
                    }
                }
                modelToRemove.releaseLock();
            }
            return modelRemoved;
        }


        // Without removeObjects no locks are taken, and the model removal result is returned as
        // is.
        return modelToRemove.remove();
    }

    @Override
    protected void done() {
        try {
            // get rethrows any exception from doInBackground wrapped in an ExecutionException,
            // which the branches below inspect by cause.
            if (get()) {
                onSuccess.run();
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof MTRemoteChangeException) {
                JOptionPane.showMessageDialog(invoker, "no_remove_for_you_message", "no_remove_for_you_title", JOptionPane.ERROR_MESSAGE);
            } else {
                throw new RuntimeException(ex);
            }
        }
    }
}
