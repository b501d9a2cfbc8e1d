/*
 * Tests how the product variant is chosen and when the demo limits apply. Reflection reaches
 * Application's non-public static getPreferredProductVariant, and FeaturesService is built
 * directly from a claims map, a variant and a version string.
 */
package se.pelrabex.features.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import galvovan.Application;

import se.pelrabex.features.impl.FeaturesService.ProductVariant;

/**
 * The product variant from the preferred claim, and the demo licence without the licence claim.
 */
class FeaturesServiceTest {

    /** Application.getPreferredProductVariant picks the variant. */
    @Test
    void preferredClaimChoosesTheVariant() throws Exception {
        // The arguments are the map of granted claims and the set of preferred variant names.
        Method choose = Application.class.getDeclaredMethod("getPreferredProductVariant", Map.class, Set.class);
        choose.setAccessible(true);

        Map<String, Object> both = Map.of("MODELING_TOOL", true, "LITE", true);
        // When both variants are claimed, the preference set decides which one is chosen.
        assertEquals(ProductVariant.LITE, choose.invoke(null, both, Set.of("LITE")));
        assertEquals(ProductVariant.MODELING_TOOL, choose.invoke(null, both, Set.of("MODELING_TOOL")));
        // With no preference the single claimed variant wins; with no claims at all the result is
        // MODELING_TOOL.
        assertEquals(ProductVariant.LITE, choose.invoke(null, Map.of("LITE", true), Set.of()));
        assertEquals(ProductVariant.MODELING_TOOL, choose.invoke(null, Map.of(), Set.of()));
    }

    @Test
    void withoutLicenceClaimItIsTheDemoLicence() {
        // These claims lack LICENSE_CLAIM, so the service counts as a demo, and each limit equals
        // its DEMO constant.
        FeaturesService demo = new FeaturesService(Map.of("MODELING_TOOL", true), ProductVariant.MODELING_TOOL, "1.0");
        assertTrue(demo.isDemoLicense());
        assertEquals(FeaturesService.DEMO_REPOSITORY_LIMIT, demo.getRepositoryLimits());
        assertEquals(FeaturesService.DEMO_MODEL_LIMIT, demo.getModelLimits());
        assertEquals(FeaturesService.DEMO_SYMBOL_LIMIT, demo.getSymbolLimits());

        // Any value under LICENSE_CLAIM, here "x", ends the demo, and the symbol limit becomes
        // Integer.MAX_VALUE.
        FeaturesService licensed = new FeaturesService(Map.of(FeaturesService.LICENSE_CLAIM, "x"),
                ProductVariant.MODELING_TOOL, "1.0");
        assertFalse(licensed.isDemoLicense());
        assertEquals(Integer.MAX_VALUE, licensed.getSymbolLimits());
    }
}
