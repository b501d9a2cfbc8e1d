package se.pelrabex.features.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.features.impl.FeaturesService.FeaturesEnum;
import se.pelrabex.features.impl.FeaturesService.ProductVariant;

/**
 * The product variant from the claims and the preferred claim, the demo licence, and each variant's features.
 */
class FeaturesServiceTest {

    @Test
    void variantsComeFromTheClaims() {
        assertEquals(EnumSet.allOf(ProductVariant.class),
                ProductVariant.getVariantsFromClaims(Map.of("MODELING_TOOL", true, "LITE", true)));
        assertEquals(Set.of(ProductVariant.LITE), ProductVariant.getVariantsFromClaims(Map.of("LITE", true)));
        assertTrue(ProductVariant.getVariantsFromClaims(Map.of()).isEmpty());
    }

    /** Application.getPreferredProductVariant picks the variant; skipped while Application is not built. */
    @Test
    void preferredClaimChoosesTheVariant() throws Exception {
        Class<?> application;
        try {
            application = Class.forName("galvovan.Application", false, getClass().getClassLoader());
        } catch (ClassNotFoundException ex) {
            application = null;
        }
        assumeTrue(application != null, "galvovan.Application is not built yet");
        Method choose = application.getDeclaredMethod("getPreferredProductVariant", Map.class, Set.class);
        choose.setAccessible(true);

        Map<String, Object> both = Map.of("MODELING_TOOL", true, "LITE", true);
        assertEquals(ProductVariant.LITE, choose.invoke(null, both, Set.of("LITE")));
        assertEquals(ProductVariant.MODELING_TOOL, choose.invoke(null, both, Set.of("MODELING_TOOL")));
        assertEquals(ProductVariant.LITE, choose.invoke(null, Map.of("LITE", true), Set.of()));
        assertEquals(ProductVariant.MODELING_TOOL, choose.invoke(null, Map.of(), Set.of()));
    }

    @Test
    void withoutLicenceClaimItIsTheDemoLicence() {
        FeaturesService demo = new FeaturesService(Map.of("MODELING_TOOL", true), ProductVariant.MODELING_TOOL, "1.0");
        assertTrue(demo.isDemoLicense());
        assertEquals(FeaturesService.DEMO_REPOSITORY_LIMIT, demo.getRepositoryLimits());
        assertEquals(FeaturesService.DEMO_MODEL_LIMIT, demo.getModelLimits());
        assertEquals(FeaturesService.DEMO_SYMBOL_LIMIT, demo.getSymbolLimits());

        FeaturesService licensed = new FeaturesService(Map.of(FeaturesService.LICENSE_CLAIM, "x"),
                ProductVariant.MODELING_TOOL, "1.0");
        assertFalse(licensed.isDemoLicense());
        assertEquals(Integer.MAX_VALUE, licensed.getSymbolLimits());
    }

    @Test
    void modelingToolHasEveryFeature() {
        FeaturesService features = new FeaturesService(Map.of(), ProductVariant.MODELING_TOOL, "1.0");
        assertEquals(EnumSet.allOf(FeaturesEnum.class), features.getEnabledFeatures());
        assertTrue(features.isMultipleLocalReposEnabled());
        assertTrue(features.isRemoteReposEnabled());
        assertTrue(features.isPublishEnabled());
        assertTrue(features.isEditLayersEnabled());
        assertEquals("MODELING_TOOL", features.getClientModeForProductVariant());
        assertEquals("Modeling Tool 1.0", features.getProductTitle());
    }

    @Test
    void liteHasThePlainModelingFeaturesOnly() {
        FeaturesService features = new FeaturesService(Map.of(), ProductVariant.LITE, "1.0");
        assertEquals(EnumSet.of(FeaturesEnum.GRID, FeaturesEnum.SHOW_LABEL, FeaturesEnum.CONSTRAIN_PROPORTIONS),
                features.getEnabledFeatures());
        assertTrue(features.isGridEnabled());
        assertFalse(features.isMultipleLocalReposEnabled());
        assertFalse(features.isRemoteReposEnabled());
        assertFalse(features.isPublishEnabled());
        assertFalse(features.isAdminToolEnabled());
        assertEquals("LITE", features.getClientModeForProductVariant());
    }
}
