/*
 * Turns a complete model into an image by driving a renderer onto a target of type T. Subclasses
 * supply the file filter, the map-based write and a renderer factory, and the Properties overload
 * converts to a map and delegates to that write. render checks its arguments, then gives the
 * renderer the model, the layers chosen by "visibleLayers", the single language, the current
 * repository's color scheme and the decorators left after "disabledDecorators", and only then
 * renders. getModelSize gives subclasses the extent needed to show the visible content.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Base class for ModelImageExporter implementations that render a model onto
 * a target of type T.
 */
public abstract class AbstractImageExporter<T> implements ModelImageExporter {

    @Override
    public abstract FileNameExtensionFilter getFilter();

    @Override
    public abstract void write(MTCompleteModel model, MTLanguage language, OutputStream to,
            Map<String, Object> properties) throws IOException;

    /**
     * Only string-named entries are copied, including those from the Properties defaults, and
     * every value stays a String, so the map-based write receives no numbers by this path.
     */
    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream to, Properties properties) throws IOException {
        Map<String, Object> props = new HashMap<>();
        properties.stringPropertyNames().forEach(n -> props.put(n, properties.getProperty(n)));
        write(model, language, to, props);
    }

    /**
     * Arguments are checked first, so a null model or language fails with NullPointerException
     * before the repository or the renderer is touched.
     */
    protected void render(MTCompleteModel model, MTLanguage language, T to,
            Map<String, Object> properties) throws IOException {
        Objects.requireNonNull(model, "model can not be null");
        Objects.requireNonNull(language, "language can not be null");

        // The color scheme comes from the store's current repository rather than from the model.
        MTRepository repository = ExtensionFramework.getStore().getCurrentRepository();

        ModelRenderer<T> renderer = createRenderer(properties);
        renderer.setModel(model);
        renderer.setLayers(getVisibleLayers(model, properties));
        renderer.setLanguages(Collections.singleton(language));
        renderer.setColorScheme(repository.getCurrentColorScheme());
        // Decorators are changed only when "disabledDecorators" is present; otherwise
        // setDecorators is not called.
        updateDecorators(renderer, properties);

        renderer.render(to);
    }

    /**
     * Implement this in child class to create the proper renderer
     *
     * @param properties
     *            Properties used on export parameters. If needed to transform,
     *            etc.
     * @return new created renderer
     */
    protected abstract ModelRenderer<T> createRenderer(Map<String, Object> properties);

    /**
     * Create a renderer of provided type for flavor
     *
     * @param <C>
     *            type required
     * @param type
     *            flavor type required
     * @param requiredClass
     *            required flavor class
     * @return a new renderer object of supported flavor. null if no renderer
     *         service is registered or no flavor is supported.
     */
    protected static <C> ModelRenderer<C> createRenderer(String type, Class<C> requiredClass) {

        // The service is looked up by class name; when none is registered the failure is logged
        // and null is returned instead of throwing.
        RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
        if (rs == null) {
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE, "No renderer service is registered");
            return null;
        }

        // A flavor must match both the type string and the target class; a missing flavor is also
        // logged and yields null.
        RendererFlavor flavor = rs.getFlavor(type, requiredClass);
        if (flavor == null) {
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE,
                    "No renderer found for flavor: flavor");
            return null;
        }
        return rs.createModelRenderer(flavor);
    }

    /**
     * Measures against every layer of the model.
     */
    protected static Dimension getModelSize(MTCompleteModel model) {
        return getModelSize(model, model.getLayers());
    }

    protected static Dimension getModelSize(MTCompleteModel model, Collection<MTCompleteLayer> layers) {
        // Starting at 20 makes 20 by 20 the smallest result, even for an empty model; only right
        // and bottom extents are tracked, so content at negative coordinates neither shrinks nor
        // shifts the size.
        int maxX = 20;
        int maxY = 20;
        // A vertex counts when its layer is a background layer or one of the given layers.
        Predicate<MTCompleteVertex> showVertex =
                v -> v.getLayer().isBackgroundLayer() || layers.contains(v.getLayer());
        for (MTCompleteVertex vertex : model.getVertices().stream().filter(showVertex).collect(Collectors.toList())) {
            Rectangle bounds = vertex.getBounds();
            if (bounds.x + bounds.width > maxX) {
                maxX = bounds.x + bounds.width;
            }
            if (bounds.y + bounds.height > maxY) {
                maxY = bounds.y + bounds.height;
            }
            // Label bounds can reach beyond the vertex: a vertex at x=100, width 50 gives 150, but
            // its label at x=90, width 80 raises maxX to 170.
            bounds = vertex.getLabelBounds();
            if (bounds.x + bounds.width > maxX) {
                maxX = bounds.x + bounds.width;
            }
            if (bounds.y + bounds.height > maxY) {
                maxY = bounds.y + bounds.height;
            }
        }
        // An edge counts only when both end vertices count, so edges into hidden layers do not
        // widen the result.
        Predicate<MTCompleteEdge> showEdge = e -> showVertex.test(e.getFrom()) &&
                showVertex.test(e.getTo());
        for (MTCompleteEdge edge : model.getEdges().stream().filter(showEdge).collect(Collectors.toList())) {
            for (Point p : edge.getPath().getControlPoints()) {
                if (p.getX() > maxX) {
                    // The cast truncates, so a control point at x=170.8 against maxX 170 leaves
                    // maxX at 170.
                    maxX = (int) p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = (int) p.getY();
                }
            }
            Rectangle bounds = edge.getLabelBounds();
            if (bounds.x + bounds.width > maxX) {
                maxX = bounds.x + bounds.width;
            }
            if (bounds.y + bounds.height > maxY) {
                maxY = bounds.y + bounds.height;
            }
        }
        return new Dimension(maxX, maxY);
    }

    /**
     * Get visible layers for exporting to image
     *
     * @param model
     *            a completed model
     * @param props
     *            Properties used in runtime, the property 'visibleLayers'
     *            defines visibility. The visible layers are separated by ':'
     * @return list of visible layers. If no layer are set return all available
     *         layers.
     */
    protected Collection<MTCompleteLayer> getVisibleLayers(MTCompleteModel model,
            Map<String, Object> props) {
        // The property value is turned into text with toString, so any object works; a missing or
        // empty value selects all layers.
        Collection<MTCompleteLayer> result = new ArrayList<>();
        String layersProperty = props == null ? null : Objects.toString(props.get("visibleLayers"), null);
        if (layersProperty == null || layersProperty.isEmpty()) {
            result.addAll(model.getLayers());
        } else {
            // A value of "a:b" keeps layers whose layer type UUID is "a" or "b", plus every
            // background layer, in the order of model.getLayers().
            Collection<String> included = Arrays.asList(layersProperty.split(":"));
            for (MTCompleteLayer layer : model.getLayers()) {
                if (layer.isBackgroundLayer() || included.contains(layer.getLayerType().getUUID())) {
                    result.add(layer);
                }
            }
        }
        return result;
    }

    /**
     * Configure decorators, enabled or disabled
     *
     * @param renderer
     *            new renderer
     * @param properties
     *            Runtime properties
     */
    private void updateDecorators(ModelRenderer renderer, Map<String, Object> properties) {
        // Null properties or a missing key leave the renderer's decorators untouched.
        String disabledDecorators = properties == null ? null
                : Objects.toString(properties.get("disabledDecorators"), null);
        if (disabledDecorators != null) {
            List<ModelDecorator> decorators = ExtensionFramework.getServices(ModelDecorator.class);
            Iterator<ModelDecorator> it = decorators.iterator();
            while (it.hasNext()) {
                // Matching is a substring test on the whole property text, so any separator works
                // and a UUID appearing anywhere in it disables that decorator.
                if (disabledDecorators.contains((it.next()).getUUID().toString())) {
                    it.remove();
                }
            }
            // Only the decorators not matched remain in the list handed to the renderer.
            renderer.setDecorators(decorators);
        }
    }
}
