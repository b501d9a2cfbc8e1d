/*
 * Creates breakdown models for symbols and edges in the store's current workspace, links them to
 * what they break down, and finds or removes such links. A vertex breakdown makes a new model
 * titled after the symbol in each current language, then saves and links it. When the model type
 * is defined by one fixed type and breakdown symbols are enabled in configuration, it also seeds
 * the model with the expanded symbol and its neighbouring input and output symbols in two columns.
 * An edge breakdown always seeds the model with the edge's two end symbols stacked vertically. All
 * but the findBreakdowns methods go through the replaceable store field, and remote-change
 * exceptions are rethrown unchecked.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;

public class DefaultBreakdownsModel implements BreakdownsModel {

    /**
     * Property provider and keys under which swimlane settings are written onto a broken-down
     * capability vertex in createBreakdown.
     */
    private final String PROVIDER = "se.pelrabex.swimlane";
    private final String SWIMLANE_KEY = "swimlane";
    private final String SWIMLANE_SETTINGS_KEY = "swimlane.settings";
    private final String SWIMLANE_REVERSED_KEY = "swimlane.reversed";
    private final String ORIENTATION_KEY = "swimlane.orientation";
    private final String TEXT_ALIGNMENT_KEY = "swimlane.textAlignment";
    /**
     * Not final, because setModelStore replaces it; the create methods check it for null before
     * use.
     */
    private MTStore store;
   
    public DefaultBreakdownsModel(MTStore store) {
        this.store = store;
    }

    public void setModelStore(MTStore store) {
        this.store = store;
    }

    /**
     * Returns the model that was saved and linked here, whether or not seeding runs, so callers
     * see the title, reference ID and prefix set below.
     */
    public MTModelHeader createBreakdown(final ModelType type, final MTCompleteVertex sourceVertex) {
        try {
            if (store == null) {
                throw new RuntimeException("No store available to persist data to");
            }
            final MTCompleteSymbol symbol = sourceVertex.getSymbol();
            final MTCompleteModel model = store.getCurrentWorkspace().createModel(
                    type, UUID.randomUUID().toString());
            // One title per language currently in use, copied from the symbol; other languages get
            // no title here.
            for (final MTLanguage lang : store.getCurrentLanguages()) {
                model.setTitle(lang, symbol.getTitle(lang));
            }
            // The reference ID is carried over only when it differs from the symbol's UUID and no
            // model in the workspace already has it, so this path never gives a second model an
            // existing reference ID.
            if (!(symbol.getUUID().equals(symbol.getReferenceID()))
                    && store.getCurrentWorkspace().findModelByReferenceID(symbol.getReferenceID()) == null) {
                model.setReferenceID(symbol.getReferenceID());
            }
            // The prefix is likewise copied only if it is non-empty and no other workspace model
            // already uses it; otherwise it is left unset here.
            if (symbol.getPrefix() != null
                    && !symbol.getPrefix().isEmpty()
                    && store.getCurrentWorkspace().findModelByPrefix(symbol.getPrefix()) == null) {
                model.setPrefix(symbol.getPrefix());
            }
            // Saved before linking, so the model store links a model that is already persisted.
            model.save();
            store.getModelStore().createBreakdown(model, symbol);
            UUID coreID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
            // Seeding below is only possible for model types whose defining type has exactly this
            // UUID.
            boolean toCoreModel = type.definedBy().getUUID().equals(coreID);
            // Neighbours are copied only for a PROCESS, ACTIVITY or PROJECT symbol broken down
            // into a process, product or swimlane model; for example, an ACTIVITY into
            // PRODUCT_MODEL copies them, but a CAPABILITY symbol never does.
            boolean copyInputsAndOutputs = Arrays.asList(
                        "PROCESS", "ACTIVITY", "PROJECT")
                    .contains(symbol.getTypeID())
                    && Arrays.asList("PROCESS_MODEL", "PRODUCT_MODEL", "SWIMLANE_MODEL").contains(type.getID());
            boolean copyVertexProperties = RepositoryConfigurationDudemeister.instance().isCopyBreakdownAttributes();
            // Both the fixed defining type and the configuration flag must hold, otherwise the
            // model is returned without any of the seeding below.
            boolean bdSymbolsEnabled = toCoreModel && RepositoryConfigurationDudemeister.instance().isBreakdownSymbols();
            if (bdSymbolsEnabled) {
                final MTCompleteModel complete = model.load();
                final MTSymbol expandedSymbol = symbol.expand();
                // The point is provisional; the bounds are overwritten just below.
                final MTCompleteVertex brokenDownVertex = complete.addSymbol(expandedSymbol, new Point(50, 40));
                if (copyVertexProperties) {
                    brokenDownVertex.copyAttributes(sourceVertex);
                }
                final Rectangle vertexBounds = brokenDownVertex.getBounds();
                //Starting position depends on whether the label lies inside the vertex
                if (vertexBounds.contains(brokenDownVertex.getLabelBounds())) {
                    vertexBounds.x = 20;
                    vertexBounds.y = 20;
                } else {
                    vertexBounds.x = 50;
                    vertexBounds.y = 20;
                }
                brokenDownVertex.setBounds(vertexBounds);

                //Place all labels in vertex relative their corresponding ones in the parent vertex
                for (final MTLanguage lang : sourceVertex.getLanguages()) {
                    final Rectangle slb = sourceVertex.getLabelBounds(lang),
                              sb = sourceVertex.getBounds();
                    // Keeps each label's offset from the source vertex: source at (200,300) with
                    // its label at (210,340) gives an offset of (10,40), so with the new vertex at
                    // (20,20) the label goes to (30,60), with its size unchanged.
                    brokenDownVertex.setLabelBounds(lang, new Rectangle(
                            vertexBounds.x + (slb.x - sb.x), vertexBounds.y + (slb.y - sb.y),
                            slb.width, slb.height));
                }

                // A capability broken down into a capability model gets fixed swimlane settings
                // strings, swimlane switched on, top orientation and left text alignment, and a
                // 525x250 size that overrides the earlier position.
                if ("CAPABILITY".equals(symbol.getTypeID()) && "CAPABILITY_MODEL".equals(type.getID())) {
                    brokenDownVertex.setProperty(PROVIDER, SWIMLANE_SETTINGS_KEY, "{'ROLE':'BELONGS_TO','ACTIVITY':'REALIZE','APPLICATION':'SUPPORTS','POSITION':'BELONGS_TO','PROCESS':'REALIZE','CAPABILITY':'CONSISTS_OF'}");
                    brokenDownVertex.setProperty(PROVIDER, SWIMLANE_REVERSED_KEY, "['APPLICATION','POSITION','ROLE']");
                    brokenDownVertex.setProperty(PROVIDER, SWIMLANE_KEY, "true");
                    brokenDownVertex.setProperty(PROVIDER, ORIENTATION_KEY, "TOP");
                    brokenDownVertex.setProperty(PROVIDER, TEXT_ALIGNMENT_KEY, "LEFT");
                    //Some specific starting offset and size.
                    vertexBounds.x = 18;
                    vertexBounds.y = 20;
                    vertexBounds.width = 525;
                    vertexBounds.height = 250;
                    brokenDownVertex.setBounds(vertexBounds);
                }

                // Saved before any neighbour vertices are added to the model.
                brokenDownVertex.save();

                if (copyInputsAndOutputs) {
                    final Set<MTSymbolHeader> doNotCopy = new HashSet<MTSymbolHeader>();
                    doNotCopy.add(brokenDownVertex.getSymbol());
                    final Collection<MTCompleteVertex> inputs = new HashSet<MTCompleteVertex>(),
                            outputs = new HashSet<MTCompleteVertex>();

                    final Collection<Long> inputIDs = new HashSet<Long>(),
                            outputIDs = new HashSet<Long>();
                    // When the symbol has no edges, both columns stay empty and only the
                    // broken-down vertex remains.
                    final List<Long> edgeIDs = symbol.findEdgeIDs();
                    if (!edgeIDs.isEmpty()) {

                        for (final MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                            //Skip the broken-down symbol's own end of each edge
                            if (edge.getFromSymbolID() != symbol.getID()) {
                                inputIDs.add(edge.getFromSymbolID());
                            }

                            // An edge into the symbol adds its source as an input, and an edge out
                            // of it adds its target as an output; a self-loop adds nothing, and a
                            // neighbour linked both ways lands in both sets.
                            if (edge.getToSymbolID() != symbol.getID()) {
                                outputIDs.add(edge.getToSymbolID());
                            }
                        }

                        // The union makes each neighbour symbol get fetched and added to the model
                        // exactly once, even if it is both an input and an output.
                        final Set<Long> symbolIDs = new HashSet<Long>(inputIDs);
                        symbolIDs.addAll(outputIDs);

                        final List<MTSymbol> symbols = store.getSymbolStore().findSymbols(new ArrayList<Long>(symbolIDs));

                        for (final MTSymbol s : symbols) {
                            // The point is provisional; positionVerticesVertically sets the real
                            // bounds later.
                            final MTCompleteVertex newVertex = complete.addSymbol(s, new Point(100, 100));

                            // A vertex in both sets is laid out twice, and the output placement
                            // wins because it runs second.
                            if (inputIDs.contains(s.getID())) {
                                inputs.add(newVertex);
                            }

                            if (outputIDs.contains(s.getID())) {
                                outputs.add(newVertex);
                            }
                            //Copy attributes from the matching neighbour vertex of the source vertex
                            Stream.concat(
                                sourceVertex.getInEdges().stream().map(e -> e.getFrom())
                                    .filter(v -> v.getSymbol().equals(s)),
                                sourceVertex.getOutEdges().stream().map(e -> e.getTo())
                                    .filter(v -> v.getSymbol().equals(s)))
                                .findFirst().ifPresent(v -> newVertex.copyAttributes(v));
                        }

                    }

                    // Inputs form a column centred on x=50 and outputs a column centred on x=510,
                    // both starting at y=120; HashSet iteration order decides their vertical
                    // order.
                    positionVerticesVertically(inputs, 50, 120);
                    positionVerticesVertically(outputs, 510, 120);
                    // The union removes duplicates, so each vertex is inserted and saved once.
                    Collection<MTCompleteVertex> all = new HashSet<MTCompleteVertex>(inputs);
                    all.addAll(outputs);
                    for (final MTCompleteVertex v : all) {
                        complete.insertVertex(v);
                        v.save();
                    }
                }
                complete.save();
            }
            return model;
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Links an existing model to a symbol without creating a model or seeding anything.
     */
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        if (store != null) {
            store.getModelStore().createBreakdown(model, symbol);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    /**
     * Expands the header and returns its breakdown headers as a set, so duplicates collapse; the
     * store field is not used.
     */
    public Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge) {
        final MTEdge fullEdge = edge.expand();
        final java.util.List<MTModelHeader> breakdowns = fullEdge.findBreakdownHeaders();
        final Set<MTModelHeader> result = new HashSet<MTModelHeader>(breakdowns);
        return result;
    }

    public Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol) {
        final MTSymbol fullSymbol = symbol.expand();
        final java.util.List<MTModelHeader> breakdowns = fullSymbol.findBreakdownHeaders();
        final Set<MTModelHeader> result = new HashSet<MTModelHeader>(breakdowns);
        return result;
    }

    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        store.getModelStore().removeBreakdown(model, symbol);
    }

    /**
     * Each language's title joins the two end symbols' titles with a slash, e.g. "Order/Invoice".
     * Unlike the vertex variant, seeding here does not depend on the model type or on
     * configuration.
     */
    public MTModelHeader createBreakdown(
            final ModelType type,
            final MTCompleteEdge edge) {
        try {
            if (store == null) {
                throw new RuntimeException("No store available to persist data to");
            }

            final MTModel model = store.getCurrentWorkspace().createModel(
                    type, UUID.randomUUID().toString());
            for (final MTLanguage lang : store.getCurrentLanguages()) {
                model.setTitle(lang, edge.getFrom().getSymbol().getTitle(lang) + "/"
                        + edge.getTo().getSymbol().getTitle(lang));
            }
            model.save();
            store.getModelStore().createBreakdown(model, edge);
            final MTCompleteModel complete = model.load();

            final MTCompleteVertex input = complete.addSymbol(edge.getFrom().getSymbol(), new Point(100, 100)),
                    output = complete.addSymbol(edge.getTo().getSymbol(), new Point(100, 100));

            // Stacks the source above the target, centred on x=100: the source top is at y=50, and
            // the target top is at 50 plus the source height plus 50.
            positionVerticesVertically(Arrays.asList(input, output), 100, 50);

            for (final MTCompleteVertex vertex : Arrays.asList(input, output)) {
                complete.insertVertex(vertex);
                vertex.save();
            }

            complete.save();
            return model;
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        if (store != null) {
            store.getModelStore().createBreakdown(model, edge);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        store.getModelStore().removeBreakdown(model, edge);
    }

    /**
     * Centres each vertex on x and stacks them downward from y with a 50-pixel gap, in the
     * collection's iteration order; heights 40 and 60 starting at y=120 give tops of 120 and 210.
     */
    private void positionVerticesVertically(Collection<MTCompleteVertex> vertices, int x, int y) {
        for (final MTCompleteVertex vertex : vertices) {
            Rectangle bounds = vertex.getBounds();
            // Integer division, so a width of 81 puts the left edge at x-40.
            bounds.x = x - bounds.width / 2;
            bounds.y = y;
            vertex.setBounds(bounds);

            y += (bounds.height + 50);
        }
    }

}
