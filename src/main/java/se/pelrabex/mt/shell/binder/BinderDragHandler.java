/*
 * Turns dragging a tab page into moving a window with that page, using AWT drag-and-drop mainly as
 * a source of mouse motion events. exportAsDrag records the page, asks the binder to open it in a
 * window unless it is the binder's last tab page, and fires a drag gesture through a recognizer
 * that is driven by hand. The motion listener finds the page's frame on the first event, then
 * places it at the mouse minus an offset. When the drag ends, the shared drag state is cleared,
 * and a frame left with no tabs is removed.
 */
package se.pelrabex.mt.shell.binder;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.tabs.nicetabs.MouseDragEventSupport;

/**
 * Helper class to move the tab pages on screen (during drag and drop).
 */
public class BinderDragHandler extends TransferHandler {

	/**
	 * Shared by the default recognizer, the hand-driven recognizer and the listener, so all drags
	 * report to the same motion listener.
	 */
	private final DragSource dragSource = new DragSource();
	private final BinderImpl binder;
	private final PageDragGestureRecognizer pageDragGestureRecognizer;
	/**
	 * Stays null until the first motion event of a drag, and dragDropEnd sets it back to null.
	 */
	private ModelPageWindows.ModelPageFrame draggedFrame = null;
	private MouseDragEventSupport dragEvent = null;
	/**
	 * Subtracted from the mouse's screen point so the window keeps its grip point under the
	 * cursor.
	 */
	private Point dragOffset = new Point(0, 0);
	/**
	 * A non-null value marks a drag in progress, which exportAsDrag checks before starting a new
	 * one.
	 */
	private TransferablePageComponent draggedComponent = null;

	public static DataFlavor pageDataFlavor = new DataFlavor(Page.class,
			"Modeling Tool Page");

	public BinderDragHandler(BinderImpl binder) {
		this.binder = binder;
		// The listener gets dragDropEnd as a callback so it can reset this handler's state when
		// the drop finishes.
		DragGestureListener dragGestureListener = new DragListener(dragSource,
				this::dragDropEnd);
		pageDragGestureRecognizer = new PageDragGestureRecognizer(dragSource,
				dragGestureListener);
		dragSource.createDefaultDragGestureRecognizer(
				binder.getMainTabbedPagePane(), DnDConstants.ACTION_MOVE,
				dragGestureListener);
		dragSource.addDragSourceMotionListener(dsde -> {
			// Relies on exportAsDrag having set draggedComponent, and throws if the binder has no
			// frame for the page.
			if (draggedFrame == null) {
				draggedFrame = (ModelPageWindows.ModelPageFrame) binder
						.findFrame(draggedComponent.getPage())
						.orElseThrow(() -> new RuntimeException(
								"Could not find the frame."));
				// Falls back to (0,0) when the frame reports no drag offset.
				dragOffset = (Point) draggedFrame.getWindowDragOffset()
						.orElse(new Point(0, 0));
				enableDragDecorations(true);
			}
			// while moving, always remove maximize
			UISwingUtils.setMaximized(draggedFrame, false);
			binder.windowDragged(dsde.getLocation(), draggedFrame,
					draggedComponent, dragEvent, this::enableDragDecorations);
			// For example, a mouse at (500,300) with offset (40,10) puts the frame at (460,290).
			draggedFrame.setLocation(
					calculateWindowLocation(dsde.getLocation(), dragOffset));
		});
	}

	/**
	 * Needs draggedFrame to be set; tab highlighting and frame visibility are switched together.
	 */
	private void enableDragDecorations(boolean enable) {
		binder.enableDNDTabHighlight(enable,
				draggedFrame.getTabbedPagePane());
		draggedFrame.setVisible(enable);
	}

	private void dragDropEnd(Point droppedPoint) {
		// draggedFrame is still null if the drag ended before any motion event.
		Optional.ofNullable(draggedFrame).ifPresent(frame -> {
			binder.enableDNDTabHighlight(false,
					frame.getTabbedPagePane());
			if (frame.getTabbedPagePane().getTabCount() <= 0) {
				binder.removeFrame(frame);
			}
		});
		// Each open tab pane gets a "dragging" change from true to false.
		binder.getAllOpenedTabPanes().forEach(tabbedPagePane -> tabbedPagePane
				.firePropertyChange("dragging", true, false));
		draggedFrame = null;
		dragEvent = null;
		draggedComponent = null;
	}

	/**
	 * Drops are never imported.
	 */
	public boolean importData(TransferSupport support) {
		return false;
	}

	/**
	 * Unlike the two-argument canImport below, this one rejects everything.
	 */
	public boolean canImport(TransferSupport support) {
		return false;
	}

	private Point calculateWindowLocation(Point mousePointOnScreen,
			Point offset) {
		return new Point(mousePointOnScreen.x - offset.x,
				mousePointOnScreen.y - offset.y);
	}

	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		// A second call during a drag fires the gesture again with the existing component, not a
		// new one.
		if (draggedComponent != null) {
			// drag already in progress
			pageDragGestureRecognizer.gestured(draggedComponent,
					(MouseEvent) e, getSourceActions(comp), action);
		} else {
			binder.getPage(comp).ifPresentOrElse(page -> {
				// The cast fails with ClassCastException unless the event is a
				// MouseDragEventSupport.
				dragEvent = (MouseDragEventSupport) e;
				// The press point in component coordinates becomes the window offset.
				Point windowOffsetPoint = dragEvent.getPoint();
				// The last tab page is not opened in a new window.
				if (!binder.isLastTabPage(page)) {
					binder.openTabInWindow(page,
							calculateWindowLocation(
									dragEvent.getLocationOnScreen(),
									windowOffsetPoint));
				}
				draggedComponent = new TransferablePageComponent(page, comp,
						windowOffsetPoint);
				// With ACTION_NONE or no display, no drag starts, and exportDone is called
				// directly with null data and action 0.
				if (action != DnDConstants.ACTION_NONE
						&& !GraphicsEnvironment.isHeadless()) {
					binder.reFocusAllFrames();
					// start the drag gesture
					pageDragGestureRecognizer.gestured(draggedComponent,
							(MouseEvent) e, getSourceActions(comp), action);
				} else {
					// simulate the end of the drag gesture
					exportDone(draggedComponent, null, 0);
				}
			}, () -> {
				throw new RuntimeException(
						"Could not find dragged page in binder.");
			});
		}
	}

	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// True if any offered flavor matches pageDataFlavor; an empty array gives false.
		Optional<DataFlavor> dataFlavor = Stream.of(transferFlavors)
				.filter(df -> df.match(pageDataFlavor)).findAny();
		return dataFlavor.isPresent();
	}

	public int getSourceActions(JComponent c) {
		return TransferHandler.MOVE;
	}

	/**
	 * Advertises no flavors, yet accepts any flavor and returns the same page component for each.
	 */
	static class TabTransferable implements Transferable {

		private final TransferablePageComponent transferablePageComponent;

		public TabTransferable(
				TransferablePageComponent transferablePageComponent) {
			this.transferablePageComponent = transferablePageComponent;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			// we are dragging this object locally
			return new DataFlavor[0];
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return true;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) {
			return transferablePageComponent;
		}
	}

	static class DragListener
			implements DragGestureListener, DragSourceListener {
		private final DragSource dragSource;

		private final Consumer<Point> dragDropEnd;

		public DragListener(DragSource dragSource,
				Consumer<Point> dragDropEnd) {
			this.dragSource = dragSource;
			this.dragDropEnd = dragDropEnd;
		}

		@Override
		public void dragGestureRecognized(DragGestureEvent dge) {
			// Gestures whose component is not a TransferablePageComponent are ignored.
			if (dge.getComponent() instanceof TransferablePageComponent) {
				TransferablePageComponent transferablePageComponent = (TransferablePageComponent) dge
						.getComponent();
				Transferable t = new TabTransferable(
						transferablePageComponent);
				if (!GraphicsEnvironment.isHeadless()) {
					dragSource.startDrag(dge, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR),
							t, this);
				}
			}
		}

		@Override
		public void dragEnter(DragSourceDragEvent dsde) {
		}

		@Override
		public void dragOver(DragSourceDragEvent dsde) {
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

		@Override
		public void dragExit(DragSourceEvent dse) {
		}

		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			// Passes the drop location on, although dragDropEnd in the outer class does not read
			// it.
			dragDropEnd.accept(dsde.getLocation());
		}
	}


	/**
	 * Built with no component and registering no listeners, so it fires only when gestured is
	 * called.
	 */
	static class PageDragGestureRecognizer extends DragGestureRecognizer {
		PageDragGestureRecognizer(DragSource dragSource,
				DragGestureListener dgl) {
			super(dragSource, null, DnDConstants.ACTION_MOVE, dgl);
		}


		/**
		 * Sets component and actions before firing, so the listener sees the page component passed
		 * in.
		 */
		void gestured(JComponent c, MouseEvent e, int srcActions, int action) {
			setComponent(c);
			setSourceActions(srcActions);
			appendEvent(e);
			fireDragGestureRecognized(action, e.getPoint());
		}


		protected void registerListeners() {
		}

		protected void unregisterListeners() {
		}
	}

	/**
	 * Carries the page, its source component and the grab offset as the drag's source component.
	 */
	public static class TransferablePageComponent extends JComponent {
		private final Page page;
		private final JComponent component;
		private final Point offset;

		public TransferablePageComponent(Page page, JComponent component,
				Point offset) {
			this.page = page;
			this.component = component;
			this.offset = offset;
			setDropTarget(new DropTarget());
		}

		public Page getPage() {
			return page;
		}

		public JComponent getComponent() {
			return component;
		}

		public Point getOffset() {
			return offset;
		}
	}

	/**
	 * Applies the same pageDataFlavor check as the outer canImport, for components that only need
	 * to accept page drops.
	 */
	static public class SupportTransferHandler extends TransferHandler {
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			Optional<DataFlavor> dataFlavor = Stream.of(transferFlavors)
					.filter(df -> df.match(BinderDragHandler.pageDataFlavor)).findAny();
			return dataFlavor.isPresent();
		}
	}
}
