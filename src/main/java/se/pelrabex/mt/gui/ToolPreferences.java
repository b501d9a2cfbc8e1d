/*
 * Shows a popup list of Action items over a Swing root pane by putting a transparent, root-sized
 * component on the root pane's layered pane. The constructor adds the hidden overlay and its list
 * once. show fills the list from the given actions, places it below the source component and makes
 * the overlay visible. A mouse release outside the list, or on a row, hides it again; a release on
 * a row first fires the selected action. The overlay stays attached until dispose removes it.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class ToolPreferences extends JComponent {

  private final DropShadowBorder mShadowBorder = new DropShadowBorder();

  private final JList mList;
  private JComponent mSource;
  private JRootPane rootPane;

  /**
   * The layout is null because show places the list with setBounds. The overlay goes on layer 50,
   * above the default layer (0) and below the palette layer (100), and stays hidden until show is
   * called.
   */
  public ToolPreferences(JRootPane rootPane) {
    this.rootPane = rootPane;
    setLayout(null);

    mList = new JList();
    add(mList);
    setOpaque(false);

    setVisible(false);
    JLayeredPane pane = rootPane.getLayeredPane();
    pane.add(this, Integer.valueOf(JLayeredPane.DEFAULT_LAYER + 50));

    mList.setCellRenderer(new PreferencesRenderer());
    mList.setBorder(UIManager.getBorder("PopupMenu.border"));
    addListeners();
  }

  public void dispose() {
    JLayeredPane pane = rootPane.getLayeredPane();
    pane.remove(this);
  }

  /**
   * Vertical gap in pixels between the bottom of the source and the top of the list: 4 when
   * Application.MAC_OS_X is set, otherwise 46.
   */
  private static final int MENU_OFFSET = Application.MAC_OS_X ? 4 : 46;

  public void show(JComponent source, List<Action> aButtons) {
    // The overlay is stretched over the whole root pane, so a release anywhere outside the list
    // reaches the overlay's own mouse listener and closes it.
    setLocation(0, 0);
    setSize(rootPane.getSize());
    mSource = source;
    Point location =
            SwingUtilities.convertPoint(source.getParent(), source.getLocation(),
                                        rootPane.getContentPane());

    DefaultListModel model = new DefaultListModel();
    for (Action action : aButtons) {
      model.addElement(action);
    }
    mList.setModel(model);

    Dimension size = mList.getPreferredSize();

    size.width = Math.max(170, size.width);

    // mList.getWidth() is the width set by the previous show, or zero on the first call.
    int mX = location.x - mList.getWidth();
    int mY = location.y + MENU_OFFSET + source.getHeight();

    // keep the list inside the root pane
    if (mX + size.width > rootPane.getWidth()) {
      // Example: a root pane 800 wide, a list 200 wide and mX 700 give 900 > 800, so mX becomes
      // max(800 - 200 - 10, 0) = 590.
      mX = Math.max(rootPane.getWidth() - size.width - 10, 0);
    }

    mList.setBounds(mX, mY, size.width, size.height);

    setVisible(true);
  }

  private void close() {
    setVisible(false);
  }

  private int tooltipDelay;

  private void addListeners() {
    addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(MouseEvent e) {
        close();
      }
    });
    mList.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(MouseEvent aE) {
        // The action runs later on the event thread, after the current release has been
        // dispatched. The overlay closes whether or not a row was selected.
        SwingUtilities.invokeLater(() -> {
          Action selected = (Action) mList.getSelectedValue();
          if (selected != null) {
            // 1001 is ActionEvent.ACTION_PERFORMED, and the component passed to show is the event
            // source.
            selected.actionPerformed(new ActionEvent(mSource, 1001, "clicked"));
          }
          close();
        });
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // ToolTipManager is shared by the whole application, so while the pointer is over the
        // list, every tooltip stays up indefinitely. mouseExited restores the delay saved here.
        tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
        mList.setToolTipText(null);
      }

    });
    mList.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        JList l = (JList) e.getSource();
        ListModel m = l.getModel();
        // locationToIndex returns the nearest row, or -1 for an empty list. An Action without
        // SHORT_DESCRIPTION leaves the earlier tooltip text in place.
        int index = l.locationToIndex(e.getPoint());
        if (index > -1) {
          Object element = m.getElementAt(index);
          if (element instanceof Action) {
            String tooltip = (String) ((Action) element).getValue(Action.SHORT_DESCRIPTION);
            if (tooltip != null) {
              l.setToolTipText(tooltip);
            }
          }
        } else {
          l.setToolTipText(null);
        }
      }
    });
  }

  private class PreferencesRenderer extends UIListCellRenderer {
    private final Font font = UIManager.getFont("Menu.font");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {

      // The superclass sets the default colors first. Only Action values then get their name,
      // small icon, menu font, a 10-pixel icon gap, and the selection color when isHover reports
      // the row.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value instanceof Action) {
        String text = (String) ((Action) value).getValue(Action.NAME);
        Icon icon = (Icon) ((Action) value).getValue(Action.SMALL_ICON);
        setIcon(icon);
        setFont(font);
        setText(text);
        setIconTextGap(10);
        if (isHover(list, index)) {
          setBackground(UIColorScheme.PELRABEX_SELECTION);
        }
      }

      return this;
    }
  }
}
