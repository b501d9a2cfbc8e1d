/*
 * Checks how ContextMenu turns modeling actions into entries of a given menu. A plain action
 * becomes an item carrying the action's name, an action with a selected state becomes a checkbox
 * item, and a group becomes a submenu holding its children. A second test checks that a lazy group
 * loads its children only when its submenu is first selected, and that it does not add them again
 * when the submenu is reopened.
 */
package se.pelrabex.mt.shell.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;

class ContextMenuTest {

    /**
     * Wraps a Swing action with an empty handler, so only its name matters to the menu.
     */
    private static ModelingAction action(String name) {
        return new ModelingAction(new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    @Test
    void groupsBecomeSubmenusAndToggleActionsCheckboxes() {
        ModelingAction toggle = action("Toggle");
        // With SELECTED_KEY set, this action is expected to show up as a JCheckBoxMenuItem.
        toggle.getSwingAction().putValue(Action.SELECTED_KEY, Boolean.TRUE);
        ModelingActionGroup group = new ModelingActionGroup("Group", null, List.of(action("Inner")), true);
        JMenu tools = new JMenu("Tools");

        new ContextMenu().add(List.of(action("Plain"), toggle, group), tools);

        // There are three entries in input order, because the group adds one submenu entry rather
        // than one entry per child.
        assertEquals(3, tools.getItemCount());
        assertEquals("Plain", tools.getItem(0).getText());
        assertInstanceOf(JCheckBoxMenuItem.class, tools.getItem(1));
        JMenu submenu = assertInstanceOf(JMenu.class, tools.getItem(2));
        assertEquals("Inner", submenu.getItem(0).getText());
    }

    @Test
    void aLazyGroupLoadsItsActionsWhenItsMenuOpens() {
        AtomicInteger loads = new AtomicInteger();
        // The counter records each call of loadChildren, so the test can tell when the children
        // are loaded and how often.
        LazyModelingActionGroup lazy = new LazyModelingActionGroup("Lazy", null, true) {
            @Override
            public List<ModelingAction> loadChildren() {
                loads.incrementAndGet();
                return List.of(action("Loaded"));
            }
        };
        JMenu tools = new JMenu("Tools");
        new ContextMenu().add(List.of(lazy), tools);

        JMenu submenu = (JMenu) tools.getItem(0);
        // Adding the lazy group to the menu loads nothing yet.
        assertEquals(0, loads.get());
        // Selecting a JMenu fires the menu-selected event it gets when it opens, and that is
        // expected to trigger the first load.
        submenu.setSelected(true);
        assertEquals(1, loads.get());
        assertEquals("Loaded", submenu.getItem(0).getText());
        // Closing and reopening must not load again, so the item count stays at 1 instead of
        // growing to 2.
        submenu.setSelected(false);
        submenu.setSelected(true);
        assertEquals(1, submenu.getItemCount());
    }
}
