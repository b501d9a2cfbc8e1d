/*
 * Checks the answers RepositoryConfigurationService and RepositoryConfigurationDudemeister give
 * from one writable configuration, loaded once for the class. A dynamic-proxy ExtensionsHelper
 * stands in for the extension framework. The helper knows only the IDs in the three lists and
 * builds its types through type(), which keeps one proxy per kind and ID. Because the proxies
 * compare by identity, that cache is what lets a type made inside a test match a key in a map
 * built by the code under test. Both objects under test share the same configuration and helper.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * What RepositoryConfigurationService and RepositoryConfigurationDudemeister answer from the standard
 * configuration, without the extension framework: the types come from a small stand-in helper.
 */
class RepositoryConfigurationAnswersTest {

    /**
     * The helper knows more IDs than the answers contain: CAPABILITY_MODEL, CAPABILITY and
     * CONSISTS_OF are left out below, so the answers are filtered by the configuration.
     */
    private static final List<String> MODELS = List.of("GENERAL_MODEL", "PROCESS_MODEL", "SWIMLANE_MODEL",
            "CAPABILITY_MODEL");
    private static final List<String> SYMBOLS = List.of("PROCESS", "ACTIVITY", "DECISION", "ROLE",
            "BUSINESS_OBJECT", "TEXT", "NOTE", "CAPABILITY", "CUSTOM");
    private static final List<String> EDGES = List.of("FLOW", "INTERRELATES_WITH", "RACI_RESPONSIBLE",
            "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED", "CONSISTS_OF");

    /**
     * Cache behind type(), keyed by the interface's simple name and the ID, for example
     * "SymbolType:ROLE". It is static, so a type stays the same object across all tests.
     */
    private static final Map<String, Type> TYPES = new HashMap<>();
    private static RepositoryConfigurationService service;
    private static RepositoryConfigurationDudemeister dudemeister;

    @BeforeAll
    static void load() throws Exception {
        // Loaded once and shared by every test in the class.
        IRepositoryConfiguration config = RepositoryConfigurationFactory.loadWritableConfiguration(1);
        // Answers only the six type lookups. A lookup by ID gives null for an unknown ID, and any
        // other method throws UnsupportedOperationException, so an extra call from the code under
        // test shows up at once.
        ExtensionsHelper helper = (ExtensionsHelper) Proxy.newProxyInstance(ExtensionsHelper.class.getClassLoader(),
                new Class<?>[] {ExtensionsHelper.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getModelTypes" -> MODELS.stream().map(id -> type(ModelType.class, id)).toList();
                    case "getSymbolTypes" -> SYMBOLS.stream().map(id -> type(SymbolType.class, id)).toList();
                    case "getEdgeTypes" -> EDGES.stream().map(id -> type(EdgeType.class, id)).toList();
                    case "getModelType" -> MODELS.contains(args[0]) ? type(ModelType.class, (String) args[0]) : null;
                    case "getSymbolType" -> SYMBOLS.contains(args[0]) ? type(SymbolType.class, (String) args[0]) : null;
                    case "getEdgeType" -> EDGES.contains(args[0]) ? type(EdgeType.class, (String) args[0]) : null;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // The service takes the configuration and helper directly. The dudemeister is set up
        // through init and read back through instance.
        service = new RepositoryConfigurationService(config, helper);
        RepositoryConfigurationDudemeister.init(config, helper);
        dudemeister = RepositoryConfigurationDudemeister.instance();
    }

    /** A type with the given ID (also its name); one object per ID. */
    @SuppressWarnings("unchecked")
    private static <T extends Type> T type(Class<T> kind, String id) {
        // computeIfAbsent makes the proxy only once per key, so repeated calls with the same kind
        // and ID return the same object.
        return (T) TYPES.computeIfAbsent(kind.getSimpleName() + ":" + id, key -> (Type) Proxy.newProxyInstance(
                kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> switch (method.getName()) {
                    // The ID also serves as name and string form, so failure messages show the ID.
                    case "getID", "getName", "toString" -> id;
                    // The hash comes from the cache key and equality is by identity. Equal proxies
                    // are therefore always the same object and hash alike, which keeps them usable
                    // as HashMap keys.
                    case "hashCode" -> key.hashCode();
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
    }

    private static List<String> ids(List<? extends Type> types) {
        return types.stream().map(Type::getID).toList();
    }

    @Test
    void serviceAnswersTypesPerModelType() {
        // CAPABILITY_MODEL is missing although the helper lists it.
        assertEquals(Set.of("GENERAL_MODEL", "PROCESS_MODEL", "SWIMLANE_MODEL"), service.getAvailableModelTypes());
        assertEquals(Set.of("PROCESS", "ACTIVITY", "DECISION", "ROLE", "BUSINESS_OBJECT", "TEXT", "NOTE"),
                service.getAvailableSymbolTypes("PROCESS_MODEL"));
        // Swimlane models leave out BUSINESS_OBJECT, which process models allow.
        assertFalse(service.getAvailableSymbolTypes("SWIMLANE_MODEL").contains("BUSINESS_OBJECT"));
        // CONSISTS_OF is known to the helper but not available; the dudemeister refuses it too.
        assertEquals(Set.of("FLOW", "INTERRELATES_WITH", "RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT",
                "RACI_INFORMED"), service.getAvailableEdgeTypes());
    }

    @Test
    void serviceAnswersRelationsSizesAndQuickdraw() {
        assertEquals("RACI_RESPONSIBLE", service.getDefaultEdgeType("ROLE", "ACTIVITY"));
        // An ordered list with FLOW first, not a set.
        assertEquals(List.of("FLOW", "INTERRELATES_WITH"), service.getRecommendedEdgeTypes("ACTIVITY", "ACTIVITY"));
        assertEquals(new Dimension(120, 60), service.getDefaultSize("ACTIVITY"));
        // Asked with AND, the same ID the next check expects as DECISION's default variant.
        assertFalse(service.isSizeEditable("AND"));
        assertEquals("AND", service.getDefaultVariant("DECISION"));

        // Method support takes type objects, not IDs, so they come from the type() cache.
        List<PreferredOutput> top = service.getMethodSupport(type(ModelType.class, "PROCESS_MODEL"),
                type(SymbolType.class, "ACTIVITY"), MethodSupport.Direction.TOP);
        assertEquals("ROLE", top.get(0).getTargetSymbolType().getID());
        assertEquals("RACI_RESPONSIBLE", top.get(0).getEdgeType().getID());
        // Expected as reversed. The target is ROLE, and the default edge for ROLE to ACTIVITY
        // checked above is the same RACI_RESPONSIBLE.
        assertTrue(top.get(0).isReverse());
        // The same query for a swimlane model gives no suggestions.
        assertTrue(service.getMethodSupport(type(ModelType.class, "SWIMLANE_MODEL"),
                type(SymbolType.class, "ACTIVITY"), MethodSupport.Direction.TOP).isEmpty());
    }

    @Test
    void dudemeisterAnswersAllowedTypes() {
        assertEquals(List.of("GENERAL_MODEL", "PROCESS_MODEL", "SWIMLANE_MODEL"), ids(dudemeister.getAllowedModels()));
        // Sorted by ID rather than in the helper's order, which starts with PROCESS. It includes
        // CUSTOM, which the service's set for the same model type lacks.
        assertEquals(List.of("ACTIVITY", "BUSINESS_OBJECT", "CUSTOM", "DECISION", "NOTE", "PROCESS", "ROLE", "TEXT"),
                ids(dudemeister.getAllowedObjectTypesFor(type(ModelType.class, "PROCESS_MODEL"))));
        assertEquals(List.of("ACTIVITY", "CUSTOM", "DECISION", "NOTE", "ROLE", "TEXT"),
                ids(dudemeister.getAllowedObjectTypesFor(type(ModelType.class, "SWIMLANE_MODEL"))));
        assertTrue(dudemeister.isAllowedRelation(type(EdgeType.class, "FLOW")));
        assertFalse(dudemeister.isAllowedRelation(type(EdgeType.class, "CONSISTS_OF")));
        // All four RACI edges, in this order; the service's default edge for the same pair is the
        // first of them.
        assertEquals(List.of("RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED"),
                ids(dudemeister.getRecommendedRelationsBetween("ROLE", "ACTIVITY")));
    }

    @Test
    void dudemeisterAnswersPaperAndSwimlanes() {
        assertTrue(dudemeister.isPaperLayout());
        assertEquals(10, dudemeister.getGridSize());
        assertTrue(dudemeister.isSwimlaneSettingsEditable());
        // The outer and inner maps are keyed by SymbolType proxies. A lookup finds an entry only
        // because type() returns the very object the helper handed to the configuration.
        Map<SymbolType, EdgeTypeWithDirection> role = dudemeister.getDefaultSwimlaneSettings()
                .get(type(SymbolType.class, "ROLE"));
        EdgeTypeWithDirection toActivity = role.get(type(SymbolType.class, "ACTIVITY"));
        assertEquals("RACI_RESPONSIBLE", toActivity.getEdgeType().getID());
        assertEquals(SwimlaneRelationDirection.FORWARD, toActivity.getDirection());
        // Copied into a set because the order of the map's keys is not checked.
        assertEquals(Set.of("ACTIVITY", "PROCESS"),
                Set.copyOf(ids(List.copyOf(role.keySet()))));
    }
}
