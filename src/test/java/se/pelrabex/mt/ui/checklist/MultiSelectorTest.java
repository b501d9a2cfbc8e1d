/*
 * Checks MultiSelector, a checklist that loads its items through a SwingWorker and reports the
 * checked ones. Source serves three fixed items both as data source and as viewer, and a latch can
 * hold back its ID load so that a test can act while loading is still in progress. Each test waits
 * until the load has finished and the table has rows. It then checks that the result follows the
 * source's own selection, a pre-selection made before or after loading, or rows checked in the
 * table.
 */
package se.pelrabex.mt.ui.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MultiSelectorTest {

    /** An item: the pre-selected copy and the loaded one are equal by ID but not the same object. */
    record Item(String id, String title) {
    }

    /**
     * Serves as both data source and item viewer: items are looked up in the fixed list, titles
     * are the filter text, and no item is editable or removable.
     */
    private static class Source implements UIChecklistDataSource<String, Item>, UIChecklistItemViewer<Item> {

        /**
         * Three fixed items with IDs 1 to 3; the tests compare results against these very
         * instances.
         */
        final List<Item> items = List.of(new Item("1", "Alpha"), new Item("2", "Beta"), new Item("3", "Gamma"));
        final Set<String> selectedIDs;
        /**
         * Holds loadAllIDs back until it is counted down; with loadAtOnce it is open from the
         * start.
         */
        final CountDownLatch release = new CountDownLatch(1);

        Source(Set<String> selectedIDs, boolean loadAtOnce) {
            this.selectedIDs = selectedIDs;
            if (loadAtOnce) {
                release.countDown();
            }
        }

        @Override
        public List<String> loadAllIDs() throws Exception {
            // Blocks until the latch opens; the test that pre-selects during loading relies on
            // this to act before any IDs arrive.
            release.await();
            return items.stream().map(Item::id).toList();
        }

        @Override
        public Set<String> loadSelectedIDs() {
            return selectedIDs;
        }

        @Override
        public Set<String> loadFilteredIDs(String pattern) {
            // Returns no IDs for any pattern, while filter below matches a case-sensitive
            // substring of the title.
            return Set.of();
        }

        @Override
        public boolean filter(Item item, String pattern) {
            return item.title().contains(pattern);
        }

        @Override
        public List<Item> loadItemsFromIDs(List<String> ids) {
            // Returns items in the fixed list's order, not in the order of ids, and skips unknown
            // IDs.
            return items.stream().filter(i -> ids.contains(i.id())).toList();
        }

        @Override
        public String getIDFromItem(Item item) {
            return item.id();
        }

        @Override
        public Icon getIcon(Item item) {
            return null;
        }

        @Override
        public String getTitle(Item item) {
            return item.title();
        }

        @Override
        public String getTooltip(Item item) {
            return "";
        }

        @Override
        public String getDescription(Item item) {
            return "";
        }

        @Override
        public boolean isEditable(Item item) {
            return false;
        }

        @Override
        public boolean isRemovable(Item item) {
            return false;
        }
    }

    /** Waits for the load and for its results to reach the list (SwingWorker hands them over a little later). */
    private static void awaitLoad(MultiSelector<?, ?> selector) throws Exception {
        // get() waits for the worker's background part and rethrows any failure in it. The table
        // can still be empty at that point, because the results reach it later on the event
        // thread.
        selector.getLoadWorker().get();
        JTable table = table(selector);
        int[] rows = { 0 };
        // Reads the row count on the event thread every 10 ms, at most 500 times (about five
        // seconds), and stops at the first non-zero count; if the table stays empty it returns
        // without failing.
        for (int i = 0; i < 500 && rows[0] == 0; i++) {
            Thread.sleep(10);
            SwingUtilities.invokeAndWait(() -> rows[0] = table.getRowCount());
        }
    }

    private static JTable table(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTable t) {
                return t;
            }
            // Searches depth first and returns the first JTable found; the nested search runs a
            // second time for the branch that holds the table.
            if (c instanceof Container inner && table(inner) != null) {
                return table(inner);
            }
        }
        return null;
    }

    @Test
    void withoutPreSelectionTheSourcesSelectedItemsAreTheResult() throws Exception {
        // The LinkedHashSet keeps 3 before 1, and the result is expected in that order: Gamma,
        // then Alpha.
        Source source = new Source(new LinkedHashSet<>(List.of("3", "1")), true);
        MultiSelector<String, Item> selector = new MultiSelector<>(source, source, "Items", null);
        awaitLoad(selector);
        assertEquals(List.of(source.items.get(2), source.items.get(0)), selector.getSelectedContent());
    }

    @Test
    void preSelectionReplacesTheSourcesSelectionAndKeepsTheGivenObjects() throws Exception {
        Source source = new Source(Set.of("1", "2", "3"), true);
        // The same source is passed through a GroupSelector, which exercises the other
        // constructor.
        MultiSelector<String, Item> selector = new MultiSelector<>(new GroupSelector<>(source, source), "Items", null);
        awaitLoad(selector);
        // This Beta equals the loaded one by its record fields but is a different object, so
        // assertSame proves that the given object is returned rather than the loaded copy.
        Item beta = new Item("2", "Beta");
        SwingUtilities.invokeAndWait(() -> selector.setPreSelected(List.of(beta)));
        List<Item> result = selector.getSelectedContent();
        assertEquals(1, result.size());
        // Pre-selecting only Beta drops Alpha and Gamma, which the source had selected.
        assertSame(beta, result.get(0));
    }

    @Test
    void preSelectionMadeWhileLoadingSurvivesTheLoad() throws Exception {
        Source source = new Source(Set.of("1", "2", "3"), false);
        MultiSelector<String, Item> selector = new MultiSelector<>(source, source, "Items", null);
        // Pre-selects while loadAllIDs is still blocked, before the latch is opened.
        SwingUtilities.invokeAndWait(() -> selector.setPreSelected(List.of(source.items.get(0))));
        source.release.countDown();
        awaitLoad(selector);
        // The source's own selection of all three items must not override the earlier
        // pre-selection.
        assertEquals(List.of(source.items.get(0)), selector.getSelectedContent());
    }

    @Test
    void checkingAndUncheckingRowsChangesTheResult() throws Exception {
        Source source = new Source(Set.of(), true);
        MultiSelector<String, Item> selector = new MultiSelector<>(source, source, "Items", null);
        awaitLoad(selector);
        SwingUtilities.invokeAndWait(() -> selector.setPreSelected(List.of(source.items.get(0))));
        JTable table = table(selector);
        List<List<Item>> results = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Setting column 0 to true on row 2 checks Gamma, and setting it to false on row 0
            // unchecks the pre-selected Alpha, so only Gamma remains.
            table.setValueAt(true, 2, 0);
            table.setValueAt(false, 0, 0);
            results.add(selector.getSelectedContent());
            // setNoneSelected clears every check, so the second result is empty.
            selector.setNoneSelected();
            results.add(selector.getSelectedContent());
        });
        assertEquals(List.of(source.items.get(2)), results.get(0));
        assertTrue(results.get(1).isEmpty());
    }
}
