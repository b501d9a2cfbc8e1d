package se.pelrabex.mt.ui.dialog;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A popup window shaped as a speech bubble whose arrow points at a spot. It can have OK and Cancel
 * buttons (without them, Enter confirms); Escape cancels. Confirming closes the popup only when {@link #isInputValid()} holds
 * (unless {@link #setCloseOnValidationError(boolean)} is left on, which then closes it as
 * cancelled). A popup may also close by itself when it loses the focus, which calls {@link #onHide()}.
 */
public abstract class UIPopup extends JDialog {

    private static final int ARROW = 10;
    private static final int PADDING = 10;
    private static final int ARC = 10;

    private final boolean hideOnFocusLost;
    private final JComponent buttonBar;
    private boolean hideable = true;
    private boolean closeOnValidationError = true;
    private boolean closing;
    private ShapeTools.Direction arrowDirection = ShapeTools.Direction.TOP;
    private int arrowOffset = -1;
    private Component invoker;

    /**
     * @param showButtons show OK and Cancel buttons
     * @param hideOnFocusLost close the popup (with {@link #onHide()}) when it loses the focus
     */
    protected UIPopup(boolean showButtons, boolean hideOnFocusLost) {
        this(null, showButtons, hideOnFocusLost);
    }

    protected UIPopup(Window owner, boolean showButtons, boolean hideOnFocusLost) {
        super(owner, ModalityType.MODELESS);
        this.hideOnFocusLost = hideOnFocusLost;
        setUndecorated(true);
        setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        ((JComponent) getContentPane()).setOpaque(false);

        if (showButtons) {
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            ok.addActionListener(e -> close(true));
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            cancel.addActionListener(e -> close(false));
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
            bar.setOpaque(false);
            bar.setBorder(BorderFactory.createEmptyBorder(PADDING, 0, 0, 0));
            bar.add(ok);
            bar.add(cancel);
            buttonBar = bar;
            getLayeredPane().add(bar);
            getRootPane().setDefaultButton(ok);
        } else {
            buttonBar = null;
            // Without buttons, Enter confirms what the popup shows (a list choice, for instance)
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm-popup");
            getRootPane().getActionMap().put("confirm-popup", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    close(true);
                }
            });
        }

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-popup");
        getRootPane().getActionMap().put("cancel-popup", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });

        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                Window opposite = e.getOppositeWindow();
                if (UIPopup.this.hideOnFocusLost && hideable && !closing && isVisible()
                        && (opposite == null || !isOwnedByThis(opposite))) {
                    closing = true;
                    dispose();
                    onHide();
                }
            }
        });
        applyInsets();
    }

    /** Called when the user confirms and the input is valid. */
    protected abstract void onConfirm();

    /** Called when the user cancels. */
    protected abstract void onCancel();

    /** Called when the popup closes because it lost the focus. */
    protected abstract void onHide();

    /**
     * Whether the input may be confirmed. Subclasses check their input here; the default accepts.
     */
    protected boolean isInputValid() {
        return true;
    }

    /**
     * Confirms or cancels and closes the popup. A confirmation with invalid input closes it as
     * cancelled when closing on validation errors is on, and otherwise leaves it open.
     */
    public void close(boolean confirm) {
        if (closing) {
            return;
        }
        if (confirm && !isInputValid()) {
            if (!closeOnValidationError) {
                return;
            }
            confirm = false;
        }
        closing = true;
        dispose();
        returnFocus();
        if (confirm) {
            onConfirm();
        } else {
            onCancel();
        }
    }

    /**
     * While false, losing the focus (for instance to a message box) does not close the popup.
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setCloseOnValidationError(boolean closeOnValidationError) {
        this.closeOnValidationError = closeOnValidationError;
    }

    /**
     * The side of the popup that carries the arrow: TOP puts the popup below the spot.
     */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        this.arrowDirection = direction;
        applyInsets();
    }

    /**
     * Shows the popup with its arrow at (x, y) in the invoker's coordinates, taking the focus.
     * Without an invoker the point is on the screen.
     */
    public void show(Component invoker, int x, int y) {
        show(invoker, x, y, true);
    }

    /**
     * Shows the popup with its arrow at (x, y) in the invoker's coordinates (on the screen without
     * an invoker).
     *
     * @param focus whether the popup takes the keyboard focus
     */
    public void show(Component invoker, int x, int y, boolean focus) {
        Point p = new Point(x, y);
        if (invoker != null) {
            SwingUtilities.convertPointToScreen(p, invoker);
        }
        closing = false;
        this.invoker = focus ? invoker : null;
        if (getWidth() == 0 || getHeight() == 0 || !isDisplayable()) {
            pack();
        }
        Dimension size = getSize();
        Rectangle bounds = switch (arrowDirection) {
            case BOTTOM -> new Rectangle(p.x - size.width / 2, p.y - size.height, size.width, size.height);
            case RIGHT -> new Rectangle(p.x - size.width, p.y - size.height / 2, size.width, size.height);
            default -> new Rectangle(p.x - size.width / 2, p.y, size.width, size.height);
        };
        GraphicsConfiguration screen = invoker != null ? UISwingUtils.getScreen(invoker) : UISwingUtils.defaultScreen();
        if (screen != null) {
            Rectangle s = screen.getBounds();
            bounds.x = Math.max(s.x, Math.min(bounds.x, s.x + s.width - bounds.width));
            bounds.y = Math.max(s.y, Math.min(bounds.y, s.y + s.height - bounds.height));
        }
        boolean vertical = arrowDirection == ShapeTools.Direction.RIGHT;
        arrowOffset = vertical ? p.y - bounds.y : p.x - bounds.x;
        setBounds(bounds);
        setFocusableWindowState(focus);
        applyShape();
        setVisible(true);
    }

    /** Gives the keyboard focus back to the component the popup was shown over. */
    private void returnFocus() {
        if (invoker != null && invoker.isShowing()) {
            Window window = SwingUtilities.getWindowAncestor(invoker);
            Component target = invoker.isFocusable() || window == null ? invoker : window.getMostRecentFocusOwner();
            if (target != null) {
                target.requestFocus();
            }
        }
    }

    private boolean isOwnedByThis(Window w) {
        for (Window owner = w.getOwner(); owner != null; owner = owner.getOwner()) {
            if (owner == this) {
                return true;
            }
        }
        return false;
    }

    private void applyInsets() {
        int top = PADDING, left = PADDING, bottom = PADDING, right = PADDING;
        switch (arrowDirection) {
            case BOTTOM -> bottom += ARROW;
            case RIGHT -> right += ARROW;
            default -> top += ARROW;
        }
        getRootPane().setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        getRootPane().revalidate();
    }

    /**
     * The bubble: a rounded rectangle inside the arrow margin, with the arrow at the spot.
     */
    private Shape createBubble(int w, int h) {
        boolean vertical = arrowDirection == ShapeTools.Direction.RIGHT;
        int length = vertical ? h : w;
        int at = arrowOffset < 0 ? length / 2 : Math.max(ARC + ARROW, Math.min(arrowOffset, length - ARC - ARROW));
        Polygon arrow = new Polygon();
        Rectangle body;
        switch (arrowDirection) {
            case BOTTOM -> {
                body = new Rectangle(0, 0, w - 1, h - 1 - ARROW);
                arrow.addPoint(at - ARROW, h - 1 - ARROW);
                arrow.addPoint(at, h - 1);
                arrow.addPoint(at + ARROW, h - 1 - ARROW);
            }
            case RIGHT -> {
                body = new Rectangle(0, 0, w - 1 - ARROW, h - 1);
                arrow.addPoint(w - 1 - ARROW, at - ARROW);
                arrow.addPoint(w - 1, at);
                arrow.addPoint(w - 1 - ARROW, at + ARROW);
            }
            default -> {
                body = new Rectangle(0, ARROW, w - 1, h - 1 - ARROW);
                arrow.addPoint(at - ARROW, ARROW);
                arrow.addPoint(at, 0);
                arrow.addPoint(at + ARROW, ARROW);
            }
        }
        Area bubble = new Area(new RoundRectangle2D.Float(body.x, body.y, body.width, body.height, ARC, ARC));
        bubble.add(new Area(arrow));
        return bubble;
    }

    private void applyShape() {
        GraphicsDevice device = getGraphicsConfiguration() == null ? null : getGraphicsConfiguration().getDevice();
        if (device != null && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            setShape(createBubble(getWidth() + 1, getHeight() + 1));
        }
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = new JRootPane() {
            @Override
            protected LayoutManager createRootLayout() {
                return new RootLayout() {
                    @Override
                    public Dimension preferredLayoutSize(Container parent) {
                        Dimension d = super.preferredLayoutSize(parent);
                        if (buttonBar != null) {
                            Dimension bar = buttonBar.getPreferredSize();
                            d.height += bar.height;
                            d.width = Math.max(d.width, bar.width + getInsets().left + getInsets().right);
                        }
                        return d;
                    }

                    @Override
                    public void layoutContainer(Container parent) {
                        super.layoutContainer(parent);
                        if (buttonBar != null) {
                            Component content = getContentPane();
                            Rectangle r = content.getBounds();
                            int barHeight = buttonBar.getPreferredSize().height;
                            content.setBounds(r.x, r.y, r.width, Math.max(0, r.height - barHeight));
                            buttonBar.setBounds(r.x, r.y + r.height - barHeight, r.width, barHeight);
                        }
                    }
                };
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(getParent() != null ? getParent().getBackground() : UIColorScheme.PELRABEX_BACKGROUND);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Shape bubble = createBubble(getWidth(), getHeight());
                g2.setColor(UIColorScheme.PELRABEX_BACKGROUND);
                g2.fill(bubble);
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(UIColorScheme.PELRABEX_BORDER_COLOR);
                g2.draw(bubble);
                g2.dispose();
            }
        };
        rootPane.setOpaque(true);
        return rootPane;
    }
}
