package se.pelrabex.mt.ui.navibar;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * Creates the parts of a {@link UINaviBar}, so an application can give the bar its own look.
 */
public interface UINaviComponentFactory {

    /** Sets up the painting of the divider between the content and the buttons. */
    void initializeDividerPainter(UINaviBar navi);

    /** A large button of a panel, stacked under the content. */
    AbstractButton createTopButton(UINaviBar bar, String title, Icon icon);

    /** A small button of a panel, in the bottom row. */
    AbstractButton createBottomButton(UINaviBar bar, String title, Icon icon);

    /** A menu entry of a panel in the options menu. */
    JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon);

    /** The bottom row, holding the small buttons and the options button. */
    JPanel createBottomPanel(UINaviBar bar);

    /** The panel holding the active panel's content. */
    JPanel createTopPanel(UINaviBar bar);

    /** The button that opens the options menu. */
    AbstractButton createOptionsMenuButton(UINaviBar bar);

    /** The options menu; the factory may add entries with {@link UINaviBar#addMenu}. */
    JPopupMenu createOptionMenu(UINaviBar bar);

    /** The split pane between the content and the buttons. */
    JSplitPane createSplitPane(UINaviBar bar);

    /** The submenu that shows or hides panels. */
    JMenu createHideMenu(UINaviBar bar);
}
