package se.pelrabex.mt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        System.clearProperty(MTAuth.SERVER_FOLDER_PROPERTY);
    }

    @Test
    void serverFolderIsListedWithAnIdThatNamesAFile() {
        System.setProperty(MTAuth.SERVER_FOLDER_PROPERTY, "/tmp/some/server");
        MTAuth.startProduct();
        var servers = MTAuth.getProductTicket().getServers();
        assertEquals(1, servers.size());
        assertEquals("server", servers.get(0).getName());
        // the server tab keeps its settings in a file named after the id
        assertFalse(servers.get(0).getID().contains("/"));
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
