/*
 * Checks that ObjectInfoSettings writes the tab order and visibility edited in its table back to
 * ApplicationProfileDudemeister. The test moves the third tab to the top with the panel's first
 * action button, unticks the tab that now follows it, saves, and then rereads the profile's list.
 */
package galvovan.gui.objectinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.ApplicationProfileDudemeister;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ObjectInfoSettingsTest {

    /**
     * Walks the component tree depth first and adds every descendant of the type to the given
     * list, in the order each container returns its children, so the first entry is the first
     * match met.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                find(container, type, found);
            }
        }
        return found;
    }

    @Test
    void savedOrderAndVisibilityAreWhatTheProfileGivesBack() {
        try {
            // The Error thrown when a factory is already installed in this JVM is swallowed, so
            // the test runs the same whether it runs alone or after others.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadySet) {
            // the application's factory is set once per JVM
        }
        List<OrderedObjectTabType> before = ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes();
        TabType first = before.get(0).getType();
        // The profile must hold at least three tab types, or get(2) throws before the panel is
        // built.
        TabType third = before.get(2).getType();

        ObjectInfoSettings settings = new ObjectInfoSettings();
        JTable table = find(settings, JTable.class, new ArrayList<>()).get(0);
        List<JButton> buttons = find(settings, JButton.class, new ArrayList<>()).stream()
                .filter(b -> b.getAction() != null).toList(); // up, down; not the scroll bar arrows
        // move the third tab up twice, to the top
        table.getSelectionModel().setSelectionInterval(2, 2);
        buttons.get(0).doClick();
        // Two clicks reach the top only if the selection follows the moved row: row 2 goes to row
        // 1, then row 1 goes to row 0.
        buttons.get(0).doClick();
        // hide the tab that is now second (the former first)
        table.setValueAt(false, 1, 0);
        // The profile is read again only after this call, so the asserts check what the save
        // wrote.
        settings.saveSettings();

        List<OrderedObjectTabType> after = ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes();
        assertEquals(third, after.get(0).getType());
        assertTrue(after.get(0).isVisible());
        assertEquals(first, after.get(1).getType());
        assertFalse(after.get(1).isVisible());
        // Hiding a tab must not drop it: the saved list still holds one entry for each TabType
        // value.
        assertEquals(TabType.values().length, after.size());
    }
}
