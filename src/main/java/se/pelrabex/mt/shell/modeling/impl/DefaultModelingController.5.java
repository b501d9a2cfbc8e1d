package se.pelrabex.mt.shell.modeling.impl;
import galvovan.language.Babel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardException;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.images.UIImageChooser;

public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	private final DefaultModelingModel model;
	private final DefaultSelectionModel selectionModel;
	private final DefaultModelingView view;
	private final ModelingClipboardHandler clipboardHandler;
	private final Point movementOffset = new Point(0, 0);
	private Point mousePressedAt;
	private boolean useSelectionRectangle;
	private boolean moveStarted = false;
	private boolean resizeStarted = false;
	private ModelingModel.Direction resizeDirection;
	private Timer keyMoveTimer;
	private Timer mouseMoveTimer;
	private Point mouseMoveDirection;
	private EdgeRouter currentEdgeRouter;
	private final boolean canEditApproved;

	public void holder() {
		boolean allHolder = true;
        Selection selection = this.selection();
		for(MTCompleteVertex v: selection.getVertices()) {
			if(!v.isHolder()) {
                allHolder = false;
                break;
            }
		}

		UndoableEdit edit = this.model.setHolder(selection.getVertices(), !allHolder);
		this.addEdit(edit);
	}

	public void showLabels() {
		boolean allShowLabel = true;
        Selection selection = this.selection();
		for(MTCompleteVertex v: selection.getVertices()) {
			if(!v.isShowLabel()) {
                allShowLabel = false;
                break;
            }
		}

		UndoableEdit edit = this.model.setShowLabels(selection.getVertices(), !allShowLabel);
		this.addEdit(edit);
	}

	public void setModelAsHome(boolean home) {
		Selection selection = selection();
		MTCompleteVertex lead = selection.getLeadSelection();
		if (lead == null) {
			return;
		}

		Set<MTCompleteVertex> lockedVertices = selection.getVertices().stream().filter(vertex -> vertex.getSymbol().isRevisionLocked()).collect(Collectors.toSet());
		Consumer<Set<MTCompleteVertex>> consumer = s -> {
			UndoableEdit edit = this.model.setModelAsHome(s, home);
			addEdit(edit);
		};

		if (!canEditApproved && !lockedVertices.isEmpty()) {
			resolveLockedVertices(new HashSet<>(selection.getVertices()), lockedVertices, consumer);
		} else {
			consumer.accept(new HashSet<>(selection.getVertices()));
		}
	}

	/**
	 *  Copies the selection to clipboard as an image and compound object, deletes the elements in
	 *  the model.
	 */
	public void cut() {
		if (!canCut())
			return;

		Selection selection = selectionNonFrozen();
		List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
		List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
		List<MTCompleteVertex> sortedVertices = new ArrayList<>();

		model.getLayerTypes().stream().forEach(t -> vertices
				.stream()
				.filter(v -> t.equals(v.getLayer().getLayerType()))
				.forEach(v -> sortedVertices.add(v)));

		try {
			clipboardHandler.setClipboardContents(1, ClipboardImageFormat.BITMAP, sortedVertices, edges);
			selectionModel.clearSelection();
			UndoableEdit edit = model.remove(sortedVertices, edges);
			addEdit(edit);
		} catch (ClipboardException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(view, langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"), // NOI18N
					langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"), // NOI18N
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean canFill()
	{
		MTCompleteVertex start = selection().getLeadSelection();
		MTCompleteVertex stop = null;
		for(MTCompleteVertex v: selection().getVertices()) {
			if(!v.equals(start)) {
                stop = v;
                break;
            }
		}

		if(stop == null)
            return false;

		return model.hasPattern(start, stop);
	}

	public void fill()
	{
		MTCompleteVertex start = selection().getLeadSelection();
		MTCompleteVertex stop = null;
		for(MTCompleteVertex v: selection().getVertices()) {
			if(!v.equals(start)) {
                stop = v;
                break;
            }
		}

		if(stop != null) {
			List<UndoableEdit> edits = model.addPattern(start, stop, currentEdgeRouter);
			addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
		}
	}

	public void toggleEdgeLabelRotation(Point location) {
		if (!isEditableOrRevisionLocked()) {
			return;
		}

		if (location == null) {
			Optional<MTCompleteEdge> edge = selection().getEdges().stream().findAny();
			if (edge.isPresent()) {
				location = new Point((int) edge.get().getLabelBounds().getCenterX(), (int) edge.get().getLabelBounds().getCenterY());
			}
		}

		if (location != null) {
			Runnable runnable = () -> {
				Collection<MTCompleteEdge> edges = selection().getEdges();
				UndoableEdit edit = model.toggleEdgeLabelRotation(edges);
				addEdit(edit);
			};

			MTCompleteModel completeModel = model.getModelData();
			if (completeModel.isRevisionLocked()) {
				resolveRevisionLock(completeModel, location, runnable);
			} else {
				runnable.run();
			}
		}
	}

	private void dragged(Point viewPoint, boolean shiftDown)
	{
		Point modelPoint = view.getModelPoint(viewPoint);

		if (!model.getEditState().isEditable() && modelPoint.distance(mousePressedAt) > 10 && !useSelectionRectangle) {
			showNotEditableNotification();
			return;
		}

		if(!moveStarted && !resizeStarted || selectionHasValidRouters())
		{
			if(useSelectionRectangle)
			{
				int x1 = mousePressedAt.x;
				int y1 = mousePressedAt.y;
				int x2 = modelPoint.x;
				int y2 = modelPoint.y;

				int x = Math.min(x1, x2);
				int y = Math.min(y1, y2);
				int width = Math.abs(x1 - x2);
				int height = Math.abs(y1 - y2);
				selectionModel.setSelectionRect(new Rectangle(x, y, width, height));
			}
			else if(moveStarted)
			{
				Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
				if(model.canMove(selection(), offset))
				{
					model.move(offset, shiftDown, true);
				}
			}
			else if(resizeStarted)
			{
				Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
				if(model.canResize(selection(), resizeDirection, offset))
				{
					model.resize(offset, shiftDown);
				}
			}

			Point dir = new Point(0, 0);
			Rectangle viewRect = view.getCurrentViewRect();
			if (Math.abs(viewPoint.x - viewRect.x) < 75) {
				dir.x = -10;
			} else if (Math.abs((viewPoint.x - (viewRect.x + viewRect.width))) < 75) {
				dir.x = 10;
			}
			if (Math.abs(viewPoint.y - viewRect.y) < 75) {
				dir.y = -10;
			} else if (Math.abs((viewPoint.y - (viewRect.y + viewRect.height))) < 75) {
				dir.y = 10;
			}
			boolean overEdge = Math.abs(dir.x) > 0 || Math.abs(dir.y) > 0;
			if (overEdge) {
				mouseMoveDirection = dir;
				if(mouseMoveTimer == null) {
					mouseMoveTimer = new Timer(25, ae -> {
							if (Math.abs(mouseMoveDirection.x) > 0) {
								view.scrollView(true, mouseMoveDirection.x);
							}
							if (Math.abs(mouseMoveDirection.y) > 0) {
								view.scrollView(false, mouseMoveDirection.y);
							}
							// keep dragging at the current mouse position while it is inside the view
							getScreenMousePosition()
							.ifPresent(p -> {
								SwingUtilities.convertPointFromScreen(p, view.getViewComponent());
								if (p.getX() > 0.0 && p.getY() > 0.0) {
									dragged(p, shiftDown);
								}
							});
					});
					mouseMoveTimer.start();
				}
			}
			if (mouseMoveTimer != null && !overEdge) {
				mouseMoveTimer.stop();
				mouseMoveTimer = null;
			}
		}
		else
		{
			// if router is not set, then terminate the drag operation
			if(moveStarted)
			{
				moveStarted = false;
				model.cancelMove();
			}
			if(resizeStarted)
			{
				resizeStarted = false;
				model.cancelResize();
			}
		}
	}

	private void moveSelectionWithKey(Point movement, KeyEvent evt) {
		if(!isEditable())
			return;

		// if router is not set, the selection is not moved
		if(!selectionHasValidRouters())
		{
			return;
		}

		// special treatment to enable moving an edge
		Selection current = selectionNonFrozen();
		if(selectionNonFrozen().isSingleEdgeSelection())
		{
			Collection<MTCompleteEdge> edges = current.getEdges();
			Point[] edgeSegment = current.getEdgeSegment();
			if (edgeSegment != null && edgeSegment.length == 2)
			{
				boolean verticalSegment = edgeSegment[0].x == edgeSegment[1].x && edgeSegment[0].y != edgeSegment[1].y;
				boolean horizontalSegment = !verticalSegment;

				//
				// determining the direction of the segment
				//

				// assuming single edge!!!
				MTCompleteEdge e = edges.iterator().next();
				DefaultSelection sel = (DefaultSelection) selectionNonFrozen();
				List<Point> controlPoints = e.getPath().getControlPoints();
				int size = controlPoints.size();

				boolean forward = true;

				for (int i = 0; i < size-1; i++)
				{
					Point p1 = controlPoints.get(i);
					Point p2 = controlPoints.get(i+1);
					if ((edgeSegment[0].equals(p1) && edgeSegment[1].equals(p2)) ||
						(edgeSegment[1].equals(p1) && edgeSegment[0].equals(p2)))
					{
						// forward logic depends on the type of the segment
						if (verticalSegment)
							forward = p1.y > p2.y;
						else
							forward = p1.x <= p2.x;
					}
				}

				//
				// mapping the key to the next or previous segment
				//

				KeyStroke ks = KeyStroke.getKeyStrokeForEvent(evt);
				KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);

				switch (sc) {
					case MOVE_UP:
					case MOVE_UP_SMALL:
						if (verticalSegment)
						{
							tabEdges(forward, false);
							return;
						}
						break;
					case MOVE_DOWN:
					case MOVE_DOWN_SMALL:
						if (verticalSegment)
						{
							tabEdges(!forward, false);
							return;
						}
						break;
					case MOVE_LEFT:
					case MOVE_LEFT_SMALL:
						if (horizontalSegment)
						{
							tabEdges(!forward, false);
							return;
						}
						break;
					case MOVE_RIGHT:
					case MOVE_RIGHT_SMALL:
						if (horizontalSegment)
						{
							tabEdges(forward, false);
							return;
						}
						break;
					default:
						break;
				}
			}
		}

		if (keyMoveTimer == null)
			model.startMove(current, !isShiftDown(evt), false);

		movementOffset.x += movement.x;
		movementOffset.y += movement.y;

		model.move(movementOffset, false, false);

		// keep element in view
		Rectangle selectionBounds = selectionModel.getSelectionBounds();
		Point check = null;
		boolean horizontal = false;
		if (movement.x < 0) {
			check = new Point(selectionBounds.x, selectionBounds.y + selectionBounds.height / 2);
			horizontal = true;
		} else if (movement.x > 0) {
			check = new Point(selectionBounds.x + selectionBounds.width, selectionBounds.y + selectionBounds.height / 2);
			horizontal = true;
		} else if (movement.y < 0) {
			check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y);
		} else if (movement.y > 0) {
			check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y + selectionBounds.height);
		}
		if (check != null) {
			check = view.getViewPoint(check);
			if (!view.getCurrentViewRect().contains(check)) {
				int units = view.getViewUnits(horizontal ? movement.x : movement.y);
				view.scrollView(horizontal, units);
			}
		}

		if (keyMoveTimer != null && keyMoveTimer.isRunning()) {
			keyMoveTimer.restart();
		} else {
			keyMoveTimer = new Timer(500,  e1 -> {
				UndoableEdit edit = model.finishMove();
				if(edit != null)
					addEdit(edit);
				movementOffset.y = 0;
				movementOffset.x = 0;
				keyMoveTimer.stop();
				keyMoveTimer = null;
			});
			keyMoveTimer.start();
		}
	}

    public boolean canCopy()
    {
    	Selection selection = this.selection();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());
        return !(edges.isEmpty() && vertices.isEmpty());
    }

	public boolean canRemove()
	{
		if (!isEditable())
			return false;

        Selection selection = selectionNonFrozen();
        return !selection.isEmpty() && this.model.canRemove(selection.getVertices(), selection.getEdges()).isOk();
    }

    public boolean canCut()
    {
		if (!isEditable())
			return false;
		
        Selection selection = selectionNonFrozen();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

		for (ModelingRules rules : model.getModelingRules())
		{
			if (rules.applyTo(model.getModelType()))
			{
				ModelingRules.Result r = rules.acceptMakingCopiesOf(model.getModelData(), vertices, edges);
				if (!r.isOk())
					return false;
			}
		}

        return this.model.canRemove(vertices, edges).isOk() && !vertices.isEmpty();
    }
    
    public boolean canPaste()
    {
		// while the model is a draft or new, disallow pasting vertices from another model
		boolean draftOrNew = model.getModelData().getWorkflowState() == WorkflowState.DRAFT || model.getModelData().getWorkflowState() == WorkflowState.NEW;
		boolean canPaste = !draftOrNew || clipboardHandler.getClipboardContents().getFirst().stream().allMatch(v -> v.getModel().getID() == model.getModelData().getID());
		return isEditable() && clipboardHandler.canPaste() && canPaste;
    }

	public void paste()
	{
		paste(false);
	}
	
	public void pasteAsCopy()
	{
		paste(true);
	}
	
	public void adjustEdges(boolean tryAvoid) {
		if (!isEditable())
			return;
		Set<MTCompleteEdge> edges = new HashSet<>();
		edges.addAll(selection().getEdges());
		selection().getVertices().stream().map(v -> {
			edges.addAll(v.getOutEdges());
			return v;
		}).forEach(v -> edges.addAll(v.getInEdges()));
		UndoableEdit edit = model.adjustEdges(edges, tryAvoid);
		addEdit(edit);
	}
	
	public void tabEdges(boolean forward, boolean circle)
	{
		if (!isEditable())
			return;

		Collection<MTCompleteEdge> edges = selection().getEdges();
		if(!selectionNonFrozen().isSingleEdgeSelection() || edges.size() != 1)
        {
			// if not in a segment selection mode, just ignore the tabEdges call
            return;
        }

		// assuming single edge!!!
		MTCompleteEdge e = edges.iterator().next();
		DefaultSelection sel = (DefaultSelection) selectionNonFrozen();
        Point[] edgeSegment = sel.getEdgeSegment();
        if (edgeSegment == null || edgeSegment.length != 2)
        {
        	// if there's no segment, just ignore the tabEdges call
            return;
        }

		List<Point> controlPoints = e.getPath().getControlPoints();
		int size = controlPoints.size();
		boolean selectionChanged = false;
		for (int i = 0; i < size; i++)
		{
			Point p = controlPoints.get(i);
			if (!edgeSegment[0].equals(p))
				continue;

			Point[] seg = new Point[2];
			if (forward)
			{
				// getting the next segment
				if (i+2 < size)
				{
					seg[0] = controlPoints.get(i+1);
					seg[1] = controlPoints.get(i+2);
				}
				else if (circle)
				{
					// if there's no room, wrap around to the first segment
					seg[0] = controlPoints.get(0);
					seg[1] = controlPoints.get(1);
				}
				else
				{
					break;
				}
			}
			else
			{
				// getting the previous segment
				if (i-1 > -1)
				{
					seg[0] = controlPoints.get(i-1);
					seg[1] = controlPoints.get(i);
				}
				else if (circle)
				{
					// if there's no room, wrap around to the last segment
					seg[0] = controlPoints.get(size-2);
					seg[1] = controlPoints.get(size-1);
				}
				else
				{
					break;
				}
			}
			
			selectionChanged = true;
			selectionModel.startMutation();
			selectionModel.setSegmentSelection(e, seg);
			break;
		}

		if (selectionChanged)
			selectionModel.endMutation();
	}

	private void setImage(URL imageURL) {
		Selection selection = selectionNonFrozen();
		UndoableEdit setImageEdit = model.setImage(selection.getVertices(), imageURL);
		UndoableEdit setDefaultSizeEdit = null;
		if (imageURL != null
				&& model.canSetDefaultSize(selection)) {
			setDefaultSizeEdit = model.setDefaultSize(selection);
			saveSizeOfSelectedVerticesForPrototypes();
		}
		if (setDefaultSizeEdit != null) {
			addAsCompoundNow(setImageEdit, setDefaultSizeEdit);
		} else {
			addEdit(setImageEdit);
		}
	}

	public void showImageEditor() {
		MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
		Point center = new Point((int) lead.getBounds().getCenterX(), (int) lead.getBounds().getCenterY());
		UIImageChooser chooser = new UIImageChooser(
				ExtensionFramework.getStore().getCurrentRepository(),
				lead.getImageURL(),
				new UIImageChooser.ImageTag[]{UIImageChooser.ImageTag.SYMBOLS}) {

			@Override
			protected void onHide() {}

			@Override
			protected void onCancel() {}

			@Override
			protected void onConfirm() {
				DefaultModelingController.this.setImage(getImageURL().orElse(null));
			}
		};

		view.showPopup(chooser, center);
	}
}
