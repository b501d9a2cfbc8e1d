/*
 * Exercises DefaultModelingModel against a real Derby-backed local repository, with an OSGi
 * framework of core model types started once for the class. Each test gets a new store and an
 * empty "Sales" process model in its own temp directory. The helpers place and connect call the
 * model's editing API, and reopened() reloads the model from the model store, so assertions see
 * what was stored rather than the in-memory model data. The rule tests swap in a fake
 * configuration or demo features through anonymous subclasses that override the model's hooks.
 * They also drive the toolbar's number keys and, through reflection, the controller's zoom steps.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.TestProgram;
import galvovan.language.Babel;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.datasources.DerbyDataSourceFactory;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.features.impl.FeaturesService.ProductVariant;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.router.DefaultEdgeRouter;
import se.pelrabex.store.LocalConnectionFactory;
import se.pelrabex.store.StoreImpl;

/**
 * The modeling jobs through DefaultModelingModel on a local repository, with the core model types:
 * placing, connecting, undo and redo, pasting, deleting, moving and breakdowns; each result is read back from
 * the store as a reopened model is. Then the rules they rest on.
 */
class ModelingJobsTest {

    /**
     * Shared by every test: started in startCoreTypes and stopped in stopCoreTypes.
     */
    private static Framework framework;
    /**
     * Resolves model, symbol and edge types by ID for all tests; it is built on the framework's
     * bundle context, so it needs a running framework.
     */
    private static ExtensionsHelperImpl types;

    /**
     * JUnit supplies a new directory for each test, so every test opens its own empty repository
     * under "Repo".
     */
    @TempDir
    Path dir;

    /**
     * Recreated in openModel before each test, together with model.
     */
    private StoreImpl store;
    private DefaultModelingModel model;

    @BeforeAll
    static void startCoreTypes() throws Exception {
        // Order matters: the helper needs the started framework's bundle context, and the
        // configuration init takes the helper.
        framework = TestProgram.startCoreModels();
        types = new ExtensionsHelperImpl(framework.getBundleContext());
        RepositoryConfigurationDudemeister.init(RepositoryConfigurationFactory.loadWritableConfiguration(1), types);
    }

    @AfterAll
    static void stopCoreTypes() throws Exception {
        // Disposed before the framework stops, while the bundle context it was built on is still
        // valid.
        types.dispose();
        framework.stop();
        // The OSGi timeout is in milliseconds, so this blocks up to ten seconds for the shutdown
        // to finish.
        framework.waitForStop(10000);
    }

    @BeforeEach
    void openModel() throws Exception {
        store = new StoreImpl();
        // Creates and opens the repository as user "tester"; the model below is created in this
        // store's current workspace.
        new LocalConnectionFactory(store, new DerbyDataSourceFactory())
                .connectToLocalRepository("tester", dir.resolve("Repo").toFile()).open();
        MTCompleteModel data = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        data.setTitle(store.getCurrentLanguage(), "Sales");
        // Saved before it is wrapped, so the ID that reopened() looks up already belongs to a
        // stored model.
        data.save();
        model = new DefaultModelingModel(store, data, coreModels(), null);
    }

    /** The model extensions as the shell hands them to the model: the registered core models. */
    private static List<ModelExtension> coreModels() {
        BundleContext context = framework.getBundleContext();
        // getServiceReference yields one reference, so the list holds exactly one extension, the
        // one the framework ranks first.
        return List.of(context.getService(context.getServiceReference(ModelExtension.class)));
    }

    private static SymbolVariant variant(String typeID) {
        // Takes the type's first variant; a symbol type with no variants would make get(0) throw.
        return types.getSymbolType(typeID).getVariants().get(0);
    }

    /**
     * Every placed symbol is 120 by 60 at (x, y); the cast holds only while addSymbol answers with
     * an AddSymbolEdit.
     */
    private MTCompleteVertex place(String typeID, String name, int x, int y) throws Exception {
        UndoableEdit edit = model.addSymbol(model.createSymbol(variant(typeID), name), true,
                new Rectangle(x, y, 120, 60), null, null);
        return ((AddSymbolEdit) edit).getVertex();
    }

    /**
     * Each edge gets a new router and no bend points, and the label is passed as the edge's title
     * (see the "then" check below).
     */
    private UndoableEdit connect(String edgeTypeID, MTCompleteVertex from, MTCompleteVertex to, String label) {
        EdgeType type = types.getEdgeType(edgeTypeID);
        return model.createEdge(type, new DefaultEdgeRouter(), from, to, List.of(), label, null, null);
    }

    /** The model as it comes back when opened again. */
    private MTCompleteModel reopened() {
        // Loads again from the store on each call, so one test can call it many times and see each
        // change.
        return store.getModelStore().findModel(model.getModelData().getID()).load();
    }

    @Test
    void placedAndConnectedSymbolsComeBackOnceEach() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex paid = place("DECISION", "Paid", 200, 0);
        MTCompleteVertex ship = place("ACTIVITY", "Ship", 400, 0);
        connect("FLOW", order, paid, "");
        connect("INTERRELATES_WITH", paid, ship, "then");

        MTCompleteModel again = reopened();
        assertEquals(3, again.getVertices().size());
        // Sorting makes the check independent of edge order while still requiring each type
        // exactly once.
        assertEquals(List.of("FLOW", "INTERRELATES_WITH"),
                again.getEdges().stream().map(MTCompleteEdge::getTypeID).sorted().toList());
        assertEquals("then", again.getEdges().stream().filter(e -> e.getTypeID().equals("INTERRELATES_WITH"))
                .findFirst().orElseThrow().getTitle());
    }

    @Test
    void undoTakesThePlacedSymbolAwayAndRedoPutsItBack() throws Exception {
        UndoableEdit edit = model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Order"), true,
                new Rectangle(0, 0, 120, 60), null, null);
        // Undo and redo must reach the store, since each check reads a freshly loaded model.
        edit.undo();
        assertEquals(0, reopened().getVertices().size());
        edit.redo();
        assertEquals(List.of("Order"), reopened().getVertices().stream().map(MTCompleteVertex::getTitle).toList());
    }

    @Test
    void pastedCopiesStandAtTheOffsetWithTheirOwnSymbols() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex ship = place("ACTIVITY", "Ship", 200, 0);
        connect("FLOW", order, ship, "");

        // Offset (0, 200) moves each copy straight down: Order at (0, 0) lands at (0, 200), so the
        // copy is told apart by y == 200.
        model.copySubmodelUsingSymbols(List.of(order, ship), model.getModelData().getEdges(), new Point(0, 200));

        MTCompleteModel again = reopened();
        assertEquals(4, again.getVertices().size());
        assertEquals(2, again.getEdges().size());
        MTCompleteVertex copy = again.getVertices().stream()
                .filter(v -> v.getTitle().equals("Order") && v.getBounds().y == 200).findFirst().orElseThrow();
        assertEquals(0, copy.getBounds().x);
        // A different symbol ID shows that the paste made new symbols instead of reusing the
        // originals.
        assertNotEquals(order.getSymbol().getID(), copy.getSymbol().getID());
    }

    @Test
    void deleteTakesTheEdgesAlongAndUndoBringsAllBack() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex ship = place("ACTIVITY", "Ship", 200, 0);
        connect("FLOW", order, ship, "");

        // No edges are passed, yet the FLOW edge attached to Order must go too; undoing the one
        // edit restores both.
        UndoableEdit delete = model.remove(List.of(order), List.of());
        assertEquals(1, reopened().getVertices().size());
        assertEquals(0, reopened().getEdges().size());
        delete.undo();
        assertEquals(2, reopened().getVertices().size());
        assertEquals(1, reopened().getEdges().size());
    }

    @Test
    void movedSymbolTakesItsLabelAlong() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        // Only Order is selected; the move shifts it by (50, 20), so (0, 0, 120, 60) becomes (50,
        // 20, 120, 60).
        model.startMove(new DefaultSelection(null, model.getModelData(), false, order, List.of(order), List.of(),
                null, null), false, false);
        model.move(new Point(50, 20), false, false);
        UndoableEdit move = model.finishMove();

        MTCompleteVertex again = reopened().getVertices().get(0);
        assertEquals(new Rectangle(50, 20, 120, 60), again.getBounds());
        // The symbol's label bounds equal its bounds before and after the move, so the label
        // travels with the symbol.
        assertEquals(again.getBounds(), again.getLabelBounds());
        move.undo();
        assertEquals(new Rectangle(0, 0, 120, 60), reopened().getVertices().get(0).getLabelBounds());
    }

    @Test
    void edgeMovedWithBothEndsTakesItsLabelAlong() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex ship = place("ACTIVITY", "Ship", 200, 0);
        connect("FLOW", order, ship, "then");
        Rectangle label = model.getModelData().getEdges().get(0).getLabelBounds();
        // With both ends selected the whole edge moves, so its label must shift by the same (50,
        // 20).
        model.startMove(new DefaultSelection(null, model.getModelData(), false, order, List.of(order, ship),
                List.of(), null, null), false, false);
        model.move(new Point(50, 20), false, false);
        UndoableEdit move = model.finishMove();

        // Copies the label bounds, because translate changes the rectangle in place and the
        // original is still needed for the undo check.
        Rectangle moved = new Rectangle(label);
        moved.translate(50, 20);
        assertEquals(moved, reopened().getEdges().get(0).getLabelBounds());
        move.undo();
        assertEquals(label, reopened().getEdges().get(0).getLabelBounds());
    }

    @Test
    void resizedHolderLeavesTheSymbolsInsideInPlace() throws Exception {
        MTCompleteVertex lane = ((AddSymbolEdit) model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Sales"),
                true, new Rectangle(0, 0, 600, 300), null, null)).getVertex();
        // Marking the big symbol as a holder means a resize affects only its own bounds.
        model.setHolder(List.of(lane), true);
        place("ACTIVITY", "Order", 100, 100);
        model.startResize(new DefaultSelection(null, model.getModelData(), false, lane, List.of(lane), List.of(),
                null, null), ModelingModel.Direction.EAST, false, false);
        // Dragging the east edge by 100 widens the holder from 600 to 700; Order at (100, 100)
        // inside it must not move.
        model.resize(new Point(100, 0), false);
        model.finishResize();

        MTCompleteModel again = reopened();
        assertEquals(new Rectangle(0, 0, 700, 300), again.getVertices().stream()
                .filter(v -> v.getTitle().equals("Sales")).findFirst().orElseThrow().getBounds());
        assertEquals(new Rectangle(100, 100, 120, 60), again.getVertices().stream()
                .filter(v -> v.getTitle().equals("Order")).findFirst().orElseThrow().getBounds());
    }

    @Test
    void breakdownIsFoundFromTheSymbolAndHoldsItsNeighbours() throws Exception {
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex pack = place("ACTIVITY", "Pack", 200, 0);
        connect("FLOW", order, pack, "");

        // Creating the breakdown for Pack links it to Pack's symbol and copies Pack's neighbour
        // Order into the new model.
        MTModelHeader breakdown = new DefaultBreakdownsModel(store)
                .createBreakdown(types.getModelType("PROCESS_MODEL"), pack);

        assertEquals(List.of(breakdown.getID()),
                pack.getSymbol().findBreakdownHeaders().stream().map(MTModelHeader::getID).toList());
        MTCompleteModel inside = store.getModelStore().findModel(breakdown.getID()).load();
        // The breakdown model takes its title from the symbol's name.
        assertEquals("Pack", inside.getTitle());
        MTCompleteVertex input = inside.getVertices().stream().filter(v -> v.getTitle().equals("Order"))
                .findFirst().orElseThrow();
        assertEquals(input.getBounds(), input.getLabelBounds(), "the label stands on the copied neighbour");
    }

    // ---------------------------------------------------------------- the rules

    @Test
    void forcedRecommendationsAllowOnlyTheRecommendedRelations() throws Exception {
        // A one-element array lets the lambda read a flag the test flips later; a plain local
        // would have to stay effectively final.
        boolean[] forced = {true};
        // The map pairs configuration method names with answers; since the lambda rereads
        // forced[0], later flips take effect without rebuilding the fake.
        RepositoryConfiguration conf = Fakes.fake(RepositoryConfiguration.class, Map.of(
                "isEdgeRecommendationsForced", (p, a) -> forced[0],
                "getRecommendedEdgeTypes", (p, a) -> List.of("FLOW")));
        // Wraps the same model data in a model whose configuration hook returns the fake, so
        // placed symbols and checks go through the fake.
        model = new DefaultModelingModel(store, model.getModelData(), coreModels(), null) {
            @Override
            protected RepositoryConfiguration getRepositoryConfiguration() {
                return conf;
            }
        };
        MTCompleteVertex order = place("ACTIVITY", "Order", 0, 0);
        MTCompleteVertex ship = place("ACTIVITY", "Ship", 200, 0);

        assertTrue(model.canCreateEdge(types.getEdgeType("FLOW"), order, ship, List.of()).isOk());
        assertFalse(model.canCreateEdge(types.getEdgeType("INTERRELATES_WITH"), order, ship, List.of()).isOk());
        // createEdge refuses with ValidationException when canCreateEdge would refuse, rather than
        // adding the edge.
        assertThrows(ValidationException.class, () -> connect("INTERRELATES_WITH", order, ship, ""));
        forced[0] = false;
        assertTrue(model.canCreateEdge(types.getEdgeType("INTERRELATES_WITH"), order, ship, List.of()).isOk());
    }

    @Test
    void theDemoSymbolLimitHoldsForPastedCopies() throws Exception {
        // A demo Features whose symbol limit drives the counts below.
        Features demo = new FeaturesService(Map.of("MODELING_TOOL", true), ProductVariant.MODELING_TOOL, "1.0");
        model = new DefaultModelingModel(store, model.getModelData(), coreModels(), null) {
            @Override
            protected Features getFeatures() {
                return demo;
            }
        };
        List<MTCompleteVertex> placed = new ArrayList<>();
        // Places half the limit; with a limit of 10 that is 5 symbols, and copying them makes
        // exactly 10.
        for (int i = 0; i < demo.getSymbolLimits() / 2; i++) {
            placed.add(place("ACTIVITY", "Step " + i, 0, 100 * i));
        }
        assertTrue(model.canCopySubmodelUsingSymbol(placed, List.of(), new Point(200, 0)).isOk());
        // One more gives 6, and copying those would bring the total to 12, past the limit.
        placed.add(place("ACTIVITY", "One more", 400, 0));
        assertFalse(model.canCopySubmodelUsingSymbol(placed, List.of(), new Point(200, 0)).isOk(),
                "more than the demo licence's symbols");
        // canCopySubmodel reuses the existing symbols, so the same six pass, because the copy
        // makes no new symbols.
        assertTrue(model.canCopySubmodel(placed, List.of(), new Point(200, 0)).isOk(),
                "a copy that reuses the symbols makes none");
    }

    @Test
    void aNumberKeyPicksItsToolWhenMoreGroupsFollowTheNumberedOne() throws Exception {
        List<String> picked = new ArrayList<>();
        // Activity and Role go into this number-keyed group, and Zoom goes straight into the outer
        // group after it.
        ModelingActionGroup numbered = new ModelingActionGroup(true);
        numbered.setSelectWithNumKeys(true);
        ModelingActionGroup tools = new ModelingActionGroup(true);
        tools.addModelingAction(numbered);
        for (String name : List.of("Activity", "Role", "Zoom")) {
            ModelingAction tool = new ModelingAction(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Records which tool the key triggered, so the assertion can check exactly one
                    // action ran.
                    picked.add(name);
                }
            });
            tool.getSwingAction().putValue(Action.SHORT_DESCRIPTION, name);
            if (name.equals("Zoom")) {
                tools.addModelingAction(tool);
            } else {
                numbered.addModelingAction(tool);
            }
        }
        ModelingToolbar toolbar = new ModelingToolbar(Babel.getInstance().getLanguageBundle());
        toolbar.setupToolBar(List.of(tools));

        // Key 2 with no modifiers must pick the second numbered tool, Role, unaffected by Zoom
        // sitting after the group.
        toolbar.selectWithKey(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0));
        assertEquals(List.of("Role"), picked);
    }

    @Test
    void zoomStepsGoThroughTheFixedLevels() throws Exception {
        // ZoomSteps is a nested class of the controller that this package can't name, so it is
        // reached by its binary name.
        Class<?> steps = Class.forName(DefaultModelingController.class.getName() + "$ZoomSteps");
        Constructor<?> create = steps.getDeclaredConstructor();
        create.setAccessible(true);
        Object zoom = create.newInstance();
        // getMethod finds these public methods, but they belong to a class outside reach, so each
        // is made accessible before invoke.
        Method moveTo = steps.getMethod("moveTo", int.class);
        Method next = steps.getMethod("next");
        Method previous = steps.getMethod("previous");
        Method hasNext = steps.getMethod("hasNext");
        for (Method m : List.of(moveTo, next, previous, hasNext)) {
            m.setAccessible(true);
        }

        // 100 is a level itself, so next gives 110 and previous steps back through 100 to 90.
        moveTo.invoke(zoom, 100);
        assertEquals(110, next.invoke(zoom));
        assertEquals(100, previous.invoke(zoom));
        assertEquals(90, previous.invoke(zoom));
        // 120 is not a level; next rounds up to 125, and moveTo is called again because next moved
        // the position.
        moveTo.invoke(zoom, 120);
        assertEquals(125, next.invoke(zoom), "between two levels the next level up");
        moveTo.invoke(zoom, 120);
        // From 120, previous rounds down to 110, the level just below.
        assertEquals(110, previous.invoke(zoom), "between two levels the next level down");
        // At 3200 no higher level remains.
        moveTo.invoke(zoom, 3200);
        assertFalse((Boolean) hasNext.invoke(zoom));
    }
}
