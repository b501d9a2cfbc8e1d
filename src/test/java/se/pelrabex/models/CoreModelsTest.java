/*
 * One OSGi framework is shared by every test in the class; it is started once before all tests and
 * stopped after them. Each parameterised test runs once per built-in configuration, 1 and 2. It
 * wraps the configuration in a RepositoryConfigurationService backed by the shared helper. It then
 * checks that each id resolves to a real type rather than one of the Unknown* types the helper is
 * tested against.
 */
package se.pelrabex.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.osgi.framework.launch.Framework;

import galvovan.RepositoryConfigurationService;
import galvovan.TestProgram;
import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * The core model types as the program joins them: CoreModelsActivator started as a system-bundle activator,
 * the types read through ExtensionsHelperImpl, and every type the shipped repository configurations name
 * (translated by RepositoryConfigurationService) found among them.
 */
class CoreModelsTest {

    private static Framework framework;
    private static ExtensionsHelperImpl helper;

    @BeforeAll
    static void start() throws Exception {
        framework = TestProgram.startCoreModels();
        // The helper reads types through the framework's bundle context, so the framework has to
        // be started first.
        helper = new ExtensionsHelperImpl(framework.getBundleContext());
    }

    @AfterAll
    static void stop() throws Exception {
        // The helper is disposed while the framework is still running, and the wait for shutdown
        // is capped at 10000 milliseconds.
        helper.dispose();
        framework.stop();
        framework.waitForStop(10000);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void everyTypeTheConfigurationNamesIsACoreType(int builtIn) throws Exception {
        IRepositoryConfiguration config = RepositoryConfigurationFactory.loadWritableConfiguration(builtIn);
        RepositoryConfigurationService service = new RepositoryConfigurationService(config, helper);

        for (String id : service.getAvailableModelTypes()) {
            // An unknown id is detected by its type, UnknownModelType, so the check is instanceof
            // rather than a null test.
            ModelType type = helper.getModelType(id);
            assertFalse(type instanceof UnknownModelType, id);
            assertEquals("CORE", type.getFamily().getID());
            for (String symbolID : service.getAvailableSymbolTypes(id)) {
                assertFalse(helper.getSymbolType(symbolID) instanceof UnknownSymbolType, id + ": " + symbolID);
            }
        }
        for (String id : service.getAvailableSymbolTypes()) {
            SymbolType type = helper.getSymbolType(id);
            assertFalse(type instanceof UnknownSymbolType, id);
            for (SymbolVariant variant : type.getVariants()) {
                // Each variant must point back to the very type instance that lists it.
                assertSame(type, variant.getType());
                assertNotNull(service.getDefaultSize(variant.getID()), "size of " + variant.getID());
                // The size-editable flag has to agree between the configuration service and the
                // variant itself.
                assertEquals(service.isSizeEditable(variant.getID()), variant.isDefaultSizeEditable(), variant.getID());
            }
            String defaultVariant = service.getDefaultVariant(id);
            if (defaultVariant != null) {
                // When the configuration names a default variant, it must be the type's first
                // variant.
                assertEquals(defaultVariant, type.getVariants().get(0).getID(), id);
            }
        }
        for (String id : service.getAvailableEdgeTypes()) {
            assertFalse(helper.getEdgeType(id) instanceof UnknownEdgeType, id);
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void quickDrawOutputsAreCoreTypes(int builtIn) throws Exception {
        RepositoryConfigurationService service = new RepositoryConfigurationService(
                RepositoryConfigurationFactory.loadWritableConfiguration(builtIn), helper);
        // The helper is queried with its own upper-case ids, not the configuration's lower-case
        // ones.
        ModelType processModel = helper.getModelType("PROCESS_MODEL");

        List<PreferredOutput> right = service.getMethodSupport(processModel, helper.getSymbolType("ACTIVITY"),
                MethodSupport.Direction.RIGHT);
        // The process model's activity has exactly one right-hand output, an activity joined by a
        // flow; assertSame expects the helper to return the same instances on every lookup.
        assertEquals(1, right.size());
        assertSame(helper.getSymbolType("ACTIVITY"), right.get(0).getTargetSymbolType());
        assertSame(helper.getEdgeType("FLOW"), right.get(0).getEdgeType());

        // Every source type on every side is checked, so each output must be a symbol type and
        // edge type the helper lists.
        for (SymbolType source : helper.getSymbolTypes()) {
            for (MethodSupport.Direction side : MethodSupport.Direction.values()) {
                for (PreferredOutput out : service.getMethodSupport(processModel, source, side)) {
                    assertTrue(helper.getSymbolTypes().contains(out.getTargetSymbolType()), source + " " + side);
                    assertTrue(helper.getEdgeTypes().contains(out.getEdgeType()), source + " " + side);
                }
            }
        }
    }
}
