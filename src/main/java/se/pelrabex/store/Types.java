/*
 * Static lookups that turn type IDs read from the database into the objects registered with the
 * extension framework. Each call asks the framework for its services again and scans them in
 * order, so the first extension or factory that matches wins. If the framework is not started, the
 * model, symbol and edge lookups still return a placeholder "unknown" type carrying the ID, while
 * drawable and router return null. variant is built on symbolType, so an unknown symbol type is
 * searched for variants as well.
 */
package se.pelrabex.store;

import java.util.List;

import org.osgi.framework.BundleContext;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Finds the model, symbol and edge types the store keeps by ID among the registered model extensions, and
 * the drawables and edge routers for them. Types no extension defines are "unknown" types.
 */
final class Types {

    private Types() {
    }

    private static List<ModelExtension> extensions() {
        // Even when the framework is started, a null context is treated as having no extensions,
        // which makes every type lookup end in an unknown type.
        BundleContext ctx = ExtensionFramework.isStarted() ? ExtensionFramework.getContext() : null;
        return ctx == null ? List.of() : ExtensionFramework.getServices(ModelExtension.class);
    }

    static ModelType modelType(String id) {
        for (ModelExtension e : extensions()) {
            for (ModelType t : e.getModelTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownModelType(id);
    }

    static SymbolType symbolType(String id) {
        for (ModelExtension e : extensions()) {
            for (SymbolType t : e.getSymbolTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownSymbolType(id);
    }

    static EdgeType edgeType(String id) {
        for (ModelExtension e : extensions()) {
            for (EdgeType t : e.getEdgeTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownEdgeType(id);
    }

    /**
     * The variant is searched within the resolved symbol type only, so the same variant ID under
     * another type is never matched.
     */
    static SymbolVariant variant(String typeId, String variantId) {
        SymbolType type = symbolType(typeId);
        for (SymbolVariant v : type.getVariants()) {
            if (v.getID().equals(variantId)) {
                return v;
            }
        }
        // An unmatched variant ID falls back to the type's first variant, and to null only when
        // the type lists none.
        return type.getVariants().isEmpty() ? null : type.getVariants().get(0);
    }

    static Drawable drawable(SymbolVariant variant) {
        if (ExtensionFramework.isStarted()) {
            for (DrawableFactory f : ExtensionFramework.getServices(DrawableFactory.class)) {
                // Only the first factory that supports the variant creates a drawable; null means
                // no factory supports it, or the framework is not running.
                if (f.supportsSymbolVariant(variant)) {
                    return f.createDrawable(variant);
                }
            }
        }
        return null;
    }

    /** Returns the edge router with the given ID, else the first one registered, else null. */
    static EdgeRouter router(String id) {
        if (!ExtensionFramework.isStarted()) {
            return null;
        }
        List<EdgeRouter> routers = ExtensionFramework.getServices(EdgeRouter.class);
        for (EdgeRouter r : routers) {
            if (r.getID().equals(id)) {
                return r;
            }
        }
        return routers.isEmpty() ? null : routers.get(0);
    }
}
