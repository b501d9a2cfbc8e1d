/*
 * Checks UINaviBar: adding, moving, hiding, showing, activating and clearing panels, the listener
 * events each change sends, and how the bar lays out the panel buttons. Each test starts from a
 * bar built with a plain factory and 2 as its top size, holding panels a, b and c added in that
 * order. Every listener callback is appended to events as text. Since the first three entries are
 * always the adds from setup, later tests compare only the events from index 3 on.
 */
package se.pelrabex.mt.ui.navibar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UINaviBarTest {

    /**
     * The text of each callback in call order, such as "added a 0" or "moved c 2>0".
     */
    private final List<String> events = new ArrayList<>();
    private UINaviBar bar;
    private Panel a;
    private Panel b;
    private Panel c;

    @BeforeEach
    void setUp() {
        bar = new UINaviBar(new PlainFactory(), 2);
        bar.addNaviBarListener(new UINaviBarAdapter() {
            @Override
            public void added(UINaviPanel panel, int position) {
                // Position is the panel's index at the moment it is added.
                events.add("added " + panel.getTitle() + " " + position);
            }

            @Override
            public void removed(UINaviPanel panel, int position) {
                events.add("removed " + panel.getTitle() + " " + position);
            }

            @Override
            public void moved(UINaviPanel panel, int from, int to) {
                events.add("moved " + panel.getTitle() + " " + from + ">" + to);
            }

            @Override
            public void visibilityChanged(UINaviPanel panel, boolean isShown) {
                events.add((isShown ? "shown " : "hidden ") + panel.getTitle());
            }
        });
        a = new Panel("a");
        b = new Panel("b");
        c = new Panel("c");
        bar.addNaviPanel(a);
        bar.addNaviPanel(b);
        bar.addNaviPanel(c);
    }

    /**
     * Panel titles by index, lowest first.
     */
    private List<String> order() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < bar.getNaviPanelCount(); i++) {
            result.add(bar.getNaviPanel(i).getTitle());
        }
        return result;
    }

    @Test
    void panelsAreAddedInOrderAndShown() {
        assertEquals(List.of("a", "b", "c"), order());
        assertEquals(List.of("added a 0", "added b 1", "added c 2"), events);
        assertTrue(bar.isShowing(a) && bar.isShowing(b) && bar.isShowing(c));
        // Adding panels activates none of them.
        assertNull(bar.getActiveNaviPanel());
    }

    /** The panels' buttons as the bar lays them out: "L" large, "S" small, top to bottom. */
    private List<String> buttons() {
        List<String> result = new ArrayList<>();
        collect(bar, result);
        return result;
    }

    /**
     * Counts only buttons that have a tooltip. With the plain factory, top buttons carry the title
     * as text and bottom buttons only an icon (null here), so empty text marks a small button.
     */
    private void collect(Container container, List<String> result) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton button && button.getToolTipText() != null) {
                result.add((button.getText().isEmpty() ? "S " : "L ") + button.getToolTipText());
            } else if (child instanceof Container inner) {
                collect(inner, result);
            }
        }
    }

    @Test
    void theLastIndexIsOnTopAndTheFirstPanelsGetLargeButtons() {
        // The last index, c, is on top; with a top size of 2, c and b get large buttons and a gets
        // a small one.
        assertEquals(List.of("L c", "L b", "S a"), buttons());
        bar.hide(b);
        // The hidden b gets no button, and a moves up into the second large place.
        assertEquals(List.of("L c", "L a"), buttons());
        // Lowering the top size to 1 leaves only c large once b is shown again.
        bar.setPreferredTopSize(1);
        bar.show(b);
        assertEquals(List.of("L c", "S b", "S a"), buttons());
    }

    @Test
    void movingReordersAndTellsFromAndTo() {
        // Moving c to index 0 pushes a and b down to indexes 1 and 2.
        bar.moveNaviPanel(c, 0);
        assertEquals(List.of("c", "a", "b"), order());
        // An index past the end places the panel last, so 99 acts as 2 here.
        bar.moveNaviPanel(c, 99);
        assertEquals(List.of("a", "b", "c"), order());
        // b already sits at index 1, so this move sends no event and only the two moves of c are
        // recorded.
        bar.moveNaviPanel(b, 1);
        assertEquals(List.of("moved c 2>0", "moved c 0>2"), events.subList(3, events.size()));
    }

    @Test
    void hidingAndShowingAreToldOnlyOnChange() {
        // Hiding a panel that is already hidden sends no second event.
        bar.hide(b);
        bar.hide(b);
        assertFalse(bar.isShowing(b));
        bar.show(b);
        assertTrue(bar.isShowing(b));
        assertEquals(List.of("hidden b", "shown b"), events.subList(3, events.size()));
    }

    @Test
    void hidingTheActivePanelActivatesTheTopShownOne() {
        bar.setActive(a);
        assertSame(a, bar.getActiveNaviPanel());
        bar.hide(a);
        // c, at the last index, is the top shown panel, so it becomes active, and the hidden a is
        // told it lost focus.
        assertSame(c, bar.getActiveNaviPanel());
        assertTrue(a.lostFocus);
    }

    @Test
    void unknownOrDuplicatePanelsAreRefused() {
        // Adding a panel that is already in the bar, or adding null, throws; so does removing or
        // activating a panel that was never added.
        assertThrows(IllegalArgumentException.class, () -> bar.addNaviPanel(a));
        assertThrows(IllegalArgumentException.class, () -> bar.addNaviPanel(null));
        assertThrows(IllegalArgumentException.class, () -> bar.removeNaviPanel(new Panel("x")));
        assertThrows(IllegalArgumentException.class, () -> bar.setActive(new Panel("x")));
    }

    @Test
    void clearRemovesEveryPanel() {
        bar.setActive(b);
        bar.setPreferredTopSize(1);
        // Panels are removed from the last index down, each event carrying the index at removal;
        // the active panel is cleared, but the top size set before is kept.
        bar.clear();
        assertEquals(0, bar.getNaviPanelCount());
        assertNull(bar.getActiveNaviPanel());
        assertEquals(1, bar.getPreferredTopSize());
        assertEquals(List.of("removed c 2", "removed b 1", "removed a 0"), events.subList(3, events.size()));
    }

    @Test
    void theDividerStillPaintsWhenItsPainterIsRemoved() {
        // Setting a divider painter and then clearing it with null, followed by layout and
        // painting into an image, must finish without an exception; the test has no assertion.
        bar.paintUsingCurrentLookAndFeel(false);
        bar.setDividerPainter((g2, bounds) -> g2.fill(bounds));
        bar.setDividerPainter(null);
        bar.addNotify();
        bar.setSize(200, 400);
        bar.validate();
        BufferedImage image = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        bar.paint(g);
        g.dispose();
    }

    /**
     * A minimal panel: a label with its title as content, no icons, and a flag that is set when
     * focusLost is called.
     */
    private static class Panel implements UINaviPanel {

        private final String title;
        private final JLabel content;
        private boolean lostFocus;

        Panel(String title) {
            this.title = title;
            this.content = new JLabel(title);
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public Icon getMediumIcon() {
            return null;
        }

        @Override
        public Icon getSmallIcon() {
            return null;
        }

        @Override
        public JComponent getContent() {
            return content;
        }

        @Override
        public void focusLost() {
            lostFocus = true;
        }
    }

    /**
     * A factory that returns plain Swing components: top buttons show the title, bottom buttons
     * only the icon, and initializeDividerPainter does nothing.
     */
    private static class PlainFactory implements UINaviComponentFactory {

        @Override
        public void initializeDividerPainter(UINaviBar navi) {
        }

        @Override
        public AbstractButton createTopButton(UINaviBar bar, String title, Icon icon) {
            return new JButton(title, icon);
        }

        @Override
        public AbstractButton createBottomButton(UINaviBar bar, String title, Icon icon) {
            // The title is dropped here, so small buttons have empty text; the buttons helper
            // relies on this to tell them from large ones.
            return new JButton(icon);
        }

        @Override
        public JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon) {
            return new JMenuItem(title, icon);
        }

        @Override
        public JPanel createBottomPanel(UINaviBar bar) {
            return new JPanel();
        }

        @Override
        public JPanel createTopPanel(UINaviBar bar) {
            return new JPanel();
        }

        @Override
        public AbstractButton createOptionsMenuButton(UINaviBar bar) {
            return new JButton();
        }

        @Override
        public JPopupMenu createOptionMenu(UINaviBar bar) {
            return new JPopupMenu();
        }

        @Override
        public JSplitPane createSplitPane(UINaviBar bar) {
            return new JSplitPane();
        }

        @Override
        public JMenu createHideMenu(UINaviBar bar) {
            return new JMenu();
        }
    }
}
