package se.pelrabex.mt.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import galvovan.Application;

import se.pelrabex.features.impl.FeaturesService;

/**
 * The sign-in's ticket always gives the demo licence, on the program's path from the ticket to its features.
 */
class MTAuthTest {

    @AfterEach
    void signOut() {
        // Signing out and clearing the property after each test keeps one test's ticket and
        // variant setting out of the next test.
        MTAuth.shutdown();
        System.clearProperty(MTAuth.VARIANTS_PROPERTY);
    }

    @Test
    void ticketGivesTheDemoLicence() throws Exception {
        MTAuth.startProduct();
        assertTrue(features().isDemoLicense());
    }

    @Test
    void variantSettingCannotGrantALicence() throws Exception {
        // The licence claim is listed beside a real variant, so the features would show a licence
        // if the variant setting could add claims to the ticket.
        System.setProperty(MTAuth.VARIANTS_PROPERTY, "MODELING_TOOL," + FeaturesService.LICENSE_CLAIM);
        MTAuth.startCommandline("someone", "secret");
        assertTrue(features().isDemoLicense());
    }

    /** The features as the program makes them from the signed-in ticket. */
    private static FeaturesService features() throws Exception {
        // createFeatureService is private, so reflection reaches it and the features come from the
        // same path the program takes.
        Method create = Application.class.getDeclaredMethod("createFeatureService");
        create.setAccessible(true);
        return (FeaturesService) create.invoke(null);
    }
}
