/*
 * Checks that VariablesDialog.write turns name-value rows into text that VariablesDialog.read
 * gives back as Properties, for names with spaces, values with ':' and '=', non-ASCII letters, a
 * repeated name, and null text.
 */
package se.pelrabex.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class VariablesDialogTest {

    @Test
    void variablesSurviveTheirTextFormIncludingSpecialCharacters() {
        String text = VariablesDialog.write(List.of(new String[]{"server url", "https://x.example/a=b"},
            new String[]{"owner", "Åsa Öberg"}));
        Properties read = VariablesDialog.read(text);
        assertEquals("https://x.example/a=b", read.getProperty("server url"));
        assertEquals("Åsa Öberg", read.getProperty("owner"));
    }

    @Test
    void aLaterRowOfTheSameNameWins() {
        Properties read = VariablesDialog.read(VariablesDialog.write(List.of(new String[]{"a", "1"},
            new String[]{"a", "2"})));
        assertEquals("2", read.getProperty("a"));
    }

    @Test
    void noStoredVariablesReadAsNone() {
        // Passing null to read gives an empty Properties rather than an exception.
        assertTrue(VariablesDialog.read(null).isEmpty());
    }
}
