package se.pelrabex.mt.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.features.impl.FeaturesService;

/**
 * The sign-in stand-in's ticket always gives the demo licence.
 */
class MTAuthTest {

    @AfterEach
    void signOut() {
        MTAuth.shutdown();
        System.clearProperty(MTAuth.VARIANTS_PROPERTY);
    }

    @Test
    void ticketGivesTheDemoLicence() {
        MTAuth.startProduct();
        assertTrue(features().isDemoLicense());
    }

    @Test
    void variantSettingCannotGrantALicence() {
        System.setProperty(MTAuth.VARIANTS_PROPERTY, "MODELING_TOOL,LITE," + FeaturesService.LICENSE_CLAIM);
        MTAuth.startCommandline("someone", "secret");
        assertTrue(features().isDemoLicense());
    }

    private static FeaturesService features() {
        return new FeaturesService(new HashMap<>(MTAuth.getProductTicket().getClaims()),
                FeaturesService.ProductVariant.MODELING_TOOL, "test");
    }
}
