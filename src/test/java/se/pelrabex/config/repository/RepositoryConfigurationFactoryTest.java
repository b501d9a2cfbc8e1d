/*
 * Checks that the repository configuration reader turns the bundled configurations (numbers 1 and
 * 2, the extended text and a demo resource) into the metamodel, recommendations, symbol sizes,
 * paper layouts, swimlanes and quickdraw buttons the assertions query, and that it refuses a
 * document type declaration with a SAXException. The read and write helpers join
 * loadWritableConfiguration and RepositoryConfigurationWriter over in-memory UTF-8 bytes. The
 * round-trip tests read a text, write it out, read that output again and compare the two results.
 * Writing the re-read configuration must give the identical string, so the writer's output must
 * not change after one pass.
 */
package se.pelrabex.config.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * Reading the shipped repository configurations, and the read, write, read-again round trip.
 */
class RepositoryConfigurationFactoryTest {

    /**
     * The text is encoded as UTF-8 bytes before reading, so the reader sees the bytes a file would
     * hold. The writable loader is used because write takes the concrete
     * RepositoryConfigurationImpl.
     */
    private static RepositoryConfigurationImpl read(String xml) throws Exception {
        return RepositoryConfigurationFactory.loadWritableConfiguration(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The writer's bytes are decoded with the same UTF-8 charset read encodes with, so
     * read(write(c)) keeps any non-ASCII text.
     */
    private static String write(RepositoryConfigurationImpl config) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RepositoryConfigurationWriter(out).createOutput(config);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void standardConfigurationHoldsTheMetamodel() throws Exception {
        IRepositoryConfiguration config = RepositoryConfigurationFactory.loadWritableConfiguration(1);

        assertEquals(Set.of("generalmodel", "processmodel", "swimlanemodel"), config.getAvailableModelTypes());
        assertTrue(config.getAvailableObjectTypes("processmodel").containsAll(Set.of("activity", "gateway", "role")));
        assertFalse(config.getAvailableObjectTypes("swimlanemodel").contains("businessobject"));
        // An unknown model type yields an empty set, not null, so callers can test it without a
        // null check.
        assertTrue(config.getAvailableObjectTypes("nosuchmodel").isEmpty());
        assertTrue(config.getAvailableRelationTypes().containsAll(Set.of("flow", "interrelateswith")));

        IRecommendation roleToActivity = config.getRecommendations().getRecommendation("role", "activity");
        assertEquals("raciresponsible", roleToActivity.getDefaultRelation());
        // With true the default relation comes first, followed by the other three. With false only
        // the default is dropped and the order of the rest is kept.
        assertEquals(List.of("raciresponsible", "raciaccountable", "raciconsulted", "raciinformed"),
                roleToActivity.getAllowedRelations(true));
        assertEquals(List.of("raciaccountable", "raciconsulted", "raciinformed"),
                roleToActivity.getAllowedRelations(false));
        // A pair with no default relation still yields a recommendation object, whose default is
        // null.
        assertNull(config.getRecommendations().getRecommendation("note", "role").getDefaultRelation());

        assertEquals(120, config.getSymbolSize("activity").getWidth());
        assertEquals(60, config.getSymbolSize("activity").getHeight());
        // A type with no size of its own falls back to the shared DEFAULT_SYMBOL_SIZE constant,
        // compared with equals.
        assertEquals(RepositoryConfigurationImpl.DEFAULT_SYMBOL_SIZE, config.getSymbolSize("capability"));
        assertEquals(config.getSymbolSize("activity"), config.getFrameSize("activity"));
        assertEquals("and", config.getDefaultAltSymbol("gateway"));

        assertTrue(config.isPaperLayoutEnabled());
        IPaperLayout layout = config.getPaperLayouts().get(0);
        assertTrue(layout.isDefault());
        assertEquals("mm", layout.getUnit());
        assertEquals(10f, layout.getMargin().getLeft());
        // assertInstanceOf returns the value already cast, so size can be used as a
        // PredefinedPaperSize directly.
        PredefinedPaperSize size = assertInstanceOf(PredefinedPaperSize.class, layout.getPaperSize());
        assertEquals("A4", size.getId());
        assertEquals("Landscape", size.getOrientation());

        ISwimlaneSetting swimlane = config.getSwimlaneSettings().get(0);
        assertEquals("role", swimlane.getObjectType());
        assertEquals("activity", swimlane.getRelations().get(0).getObjectType());
        assertEquals("raciresponsible", swimlane.getRelations().get(0).getRelationType());
        // The direction of this relation reads as null. The last test shows that a given
        // direction, FORWARD, is kept as its string.
        assertNull(swimlane.getRelations().get(0).getRelationDirection());

        QuickdrawSettings quickdraw = config.getQuickdrawSettings();
        assertTrue(config.isQuickdrawOn());
        // The swimlane model type overrides the default quickdraw buttons, while the process model
        // has no override of its own.
        assertTrue(quickdraw.isOverridenModelTypeEmpty("processmodel"));
        assertFalse(quickdraw.isOverridenModelTypeEmpty("swimlanemodel"));
        QuickdrawSettings.QuickdrawButton top = quickdraw.getDefault().get(0).getTop().get(0);
        assertEquals("role", top.getOutputType());
        assertTrue(top.isReverse());

        // A freshly loaded configuration here has no export data and is not marked updated.
        // Contrast this with the versionless text in the last test.
        assertNull(config.getExportData());
        assertFalse(config.isUpdated());
    }

    @Test
    void extendedAndDemoConfigurationsLoad() throws Exception {
        IRepositoryConfiguration extended = RepositoryConfigurationFactory.loadWritableConfiguration(2);
        assertTrue(extended.getAvailableModelTypes().containsAll(Set.of("processmodel", "organizationmodel")));
        // The numbered load and the text from getExtendedConfiguration must agree on model types,
        // which ties configuration 2 to that text.
        assertEquals(extended.getAvailableModelTypes(),
                read(RepositoryConfigurationFactory.getExtendedConfiguration()).getAvailableModelTypes());

        IRepositoryConfiguration demo = RepositoryConfigurationFactory.loadWritableConfiguration(
                RepositoryConfigurationFactory.class.getResourceAsStream("/demo/demo_rep_config.mtc"));
        assertTrue(demo.getAvailableModelTypes().contains("processmodel"));
    }

    @Test
    void aConfigurationDeclaringADocumentTypeIsRefused() {
        // The inline DOCTYPE declares an internal entity that the settings attribute refers to.
        // The reader must reject the whole document with SAXException instead of expanding the
        // entity.
        assertThrows(SAXException.class, () -> read("""
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE repositoryconfiguration [<!ENTITY name "Arial">]>
                <repositoryconfiguration version="1"><settings labelfont="&name;"/></repositoryconfiguration>
                """));
    }

    @Test
    void shippedConfigurationsSurviveWriteAndReadAgain() throws Exception {
        for (String xml : List.of(RepositoryConfigurationFactory.getStandardConfiguration(),
                RepositoryConfigurationFactory.getExtendedConfiguration())) {
            RepositoryConfigurationImpl first = read(xml);
            String written = write(first);
            RepositoryConfigurationImpl again = read(written);

            // written comes from one read and write. Writing the re-read configuration must
            // reproduce it character for character.
            assertEquals(written, write(again));
            assertEquals(first.getAvailableModelTypes(), again.getAvailableModelTypes());
            assertEquals(first.getAvailableObjectTypes("swimlanemodel"), again.getAvailableObjectTypes("swimlanemodel"));
            assertEquals(first.getRecommendations().getRecommendation("role", "activity").getAllowedRelations(true),
                    again.getRecommendations().getRecommendation("role", "activity").getAllowedRelations(true));
            // Paper layouts and swimlane settings are compared whole, through their equals
            // methods.
            assertEquals(first.getPaperLayouts(), again.getPaperLayouts());
            assertEquals(first.getSwimlaneSettings(), again.getSwimlaneSettings());
            assertEquals(first.getQuickdrawSettings().getDistanceToNewSymbol(),
                    again.getQuickdrawSettings().getDistanceToNewSymbol());
            assertEquals(first.isLayers(), again.isLayers());
        }
    }

    @Test
    void roundTripKeepsCustomSizesDirectionsVariantsAndExportData() throws Exception {
        String xml = """
                <repositoryconfiguration>
                  <objecttypes>
                    <objecttype id="gateway" defaultvariant="and"><disabledvariant id="or"/></objecttype>
                  </objecttypes>
                  <paperlayouts enabled="true">
                    <paperlayout name="Wide" unit="mm">
                      <margin left="5.5" right="5" top="5" bottom="5"/>
                      <customsize width="600" height="297"/>
                    </paperlayout>
                  </paperlayouts>
                  <swimlanes>
                    <swimlane objecttype="role">
                      <relation objecttype="activity" relationtype="raciinformed" direction="FORWARD"/>
                    </swimlane>
                  </swimlanes>
                  <exportdata createlanguages="true">AAEC</exportdata>
                </repositoryconfiguration>
                """;
        RepositoryConfigurationImpl old = read(xml);
        // The root element carries no version attribute, and reading such a text marks the
        // configuration as updated. The written text then reads back as not updated.
        assertTrue(old.isUpdated(), "a configuration without a version is brought up to date");

        RepositoryConfigurationImpl again = read(write(old));
        assertFalse(again.isUpdated());
        // Disabled variants come back as a set for gateway. A type with no disabled variants gives
        // null, not an empty set.
        assertEquals(Set.of("or"), again.getDisabledAltSymbols("gateway"));
        assertNull(again.getDisabledAltSymbols("activity"));
        // A customsize element becomes a CustomPaperSize rather than a predefined size, and it
        // keeps width 600 and height 297.
        CustomPaperSize size = assertInstanceOf(CustomPaperSize.class, again.getPaperLayouts().get(0).getPaperSize());
        assertEquals(600f, size.getWidth());
        assertEquals(297f, size.getHeigth());
        // The value 5.5 checks that a margin keeps its fraction through writing, not just whole
        // units.
        assertEquals(5.5f, again.getPaperLayouts().get(0).getMargin().getLeft());
        assertEquals("FORWARD", again.getSwimlaneSettings().get(0).getRelations().get(0).getRelationDirection());
        // The element text of exportdata comes back as exactly these three bytes, and its
        // createlanguages attribute comes back as the flag below.
        assertArrayEquals(new byte[] {0, 1, 2}, again.getExportData());
        assertTrue(again.isCreateLanguagesFromExportData());
    }
}
