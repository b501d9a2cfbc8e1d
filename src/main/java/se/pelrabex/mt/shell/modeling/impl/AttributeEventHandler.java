package se.pelrabex.mt.shell.modeling.impl;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import galvovan.Application;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * Passes the store's changes of symbols and attribute types on to the attribute tables and filters, on
 * the event thread, and opens the property dialog for attributes no cell editor handles.
 */
public class AttributeEventHandler {

    /** Told when attribute values or attribute types may have changed. */
    public interface AttributeListener extends EventListener {

        /** The attributes of the symbol may have changed. */
        void attributesChanged(MTSymbol symbol);

        /** The attribute types of the repository changed. */
        void attributeTypesChanged();
    }

    private final MTStore store;
    private final Collection<AttributeListener> listeners = new CopyOnWriteArrayList<>();

    public AttributeEventHandler(MTStore store) {
        this.store = store;
        store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreListener() {
            @Override
            public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
            }

            @Override
            public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
                fire(l -> l.attributesChanged(symbol));
            }

            @Override
            public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
            }

            @Override
            public void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace,
                    MTRepository repository) {
            }

            @Override
            public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
                fire(l -> l.attributesChanged(symbol));
            }

            @Override
            public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
            }
        });
        store.addMTAttributeTypeListener(new MTAttributeTypeListener() {
            @Override
            public void attributeTypeAdded(MTAttributeType attributeType, MTRepository repository) {
                fire(AttributeListener::attributeTypesChanged);
            }

            @Override
            public void attributeTypeRemoved(MTAttributeType attributeType, MTRepository repository) {
                fire(AttributeListener::attributeTypesChanged);
            }

            @Override
            public void attributeTypeChanged(MTAttributeType attributeType, MTRepository repository) {
                fire(AttributeListener::attributeTypesChanged);
            }
        });
    }

    /** Returns the store the attributes are read from. */
    public MTStore getStore() {
        return store;
    }

    public void addAttributeListener(AttributeListener listener) {
        listeners.add(listener);
    }

    public void removeAttributeListener(AttributeListener listener) {
        listeners.remove(listener);
    }

    /** Opens the property dialog of the model or symbol on the given tab. */
    public void edit(MTDataObject object, String tab) {
        Application.getShell().ifPresent(shell -> shell.edit(object, 0, 0, tab));
    }

    private void fire(java.util.function.Consumer<AttributeListener> event) {
        Runnable r = () -> listeners.forEach(event);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
