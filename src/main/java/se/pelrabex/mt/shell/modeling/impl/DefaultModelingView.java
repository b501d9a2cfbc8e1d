/*
 * Holds a toolbar above a scroll pane whose inner Canvas paints the model, scaled by a zoom
 * percentage, and converts between model and canvas coordinates. Painting draws, in order, the
 * grid, page margins, the plug-in model renderer, the drop target, the selection, the symbol or
 * edge being placed, snap guides, active view decorators and the rubber-band rectangle, so later
 * layers cover earlier ones. Listeners added in the constructor repaint or resize the canvas when
 * the model, selection, grid or margin change; dispose removes the same listeners and should be
 * called when the page closes. Scrolling past the far edge grows the canvas through its extra
 * size, and zooming keeps the point under the mouse or the view centre fixed.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.osgi.SnapManager;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingView;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * The modeling canvas: the toolbar above a scrolled, zoomable drawing of the model, with the selection,
 * the symbol and edge being placed, the decorators and the popups shown over it.
 */
public class DefaultModelingView extends JPanel implements ModelingView {

    private static final long serialVersionUID = 1L;
    /**
     * Handle size in screen pixels. It is turned into model units by dividing by the zoom, so
     * handles keep their on-screen size; at 200 percent, 6 becomes 3 model units.
     */
    private static final int HANDLE = 6;
    /**
     * Model units of empty room added right of and below the farthest vertex, so there is always
     * canvas to place new symbols on.
     */
    private static final int PAD = 200;
    /**
     * Used for selection outlines, the drop target, the edge end candidate and, with alpha 40, the
     * rubber-band fill.
     */
    private static final Color SELECTION = new Color(0x2f, 0x80, 0xed);

    private final ShellImpl shell;
    private final Grid grid;
    private final SnapManager snapManager;
    private final Margin margin;
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final MTRepository repository;
    private final ModelingToolbar toolbar;
    /**
     * Created in its field initialiser, so it is still null while the JPanel constructor runs; see
     * the guard in repaint.
     */
    private final Canvas canvas = new Canvas();
    private final JScrollPane scrollPane;

    private ModelRenderer<?> renderer;
    private DrawableRenderer<?> drawableRenderer;
    /**
     * Starts as an empty list, so the stream in getEnabledModelDecorators works before any plug-in
     * sets decorators.
     */
    private List<ModelDecorator> modelDecorators = List.of();
    private List<ViewDecorator> viewDecorators = List.of();
    private ViewDecoratorFilter decoratorFilter;
    private List<DrawableFactory> drawableFactories = List.of();
    private List<ModelingLookAndFeel> lookAndFeels = List.of();
    private WidgetFactory widgets;

    /**
     * Model changes and loads call refresh rather than repaint, because moved or added vertices
     * change the canvas's preferred size.
     */
    private final ModelingModelAdapter modelListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            refresh();
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            refresh();
        }
    };
    /**
     * Selection, grid and margin changes only need a repaint, since they do not alter the canvas
     * size.
     */
    private final se.pelrabex.mt.shell.modeling.selection.SelectionListener selectionListener = evt -> repaint();
    private final java.beans.PropertyChangeListener repaintListener = evt -> repaint();

    /**
     * Zoom in percent, where 100 draws one model unit per pixel. It is a divisor in every
     * conversion and handle size, so it must be positive.
     */
    private int scale = 100;
    private SymbolVariant symbolPrototype;
    /**
     * Bounds of the symbol being placed, in model coordinates. The setter stores a copy, so later
     * changes to the caller's rectangle have no effect here.
     */
    private Rectangle symbolPrototypeBounds;
    private EdgePrototype edgePrototype;
    /**
     * The drop target is outlined only while dropStarted is also true.
     */
    private MTSymbol dropTarget;
    private boolean dropStarted;

    /**
     * @param shell the shell, or null
     * @param grid the grid
     * @param snapManager the snapping of the shell
     * @param margin the paper margin
     * @param renderer the renderer of the model
     * @param drawableRenderer the renderer of single drawables
     * @param model the model shown
     * @param selectionModel the selection on the canvas
     * @param repository the open repository
     * @param bundle the texts
     */
    public DefaultModelingView(ShellImpl shell, Grid grid, SnapManager snapManager, Margin margin,
            ModelRenderer<?> renderer, DrawableRenderer<?> drawableRenderer, DefaultModelingModel model,
            DefaultSelectionModel selectionModel, MTRepository repository, ResourceBundle bundle) {
        super(new BorderLayout());
        this.shell = shell;
        this.grid = grid;
        this.snapManager = snapManager;
        this.margin = margin;
        this.renderer = renderer;
        this.drawableRenderer = drawableRenderer;
        this.model = model;
        this.selectionModel = selectionModel;
        this.repository = repository;
        this.toolbar = new ModelingToolbar(bundle);
        // The canvas takes focus so that key events reach it.
        canvas.setFocusable(true);
        canvas.setBackground(Color.WHITE);
        scrollPane = new JScrollPane(canvas);
        // Sixteen pixels per unit sets the wheel step and the step ensureEdgeVisible scrolls.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.setBorder(null);
        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // These registrations are undone by dispose; until then the model, selection, grid and
        // margin keep a reference to this view.
        model.addModelingModelListener(modelListener);
        selectionModel.addSelectionListener(selectionListener);
        // Grid and margin are optional, and a null one is neither listened to nor painted.
        if (grid != null) {
            grid.addPropertyChangeListener(repaintListener);
        }
        if (margin != null) {
            margin.addPropertyChangeListener(repaintListener);
        }
    }

    // ---------------------------------------------------------------- plug-ins and settings

    /** Sets the renderer of the model. */
    public void setRenderer(ModelRenderer<?> renderer) {
        this.renderer = renderer;
        canvas.repaint();
    }

    /** Sets the renderer of single drawables. */
    public void setDrawableRenderer(DrawableRenderer<?> drawableRenderer) {
        this.drawableRenderer = drawableRenderer;
    }

    /** Sets the model decorators offered by plug-ins. */
    public void setModelDecorators(List<ModelDecorator> decorators) {
        // Null is stored as an empty list so the decorator stream never meets null.
        this.modelDecorators = decorators == null ? List.of() : decorators;
        canvas.repaint();
    }

    /** Returns the model decorators that are switched on and active for the model's type. */
    public List<ModelDecorator> getEnabledModelDecorators() {
        // A decorator must be enabled for the model's type. Beyond that, a non-hideable one always
        // passes, while a hideable one passes when there is no filter or when the filter enables
        // its UUID.
        return modelDecorators.stream()
                .filter(d -> d.isEnabled(model.getModelType()))
                .filter(d -> decoratorFilter == null || !d.isHideable() || decoratorFilter.isEnabled(d.getUUID()))
                .collect(Collectors.toList());
    }

    /** Returns the model decorators offered by plug-ins. */
    public List<ModelDecorator> getModelDecorators() {
        return modelDecorators;
    }

    /** Sets the decorators of the canvas. */
    public void setViewDecorators(List<ViewDecorator> decorators) {
        this.viewDecorators = decorators;
        canvas.repaint();
    }

    /** Returns the decorators of the canvas. */
    public List<ViewDecorator> getViewDecorators() {
        return viewDecorators;
    }

    /** Sets the filter that switches decorators on and off. */
    public void setViewDecoratorFilter(ViewDecoratorFilter filter) {
        this.decoratorFilter = filter;
        // The filter must not be null. Each change it reports repaints the canvas.
        filter.addChangeListener(e -> canvas.repaint());
    }

    /** Fills the toolbar with the action groups. */
    public void setToolbarActions(List<ModelingActionGroup> groups) {
        toolbar.setupToolBar(groups);
        // The tool buttons change, so the toolbar is laid out again before it repaints.
        toolbar.revalidate();
        toolbar.repaint();
    }

    /** Sets the factory of widgets. */
    public void setWidgets(WidgetFactory widgets) {
        this.widgets = widgets;
    }

    /** Sets the modeling look and feels. */
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        this.lookAndFeels = lafs;
    }

    /** Sets the factories of the drawables. */
    public void setDrawableFactories(List<DrawableFactory> factories) {
        this.drawableFactories = factories;
    }

    /** Returns the snap support of the model while snapping is on. */
    public Optional<SnapSupport> getSnap() {
        if (snapManager == null || !snapManager.isEnabled()) {
            return Optional.empty();
        }
        // Asks the snap manager for the snap support of the current model data, passing a supplier
        // of a new one built with null.
        return Optional.of(snapManager.getSnap(model.getModelData(), () -> new SnapSupport(null)));
    }

    /** Returns the toolbar above the canvas. */
    public ModelingToolbar getToolbar() {
        return toolbar;
    }

    /** Returns true when the key stroke picks a symbol in the toolbar. */
    public boolean isSymbolSelector(KeyStroke ks) {
        return toolbar.isKeySelector(ks);
    }

    /** Picks the toolbar symbol of the key stroke. */
    public void selectSymbol(KeyStroke ks) {
        toolbar.selectWithKey(ks);
    }

    /** Returns the icon tinted with the fill the colour scheme gives the variant. */
    public Icon transformSymbolIcon(SymbolVariant variant, Icon icon) {
        MTColorScheme scheme = repository == null ? null : repository.getCurrentColorScheme();
        // The icon is returned as it is when there is no repository, no colour scheme, or when the
        // scheme keeps the variant's default colours.
        if (icon == null || scheme == null || scheme.isDefaultTransformer(variant)) {
            return icon;
        }
        MTColorTransformer transformer = scheme.getTransformer(variant);
        // Each side is at least 1, because BufferedImage rejects zero width or height, which an
        // empty icon would give.
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        // SRC_ATOP at half alpha blends the tint only over pixels the icon has painted, so
        // transparent areas stay transparent. The tint is the colour the transformer makes of
        // white, which is the variant's fill.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
        g.setColor(transformer.transform(Color.WHITE));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return new ImageIcon(image);
    }

    /** Sets the handler told when the store refuses a change made on the canvas. */
    public void setRemoteChangeHandler(se.pelrabex.extensions.store.MTRemoteChangeHandler handler) {
        model.setDefaultErrorHandler(handler);
    }

    /** Stops listening to the model and the settings, when the page closes. */
    public void dispose() {
        // Removes exactly the listeners the constructor added, with the same null checks for grid
        // and margin.
        model.removeModelingModelListener(modelListener);
        selectionModel.removeSelectionListener(selectionListener);
        if (grid != null) {
            grid.removePropertyChangeListener(repaintListener);
        }
        if (margin != null) {
            margin.removePropertyChangeListener(repaintListener);
        }
    }

    // ---------------------------------------------------------------- ModelingView

    @Override
    public JComponent getViewComponent() {
        return canvas;
    }

    @Override
    public Point getModelPoint(Point viewPoint) {
        // Divides by the zoom and rounds. At 150 percent, canvas point (300, 45) becomes model
        // point (200, 30).
        return new Point((int) Math.round(viewPoint.x * 100.0 / scale), (int) Math.round(viewPoint.y * 100.0 / scale));
    }

    /** Returns the point of the canvas that shows the model point. */
    public Point getViewPoint(Point modelPoint) {
        // The inverse of getModelPoint. At 150 percent, model (200, 30) becomes canvas (300, 45);
        // because of rounding, a round trip can be off by one unit.
        return new Point((int) Math.round(modelPoint.x * scale / 100.0), (int) Math.round(modelPoint.y * scale / 100.0));
    }

    /** Returns the canvas rectangle that shows the model rectangle. */
    public Rectangle getViewRect(Rectangle modelRect) {
        Point p = getViewPoint(modelRect.getLocation());
        // The size is rounded up so the canvas rectangle covers the whole model rectangle. A width
        // of 5 at 150 percent gives 7.5, which becomes 8.
        return new Rectangle(p.x, p.y, (int) Math.ceil(modelRect.width * scale / 100.0),
                (int) Math.ceil(modelRect.height * scale / 100.0));
    }

    /** Returns the model rectangle shown by the canvas rectangle. */
    public Rectangle getModelRect(Rectangle viewRect) {
        Point p = getModelPoint(viewRect.getLocation());
        // The size is rounded up the same way. A width of 5 at 75 percent gives 6.67, which
        // becomes 7.
        return new Rectangle(p.x, p.y, (int) Math.ceil(viewRect.width * 100.0 / scale),
                (int) Math.ceil(viewRect.height * 100.0 / scale));
    }

    /** Returns the part of the canvas that is scrolled into view. */
    public Rectangle getCurrentViewRect() {
        return scrollPane.getViewport().getViewRect();
    }

    @Override
    public void setDropTarget(MTSymbol symbol) {
        this.dropTarget = symbol;
        canvas.repaint();
    }

    @Override
    public void setDropStarted(boolean started) {
        this.dropStarted = started;
        canvas.repaint();
    }

    // ---------------------------------------------------------------- zoom and scrolling

    /** Returns the zoom in percent. */
    public int getScale() {
        return scale;
    }

    /**
     * Zooms to the percentage, keeping the model point under the mouse (or the centre of the view) in place.
     */
    public void setScale(int newScale, boolean useMousePosition) {
        JViewport viewport = scrollPane.getViewport();
        Rectangle view = viewport.getViewRect();
        // The anchor is measured inside the viewport and starts at the centre of the visible area.
        Point anchor = new Point(view.width / 2, view.height / 2);
        // The mouse is used only while the canvas is on screen, because converting from screen
        // coordinates needs a showing component. A pointer outside the viewport falls back to the
        // centre.
        if (useMousePosition && canvas.isShowing()) {
            Point mouse = MouseInfo.getPointerInfo().getLocation();
            SwingUtilities.convertPointFromScreen(mouse, viewport);
            if (viewport.contains(mouse)) {
                anchor = mouse;
            }
        }
        // The anchor's model point must be taken under the old zoom, before scale changes.
        Point modelAnchor = getModelPoint(new Point(view.x + anchor.x, view.y + anchor.y));
        this.scale = newScale;
        // The canvas and scroll pane are laid out at the new size before scrolling, or the new
        // view position would be clamped to the old, smaller canvas.
        canvas.revalidate();
        scrollPane.validate();
        Point newAnchor = getViewPoint(modelAnchor);
        // Scrolls so the anchor's model point lands at the same viewport offset, clamped at 0.
        // Example: view at (0, 0), anchor (200, 150), zooming from 100 to 200 percent gives model
        // (200, 150), then canvas (400, 300), then view position (200, 150).
        viewport.setViewPosition(new Point(Math.max(0, newAnchor.x - anchor.x), Math.max(0, newAnchor.y - anchor.y)));
        canvas.repaint();
    }

    /** Returns the scroll position. */
    public Point getScrollValue() {
        return new Point(scrollPane.getHorizontalScrollBar().getValue(), scrollPane.getVerticalScrollBar().getValue());
    }

    /** Sets the scroll position. */
    public void setScrollValue(Point p) {
        scrollPane.getHorizontalScrollBar().setValue(p.x);
        scrollPane.getVerticalScrollBar().setValue(p.y);
    }

    /** Scrolls by a number of pixels. */
    public void scrollView(boolean horizontal, int amount) {
        JScrollBar bar = horizontal ? scrollPane.getHorizontalScrollBar() : scrollPane.getVerticalScrollBar();
        // Only a forward scroll while the bar is already at its end grows the canvas. For example,
        // scrolling down 16 pixels at the bottom adds 16 to extra.height, and the bar then has
        // room to move. Only this method changes extra, so the growth stays.
        if (amount > 0 && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum()) {
            canvas.extra = new Dimension(canvas.extra.width + (horizontal ? amount : 0),
                    canvas.extra.height + (horizontal ? 0 : amount));
            canvas.revalidate();
            scrollPane.validate();
        }
        // The scroll bar clamps the value to its range, so scrolling back at the start stays at 0.
        bar.setValue(bar.getValue() + amount);
    }

    /** Scrolls by a number of scroll bar units, as the mouse wheel does. */
    public void scrollViewInScrollbarUnits(boolean horizontal, int units) {
        JScrollBar bar = horizontal ? scrollPane.getHorizontalScrollBar() : scrollPane.getVerticalScrollBar();
        // Scrolls units times the unit increment; one wheel notch up with a 16-pixel increment
        // moves the bar by -16.
        bar.setValue(bar.getValue() + units * bar.getUnitIncrement());
    }

    /** Returns the pixels to scroll for a movement in model units. */
    public int getViewUnits(int modelMovement) {
        int units = (int) Math.round(modelMovement * scale / 100.0);
        // A movement too small to show as a pixel still scrolls one pixel in its direction. One
        // model unit at 25 percent rounds to 0 and becomes 1.
        return units == 0 ? Integer.signum(modelMovement) : units;
    }

    /** Scrolls one unit towards the given edge of the canvas. */
    public void ensureEdgeVisible(Direction direction) {
        // North and west scroll back one unit. South and east go through scrollView, so the canvas
        // can grow when already scrolled to its end.
        switch (direction) {
            case N -> scrollViewInScrollbarUnits(false, -1);
            case S -> scrollView(false, scrollPane.getVerticalScrollBar().getUnitIncrement());
            case W -> scrollViewInScrollbarUnits(true, -1);
            case E -> scrollView(true, scrollPane.getHorizontalScrollBar().getUnitIncrement());
        }
    }

    /** Recomputes the size of the canvas and repaints it. */
    public void refresh() {
        // Revalidating makes the scroll pane ask getPreferredSize again, which re-measures the
        // vertices.
        canvas.revalidate();
        canvas.repaint();
    }

    @Override
    public void repaint() {
        super.repaint();
        // The JPanel constructor runs before this class's field initialisers, so a repaint reached
        // from it would find canvas still null.
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // ---------------------------------------------------------------- prototypes, cursor and popups

    /** Shows the symbol being placed, or nothing when null. */
    public void setSymbolPrototype(SymbolVariant variant, Rectangle bounds) {
        // The variant is compared by identity. Only a change of variant updates the toolbar, while
        // moving the same prototype only repaints.
        boolean changed = variant != symbolPrototype;
        this.symbolPrototype = variant;
        this.symbolPrototypeBounds = bounds == null ? null : new Rectangle(bounds);
        if (changed) {
            selectToolOfPrototype();
        }
        canvas.repaint();
    }

    /** Shows the edge being drawn, or nothing when null. */
    public void setEdgePrototype(EdgePrototype prototype) {
        // The toolbar is updated only when an edge prototype appears or disappears, not when one
        // prototype replaces another.
        boolean changed = (prototype == null) != (edgePrototype == null);
        this.edgePrototype = prototype;
        if (changed) {
            selectToolOfPrototype();
        }
        canvas.repaint();
    }

    /** Keeps the toolbar's pressed tool in step with what is being placed (none when nothing is). */
    private void selectToolOfPrototype() {
        // A symbol selects its variant's ID, an edge selects the RELATION tool, and null clears
        // the pressed tool.
        toolbar.select(symbolPrototype != null ? symbolPrototype.getID() : edgePrototype != null ? "RELATION" : null);
    }

    /** Returns the resize handle of the bounds under the model point, or null. */
    public ModelingModel.Direction getResizeDirection(Rectangle bounds, Point p) {
        // Converts the handle size to model units with a floor of 3. It gives 6 at 100 percent, 12
        // at 50 percent, and 3 at 300 percent, where 2 is raised to 3.
        int tolerance = Math.max(3, HANDLE * 100 / scale);
        boolean left = Math.abs(p.x - bounds.x) <= tolerance;
        boolean right = Math.abs(p.x - (bounds.x + bounds.width)) <= tolerance;
        boolean top = Math.abs(p.y - bounds.y) <= tolerance;
        boolean bottom = Math.abs(p.y - (bounds.y + bounds.height)) <= tolerance;
        boolean midX = Math.abs(p.x - bounds.getCenterX()) <= tolerance;
        boolean midY = Math.abs(p.y - bounds.getCenterY()) <= tolerance;
        // Corners are tested before side midpoints, so they win where both match. With bounds (0,
        // 0, 100, 50) at 100 percent, point (50, 1) is near the top and the centre x, so it gives
        // NORTH; point (2, 1) gives NORTH_WEST.
        if (top && left) {
            return ModelingModel.Direction.NORTH_WEST;
        } else if (top && right) {
            return ModelingModel.Direction.NORTH_EAST;
        } else if (bottom && left) {
            return ModelingModel.Direction.SOUTH_WEST;
        } else if (bottom && right) {
            return ModelingModel.Direction.SOUTH_EAST;
        } else if (top && midX) {
            return ModelingModel.Direction.NORTH;
        } else if (bottom && midX) {
            return ModelingModel.Direction.SOUTH;
        } else if (left && midY) {
            return ModelingModel.Direction.WEST;
        } else if (right && midY) {
            return ModelingModel.Direction.EAST;
        }
        return null;
    }

    /** Sets the cursor for the model point: a decorator's, a resize or move cursor, or the pan hand. */
    public void updateCursor(Point p, boolean ctrlDown, boolean panMode) {
        // Cursors are chosen by priority: pan hand, then a decorator's cursor, then crosshair
        // while placing, then a resize cursor, then move or default.
        if (panMode) {
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
        }
        for (ViewDecorator d : viewDecorators) {
            // The first enabled, active decorator that returns a cursor wins, and the rest are not
            // asked.
            if ((decoratorFilter == null || decoratorFilter.isEnabled(d)) && d.isActive()) {
                Cursor c = d.getCursor(p);
                if (c != null) {
                    canvas.setCursor(c);
                    return;
                }
            }
        }
        if (symbolPrototype != null || edgePrototype != null) {
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            return;
        }
        Selection sel = selectionModel.getCurrentSelection();
        // Resize cursors are offered only for one selected, resizable vertex, matching where
        // paintSelection draws handles.
        if (sel.isSingleVertexSelection()) {
            MTCompleteVertex v = sel.getVertices().iterator().next();
            ModelingModel.Direction dir = model.isResizable(v) ? getResizeDirection(v.getBounds(), p) : null;
            if (dir != null) {
                canvas.setCursor(Cursor.getPredefinedCursor(switch (dir) {
                    case NORTH_WEST -> Cursor.NW_RESIZE_CURSOR;
                    case NORTH -> Cursor.N_RESIZE_CURSOR;
                    case NORTH_EAST -> Cursor.NE_RESIZE_CURSOR;
                    case EAST -> Cursor.E_RESIZE_CURSOR;
                    case SOUTH_EAST -> Cursor.SE_RESIZE_CURSOR;
                    case SOUTH -> Cursor.S_RESIZE_CURSOR;
                    case SOUTH_WEST -> Cursor.SW_RESIZE_CURSOR;
                    case WEST -> Cursor.W_RESIZE_CURSOR;
                }));
                return;
            }
        }
        // The move cursor shows over a movable vertex unless Ctrl is held.
        MTCompleteVertex over = model.getVertex(p, false, sel.getVertices());
        canvas.setCursor(Cursor.getPredefinedCursor(over != null && model.isMovable(over) && !ctrlDown
                ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /** Shows the popup at the canvas point. */
    public void showPopup(se.pelrabex.mt.ui.dialog.UIPopup popup, Point viewPoint) {
        popup.show(canvas, viewPoint.x, viewPoint.y);
    }

    /** Shows an error message over the canvas. */
    public void showErrorMessage(String title, String message) {
        // The dialog is parented to the window holding this view, so it centres over it.
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), message, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /** Shows the actions as a context menu at the canvas point. */
    public void showContextActions(String title, List<ModelingAction> actions, Point viewPoint) {
        JPopupMenu menu = new JPopupMenu(title);
        addActions(menu, actions);
        menu.show(canvas, viewPoint.x, viewPoint.y);
    }

    private static void addActions(JComponent menu, List<ModelingAction> actions) {
        boolean first = true;
        for (ModelingAction action : actions) {
            // A group with a non-empty name becomes an enabled or disabled submenu. An unnamed
            // group with children is spliced in place, after a separator unless it is the first
            // entry. For example, [A, unnamed {B, C}] gives A, a separator, B, C.
            if (action instanceof ModelingActionGroup group) {
                Action swing = group.getSwingAction();
                Object name = swing == null ? null : swing.getValue(Action.NAME);
                if (name != null && !name.toString().isEmpty()) {
                    JMenu sub = new JMenu(swing);
                    sub.setEnabled(group.isEnabled());
                    addActions(sub, group.getChildren());
                    menu.add(sub);
                } else if (!group.getChildren().isEmpty()) {
                    if (!first) {
                        addSeparator(menu);
                    }
                    addActions(menu, group.getChildren());
                }
            } else if (action != null && action.getSwingAction() != null) {
                menu.add(new JMenuItem(action.getSwingAction()));
            }
            // first is cleared after every entry, including skipped ones.
            first = false;
        }
    }

    private static void addSeparator(JComponent menu) {
        // Only popup menus and submenus receive a separator; any other component gets none.
        if (menu instanceof JPopupMenu popup) {
            popup.addSeparator();
        } else if (menu instanceof JMenu sub) {
            sub.addSeparator();
        }
    }

    // ---------------------------------------------------------------- painting

    /** The drawing surface, sized after the model and the zoom. */
    private final class Canvas extends JComponent {

        private static final long serialVersionUID = 1L;

        /**
         * Room added at the right and bottom by scrollView when scrolling past the end.
         */
        private Dimension extra = new Dimension();

        @Override
        public Dimension getPreferredSize() {
            // An empty Rectangle at the origin is grown to hold every vertex, so the size is
            // always measured from 0, 0. An empty model gives PAD by PAD, and vertices reaching
            // (800, 600) give 1000 by 800 model units, which is 500 by 400 pixels at 50 percent.
            Rectangle bounds = new Rectangle();
            for (MTCompleteVertex v : model.getVertices()) {
                bounds.add(v.getBounds());
            }
            Dimension d = new Dimension(bounds.x + bounds.width + PAD + extra.width,
                    bounds.y + bounds.height + PAD + extra.height);
            // The model size is turned into pixels under the current zoom, rounded up.
            Rectangle view = getViewRect(new Rectangle(d));
            return new Dimension(view.width, view.height);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void paintComponent(Graphics graphics) {
            // Works on a copy so the scaling and hints do not change the caller's Graphics; the
            // copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(getBackground());
            // The background is filled in pixel coordinates before scaling, so it covers the whole
            // component at any zoom.
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // From here on, every drawing call uses model coordinates.
            g.scale(scale / 100.0, scale / 100.0);
            // The clip is read from the unscaled Graphics, so it is in pixels and is turned into
            // model coordinates; with no clip, the whole component is used.
            Rectangle clip = getModelRect(graphics.getClipBounds() == null ? new Rectangle(getSize())
                    : graphics.getClipBounds());
            paintGrid(g, clip);
            paintMargins(g, clip);
            if (renderer != null) {
                // The renderer is given the model data, layers, language, decorators, colour
                // scheme and layer opacity before each render, so it always paints the current
                // state.
                renderer.setModel(model.getModelData());
                renderer.setLayers(model.getVisibleLayers());
                renderer.setLanguages(model.getLanguage() == null ? List.of() : List.of(model.getLanguage()));
                renderer.setDecorators(getEnabledModelDecorators());
                renderer.setColorScheme(repository == null ? null : repository.getCurrentColorScheme());
                renderer.setAttribute("layer.opacity", (Function<MTLayerType, Float>) model::getLayerTypeOpacity);
                // A renderer built for another drawing type throws ClassCastException from its
                // render method; the model is then left out and the overlays still paint.
                try {
                    ((ModelRenderer<Graphics2D>) renderer).render(g);
                } catch (ClassCastException ex) {
                    // a renderer of another flavor cannot paint on screen
                }
            }
            // Overlays follow the model, so selection, prototypes, guides and decorators sit on
            // top of it.
            paintDropTarget(g);
            paintSelection(g);
            paintPrototypes(g);
            getSnap().ifPresent(snap -> paintGuides(g, snap));
            for (ViewDecorator d : viewDecorators) {
                if ((decoratorFilter == null || decoratorFilter.isEnabled(d)) && d.isActive()) {
                    d.paint(g);
                }
            }
            // The rubber-band rectangle is in model coordinates and is drawn last, as a light fill
            // with a solid outline.
            Rectangle rubber = selectionModel.getSelectionRect();
            if (rubber != null) {
                g.setColor(new Color(SELECTION.getRed(), SELECTION.getGreen(), SELECTION.getBlue(), 40));
                g.fill(rubber);
                g.setColor(SELECTION);
                g.setStroke(new BasicStroke(1f));
                g.draw(rubber);
            }
            g.dispose();
        }

        private void paintGrid(Graphics2D g, Rectangle clip) {
            // Grid sizes below 2 are skipped: a size of 0 would never advance the loops, and 1
            // would dot every unit.
            if (grid == null || !grid.isOn() || grid.getSize() < 2) {
                return;
            }
            int size = grid.getSize();
            g.setColor(new Color(0xe4, 0xe4, 0xe4));
            // The first dot is aligned to a grid multiple at or before the clip; clip.x 37 with
            // size 10 starts at 30. Dots are one model unit, so they grow with zoom.
            for (int x = clip.x - clip.x % size; x <= clip.x + clip.width; x += size) {
                for (int y = clip.y - clip.y % size; y <= clip.y + clip.height; y += size) {
                    g.fillRect(x, y, 1, 1);
                }
            }
        }

        /** Draws each page's printable area, inside the current paper layout's margins, when the margins are on. */
        private void paintMargins(Graphics2D g, Rectangle clip) {
            if (margin == null || !margin.isEnabled() || margin.getCurrentPaperLayout() == null) {
                return;
            }
            PaperLayout layout = margin.getCurrentPaperLayout();
            PaperMargins m = layout.getMargins();
            // Page and margin sizes are taken in pixels. The area is the page minus all four
            // margins, its printable part.
            double w = layout.getWidth().getValue(Unit.PX), h = layout.getHeight().getValue(Unit.PX);
            double left = m.getLeft().getValue(Unit.PX), top = m.getTop().getValue(Unit.PX);
            Rectangle2D area = new Rectangle2D.Double(0, 0, w - left - m.getRight().getValue(Unit.PX),
                    h - top - m.getBottom().getValue(Unit.PX));
            g.setColor(new Color(0x9a, 0xb4, 0xd6));
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
            // Pages tile the plane from the model origin, starting at the page boundary at or
            // before the clip; with w 794 and clip.x 1000, x starts at 794. Each printable area is
            // offset by the left and top margins inside its page.
            for (double x = Math.floor(clip.x / w) * w; x <= clip.getMaxX(); x += w) {
                for (double y = Math.floor(clip.y / h) * h; y <= clip.getMaxY(); y += h) {
                    area.setFrame(x + left, y + top, area.getWidth(), area.getHeight());
                    g.draw(area);
                }
            }
        }

        private void paintDropTarget(Graphics2D g) {
            // Nothing is drawn unless a drag is under way and has a target.
            if (!dropStarted || dropTarget == null) {
                return;
            }
            g.setColor(SELECTION);
            g.setStroke(new BasicStroke(3f));
            for (MTCompleteVertex v : model.getVisibleVertices()) {
                // Every visible vertex showing the target symbol is outlined, so a symbol with
                // several vertices is marked several times.
                if (v.getSymbol().equals(dropTarget)) {
                    g.draw(v.getBounds());
                }
            }
        }

        private void paintSelection(Graphics2D g) {
            Selection sel = selectionModel.getCurrentSelection();
            g.setStroke(new BasicStroke(1f));
            for (MTCompleteVertex v : sel.getVertices()) {
                // When a label is selected, the lead vertex is outlined by its label bounds if it
                // has any.
                Rectangle b = sel.isLabelSelection() && v.equals(sel.getLeadSelection()) && v.getLabelBounds() != null
                        ? v.getLabelBounds() : v.getBounds();
                g.setColor(SELECTION);
                g.draw(b);
                if (model.isResizable(v) && sel.isSingleVertexSelection()) {
                    // Uses the same size rule as getResizeDirection, so the drawn handles match
                    // the area that resizes.
                    int h = Math.max(3, HANDLE * 100 / scale);
                    for (Point p : handles(b)) {
                        g.setColor(Color.WHITE);
                        g.fillRect(p.x - h / 2, p.y - h / 2, h, h);
                        g.setColor(SELECTION);
                        g.drawRect(p.x - h / 2, p.y - h / 2, h, h);
                    }
                }
            }
            g.setColor(SELECTION);
            for (MTCompleteEdge e : sel.getEdges()) {
                // Each control point of a selected edge is drawn as a dot 6 model units wide.
                for (Point p : e.getPath().getControlPoints()) {
                    g.fillOval(p.x - 3, p.y - 3, 6, 6);
                }
                if (e.getLabelBounds() != null && sel.isLabelSelection()) {
                    g.draw(e.getLabelBounds());
                }
            }
            // The chosen edge segment is drawn three units thick over the edge.
            Point[] segment = sel.getEdgeSegment();
            if (segment != null) {
                g.setStroke(new BasicStroke(3f));
                g.drawLine(segment[0].x, segment[0].y, segment[1].x, segment[1].y);
            }
        }

        private List<Point> handles(Rectangle b) {
            int cx = (int) b.getCenterX();
            int cy = (int) b.getCenterY();
            int r = b.x + b.width;
            int d = b.y + b.height;
            // Handles go clockwise from the top-left corner: corners and side midpoints, eight in
            // all.
            return List.of(new Point(b.x, b.y), new Point(cx, b.y), new Point(r, b.y), new Point(r, cy),
                    new Point(r, d), new Point(cx, d), new Point(b.x, d), new Point(b.x, cy));
        }

        private void paintPrototypes(Graphics2D g) {
            if (symbolPrototype != null && symbolPrototypeBounds != null) {
                Shape shape = prototypeShape(symbolPrototype, symbolPrototypeBounds);
                // The symbol being placed is drawn half transparent with a dashed outline; the
                // composite is reset after it so later layers are opaque.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.setColor(new Color(0xdd, 0xe8, 0xf8));
                g.fill(shape);
                g.setColor(Color.DARK_GRAY);
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        new float[] {4f, 4f}, 0f));
                g.draw(shape);
                g.setComposite(AlphaComposite.SrcOver);
            }
            if (edgePrototype != null) {
                // Works on a copy, so adding the mouse point does not change the prototype's own
                // list.
                List<Point> points = new ArrayList<>(edgePrototype.getPoints());
                // The rubber line to the mouse is drawn only while the edge has started and has no
                // end vertex. A vertex that could end it is outlined.
                if (edgePrototype instanceof DefaultEdgePrototype p && p.getCurrentPoint() != null
                        && edgePrototype.getToVertex() == null && !points.isEmpty()) {
                    points.add(p.getCurrentPoint());
                    if (p.getToVertexCandidate() != null) {
                        g.setColor(SELECTION);
                        g.setStroke(new BasicStroke(2f));
                        g.draw(p.getToVertexCandidate().getBounds());
                    }
                }
                g.setColor(Color.DARK_GRAY);
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        new float[] {6f, 4f}, 0f));
                // Consecutive points are joined as a dashed polyline; a single point draws
                // nothing.
                for (int i = 1; i < points.size(); i++) {
                    Point a = points.get(i - 1);
                    Point b = points.get(i);
                    g.drawLine(a.x, a.y, b.x, b.y);
                }
            }
        }

        private Shape prototypeShape(SymbolVariant variant, Rectangle bounds) {
            // The outline comes from the first factory that supports the variant and returns a
            // drawable; otherwise the plain bounds are used.
            for (DrawableFactory f : drawableFactories) {
                if (f.supportsSymbolVariant(variant)) {
                    Drawable d = f.createDrawable(variant);
                    if (d != null) {
                        return d.getOutline(bounds);
                    }
                }
            }
            return bounds;
        }

        private void paintGuides(Graphics2D g, SnapSupport snap) {
            if (snap.getGuides().isEmpty()) {
                return;
            }
            g.setColor(new Color(0xe0, 0x40, 0x80));
            g.setStroke(new BasicStroke(1f));
            AffineTransform t = g.getTransform();
            // Each guide is a pair of points in model coordinates, drawn as a thin line.
            for (Point[] line : snap.getGuides()) {
                g.drawLine(line[0].x, line[0].y, line[1].x, line[1].y);
            }
            g.setTransform(t);
        }
    }
}
