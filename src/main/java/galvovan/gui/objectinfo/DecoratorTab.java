/*
 * Wraps another ObjectInfoTab in a collapsible card whose header bar shows the delegate's title
 * and icon and clickable edit, refresh and expand/collapse icons. Most tab methods are forwarded
 * to the delegate. The card listens to the shared model: tabs whose delegate is preloaded react to
 * state changes, the others to load events for their own tab type. Either way the card enables its
 * action icons and shows itself only when the delegate's updateInfo returns true.
 */
package galvovan.gui.objectinfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.HorizontalLayout;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DecoratorTab extends ObjectInfoTab implements ObjectInfoListener {

  private JComponent header;
  private ObjectInfoTab delegate;
  private JLabel headerTitle;
  private JLabel toggleLabel;
  private JLabel refreshLabel;
  private JLabel editLabel;
  private boolean expanded = true;

  
  /**
   * The delegate must be assigned before createHeader runs, because isEditable and isPreLoaded
   * forward to it. The edit icon exists only for editable delegates and the refresh icon only for
   * delegates that are not preloaded, so either field can stay null.
   */
  public DecoratorTab(ObjectInfoTab delegate) {
    super(null, delegate.getModel());
    this.delegate = delegate;
    setLayout(new BorderLayout());
    add(header = createHeader(isEditable(), !isPreLoaded()), BorderLayout.NORTH);
    add(delegate, BorderLayout.CENTER);
    delegate.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
    getModel().addObjectInfoListener(this);
  }

  @Override
  public TabType getTabType() {
    return delegate.getTabType();
  }

  @Override
  public boolean isPreLoaded() {
    return delegate.isPreLoaded();
  }

  @Override
  public void dispose() {
    delegate.dispose();
  }

  @Override
  public boolean isEditable() {
    return delegate.isEditable();
  }
  
  @Override
  public void edit() {
    delegate.edit();
  }

  @Override
  public void stateChanged(ObjectInfoEvent evt) {
    // Only preloaded delegates are handled here; non-preloaded ones are updated through
    // infoLoaded. A NONE state hides the card.
    if(getModel().getState() != ObjectInfoModel.State.NONE && isPreLoaded()) {
      if(refreshLabel != null)
        refreshLabel.setEnabled(true);
      if(editLabel != null) {
        // Editing is enabled only when the object sits in a current model whose workflow state is
        // not NEW.
        getModel().getCurrentModel().ifPresentOrElse(model -> {
          // If the model is NEW, it is not yet checked in.
          // Editing is not allowed
          if(model.getWorkflowState() != WorkflowState.NEW) {
            editLabel.setEnabled(true);
            // The label's bounds are not initialized at this point
            if(editLabel.getBounds().width == 0) {
              var bounds = editLabel.getBounds();
              // Gives an unlaid-out label a square size, e.g. bounds (0,0,0,20) become
              // (0,0,20,20).
              editLabel.setBounds(bounds.x, bounds.y, bounds.height, bounds.height);
            }
          } else
            editLabel.setEnabled(false);
        }, ()-> {
          // Objects, not contained within a model, can not be edited
          editLabel.setEnabled(false);
        });
      }
      // Preloaded delegates get no data, so visibility follows what the delegate reports for
      // (null, 0).
      setVisible(updateInfo(null, 0));
    } else
      setVisible(false);
  }

  @Override
  public void infoLoaded(ObjectInfoEvent evt) {
    // Several cards share one model, so each reacts only to events for the current object that
    // carry its own tab type.
    if(evt.getObject().equals(getModel().getCurrentObject()) && !isPreLoaded() && evt.getTabType() == getTabType()) {
      if(refreshLabel != null)
        refreshLabel.setEnabled(true);
      if(editLabel != null) {
        getModel().getCurrentModel().ifPresentOrElse(model -> {
          // If the model is NEW, it is not yet checked in.
          // Editing is not allowed
          if(model.getWorkflowState() != WorkflowState.NEW) {
            editLabel.setEnabled(true);
            // The label's bounds are not initialized at this point
            if(editLabel.getBounds().width == 0) {
              var bounds = editLabel.getBounds();
              editLabel.setBounds(bounds.x, bounds.y, bounds.height, bounds.height);
            }
          } else
            editLabel.setEnabled(false);
        }, ()-> {
          // Objects, not contained within a model, can not be edited
          editLabel.setEnabled(false);
        });
      }
      setVisible(updateInfo(evt.getData(), evt.getResultSize()));
    }
  }

  @Override
  public String getTitle() {
    return delegate.getTitle();
  }

  @Override
  public Icon getIcon() {
    return delegate.getIcon();
  }

  @Override
  public boolean updateInfo(Object data, int resultSize) {
    // The header is refreshed after the delegate has received the data, so it shows the title and
    // icon the delegate reports at that point.
    boolean shown = delegate.updateInfo(data, resultSize);
    headerTitle.setText(getTitle());
    headerTitle.setIcon(getIcon());
    return shown;
  }
  
  @Override
  public void disableUserInteraction() {
    delegate.disableUserInteraction();
  }

  public ObjectInfoTab getDelegate() {
    return delegate;
  }
  
  @Override
  protected void paintComponent(Graphics g) {
    // Paints a white card with a one-pixel light-gray outline and a solid gray band the height of
    // the header; the header panel is not opaque, so the band shows through it.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    
    g2.setColor(Color.WHITE);
    g2.fill(getBounds());
    g2.setColor(new Color(230, 230, 230));
    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    g2.fillRect(0, 0, getWidth(), header.getHeight());
  }

  /**
   * Lays out a padded header with the title on the left and the icons on the right in the order
   * edit, refresh, toggle. Swing sends a press to the deepest component that has mouse listeners,
   * so presses on the icons run their own actions, while presses elsewhere, including on the
   * title, reach the container and toggle the card.
   */
  private JComponent createHeader(boolean withEdit, boolean withRefresh) {
    JComponent container = new JPanel();
    container.setOpaque(false);
    container.setLayout(new BorderLayout());
    container.add(Box.createVerticalStrut(3), BorderLayout.NORTH);
    container.add(Box.createHorizontalStrut(5), BorderLayout.WEST);
    
    JComponent labelContainer = new JPanel();
    labelContainer.setOpaque(false);
    labelContainer.setLayout(new BorderLayout());
    headerTitle = new JLabel("");
    headerTitle.setFont(headerTitle.getFont().deriveFont(14f));
    headerTitle.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
    labelContainer.add(headerTitle, BorderLayout.CENTER);
    
    JPanel actionContainer = new JPanel(new HorizontalLayout());
    actionContainer.setOpaque(false);
    labelContainer.add(actionContainer, BorderLayout.EAST);
    
    if(withEdit) {
      createEditLabel();
      actionContainer.add(editLabel);
      actionContainer.add(Box.createHorizontalStrut(5));
    }
    if(withRefresh) {
      createRefreshLabel();
      actionContainer.add(refreshLabel);
      actionContainer.add(Box.createHorizontalStrut(5));
    }
    createToggleLabel();
    actionContainer.add(toggleLabel);
    
    container.add(labelContainer, BorderLayout.CENTER);
    container.add(Box.createHorizontalStrut(5), BorderLayout.EAST);
    container.add(Box.createVerticalStrut(3), BorderLayout.SOUTH);
    container.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        toggle();
      }

    });
    return container;
  }

  /**
   * For a non-preloaded delegate the icon is disabled until infoLoaded enables it again, and the
   * model is asked to reload this tab type; a preloaded delegate is simply re-run through
   * updateInfo.
   */
  private void createRefreshLabel() {
    refreshLabel = createActionLabel("refresh.png", new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if(!isPreLoaded()) {
          refreshLabel.setEnabled(false);
          getModel().reloadTab(getTabType(), true);
        } else
          updateInfo(null, 0);
      }
    });
  }

  private void createEditLabel() {
    editLabel = createActionLabel("pencil.png", new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        edit();
      }
    });
  }

  private void createToggleLabel() {
    toggleLabel = createActionLabel("navigate_open.png", new AbstractAction() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        toggle();
      }
    });
  }

  /**
   * Actions fire on mouse press, not on click. The enter and exit repaints make the icon redraw
   * its hover circle.
   */
  private JLabel createActionLabel(String iconName, Action action) {
    JLabel label = new JLabel("");
    label.setIcon(createActionIcon(iconName));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        action.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED, null));
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        label.repaint();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        label.repaint();
      }
    
    });
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    return label;
  }
  
  private Icon createActionIcon(String iconName) {
    // Icon names are resolved under the "icon:t16/" URL prefix.
    final Icon icon = new HiDpiIcon(URLS.createURL("icon:t16/" +iconName));
    return new Icon() {

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Draws a gray circle behind the icon while the mouse is over the label.
        if(UIUtil.getMousePosition(c) != null) {
          g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
          g.fillOval(x, y, getIconWidth(), getIconHeight());
        }
        icon.paintIcon(c, g, x  +2, y +1);
      }

      @Override
      public int getIconWidth() {
        // Adds a 4-pixel margin on each axis, e.g. a 16x16 icon becomes 20x20; the inner icon is
        // drawn at offset (2,1) within it.
        return icon.getIconWidth() + 4;
      }

      @Override
      public int getIconHeight() {
        return icon.getIconHeight() + 4;
      }
    
    };
  }

  /**
   * Only the delegate is removed or re-added; the header stays, so the card shrinks to its header
   * bar when collapsed. revalidate makes the parent lay the card out again.
   */
  public void toggle() {
    expanded = !expanded;
    if(expanded)
      add(delegate, BorderLayout.CENTER);
    else
      remove(delegate);
    toggleLabel.setIcon(createActionIcon(expanded ? "navigate_open.png" : "navigate_close.png"));
    revalidate();
  }
  
  
  
}
