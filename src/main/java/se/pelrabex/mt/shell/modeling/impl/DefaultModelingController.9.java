package se.pelrabex.mt.shell.modeling.impl;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;

/**
 * 
 * The {@link DefaultModelingController} is responsible of applying changes to the
 * datamodel and performing background work.
 * 
 */
public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener,
		MouseWheelListener, KeyListener {

	protected final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	private final ShellImpl shell;
	private final UndoManager undoManager;
	private final EventListenerList listeners = new EventListenerList();
	private final DefaultModelingModel model;
	private final DefaultSelectionModel selectionModel;
	private final DefaultModelingView view;
	private final ToolbarActions toolBarActions;
	private SymbolVariant vertexPrototype;
	private DefaultEdgePrototype edgePrototype;
	private boolean cancelPrototype;
	private List<ModelingActionProvider> actionProviders = new ArrayList<>();

	private void addSymbols(final SymbolVariant variant, final String baseTitle,
	        final List<Rectangle> toAdd) {
		shell.setBusy(true);
		@SuppressWarnings("serial")
		SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void> w =
		        new SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void>() {
			        @Override
			        protected Map<MTCompleteSymbol, Rectangle> doInBackground() throws
			                Exception {
				        Map<MTCompleteSymbol, Rectangle> symbols =
				                new HashMap<MTCompleteSymbol, Rectangle>();
				        int count = 1;
				        for (Rectangle bounds : toAdd) {
					        String title = (baseTitle + " " + (count++)).trim();
					        symbols.put(model.createSymbol(variant, title), bounds);
				        }
				        return symbols;
			        }

			        @Override
			        protected void done() {
				        try {
					        shell.setBusy(false);
					        UndoableEdit[] batch = new UndoableEdit[get().size()];
					        int i = 0;
					        for (Map.Entry<MTCompleteSymbol, Rectangle> entry : get().entrySet()) {
						        batch[i++] =
						                model.addSymbol(entry.getKey(), true,
						                        entry.getValue(), null, null);
					        }

					        addAsCompoundNow(batch);

					        warnHiddenLayers(variant.getType());
				        } catch (InterruptedException | ExecutionException ex) {
					        throw new RuntimeException(ex);
				        }

			        }
		        };

		w.execute();

	}

	private void objectsMovedToLayerMessage(Collection<MTCompleteVertex> movedVertices,
	        Collection<MTCompleteVertex> frozenVertices, MTLayerType movedToLayer) {
		final StringBuilder movedMessage = new StringBuilder();
		if (movedVertices.size() == 1) {
			movedMessage.append(String.format(
			        langBundle.getString("DefaultModelingController.singleObjectMovedLayerMessage"),
			        movedVertices.iterator().next().getTitle(), movedToLayer.getTitle()));
		} else {
			movedMessage.append(String.format(
			        langBundle.getString("DefaultModelingController.multipleObjectsMovedLayerMessage"),
			        movedVertices.size(), movedToLayer.getTitle()));
		}
		if (!frozenVertices.isEmpty()) {
			movedMessage.append(" ");
			if (frozenVertices.size() == 1) {
				movedMessage.append(String.format(
				        langBundle.getString("DefaultModelingController.singleFrozenObjectNotMovedWarning"),
				        frozenVertices.iterator().next().getTitle()));
			} else {
				movedMessage.append(String.format(
				        langBundle.getString("DefaultModelingController.multipleFrozenObjectsNotMovedWarning"),
				        frozenVertices.size()));
			}
		}
		ShellNotificationHTML snh =
		        ShellNotificationHTML.create().paragraph(movedMessage.toString());
		shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
		        langBundle.getString("DefaultModelingController.movedLayerTitle"), snh, false,
		        8000L));
	}

	private void warnHiddenLayers(SymbolType symbolType)
	        throws IllegalStateException, HeadlessException {
		Optional<MTLayerType> hiddenLayer =
		        getModel().getHiddenLayerTypes()
		                .stream()
		                .filter(layerType -> layerType.getSymbolTypes().contains(symbolType))
		                .findAny();
		if (hiddenLayer.isPresent()) {
			Collection<MTLayerType> visible = model.getVisibleLayerTypes();
			visible.add(hiddenLayer.get());
			model.setVisibleLayerTypes(visible);

			final String msg =
			        String.format(
			                langBundle.getString("DefaultModelingController.hiddenLayerMessage"),
			                hiddenLayer.get().getTitle());
			ShellNotificationHTML snh =
			        ShellNotificationHTML
			                .create()
			                .paragraph(msg)
			                .link(langBundle.getString("DefaultModelingController.hiddenLayerLink"),
			                        0, id -> {
				                        Collection<MTLayerType> visible2 =
				                                model.getVisibleLayerTypes();
				                        visible2.remove(hiddenLayer.get());
				                        model.setVisibleLayerTypes(visible2);
			                        });
			shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
			        langBundle.getString("DefaultModelingController.hiddenLayerTitle"), snh,
			        false, 8000L));
		}
	}

	private void registerListeners() {
		view.getViewComponent().addKeyListener(this);
		view.getViewComponent().addMouseListener(this);
		view.getViewComponent().addMouseMotionListener(this);
		view.getViewComponent().addMouseWheelListener(this);

		model.addModelingModelListener(new ModelingModelAdapter() {

			@Override
			public void modelLoaded(ModelingModelEvent evt) {
				discardEdits();
				rebuildToolBar();
				selectionModel.clearSelection();
			}

			@Override
			public void symbolTypesChanged(ModelingModelEvent evt) {
				rebuildToolBar();
			}

			@Override
			public void edgeTypesChanged(ModelingModelEvent evt) {
				rebuildToolBar();
			}

			@Override
			public void modelChanged(ModelingModelEvent evt) {
				if (evt.getID() == 8) {
					Selection sel = evt.getSelection();
					selectionModel.startMutation();
					selectionModel.clearSelection();
					selectionModel.addToSelection(sel.getVertices(), sel.getEdges());
					selectionModel.endMutation();
				}

				SwingUtilities.invokeLater(() -> {
					Selection sel = getSelectionModel().getCurrentSelection();
					sel.getVertices()
					        .stream()
					        .filter(
					                v -> !getModel().getVisibleVertices()
					                        .contains(v))
					        .forEach(v -> getSelectionModel().removeFromSelection(v));
					sel.getEdges()
					        .stream()
					        .filter(
					                e -> !getModel().getVisibleEdges()
					                        .contains(e))
					        .forEach(e -> getSelectionModel().removeFromSelection(e));
				});
			}
		});
	}

	private boolean isMacOS() {
		String os = System.getProperty("os.name");
		return os.toLowerCase()
		        .startsWith("mac os x")
		        || os.toLowerCase()
		                .startsWith("darwin");
	}

	private boolean isCtrlDown(MouseEvent evt) {
		if (isMacOS()) {
			return evt.isMetaDown() && evt.getButton() != MouseEvent.BUTTON3;
		}
		return evt.isControlDown();
	}

	private static boolean isShiftDown(InputEvent evt) {
		return evt.isShiftDown();
	}

	private boolean isOverridden(KeyboardShortcut ks) {
		return actionProviders.stream().anyMatch(ap -> {
			Collection<String> ids = ap.getOverriddenShortcuts(model.getModelData());
			return ids != null && ids.contains(ks.name());
		});
	}

	private void labelEdit(MTCompleteVertex vertex) {
		MTCompleteSymbol symbol = vertex.getSymbol();
		if (symbol.getTypeID()
		        .equals("TEXT")) {
			// normal description text labels
			ExtensionFramework.getStore()
			        .getCurrentUser();
			if (!symbol.canUserRead()) {
				return;
			}
			shell.edit(vertex.getSymbol(), 0, 0, "description");
		} else if (symbol.canUserWrite()) {
			selectionModel.startMutation();
			selectionModel.clearSelection();
			selectionModel.addToSelection(vertex);
			selectionModel.endMutation();
			boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();
			boolean checkForOccurrencesInOtherModels = ExistInOtherModelsWarningDialog
			        .isLookForOccurrencesInOtherModels();
			new SymbolBubbleEditorForRename(vertex, checkForDuplicates,
			        checkForOccurrencesInOtherModels, view) {
				@Override
				protected void onChange(String text, Font font, Color fontColor, boolean colorEdited) {
					List<MTCompleteVertex> vertices = Arrays.asList(vertex);
					List<UndoableEdit> edits = new ArrayList<>();
					final boolean emptyTitle = vertex.getSymbol()
					        .getRawTitle()
					        .isEmpty();
					final boolean newText = !text.equals(vertex.getSymbol()
					        .getRawTitle());
					if (newText) {
						edits.add(model.setVertexTitle(vertex, text));
						if (model.getLanguage()
						        .isDefaultLanguage()) {
							for (MTLanguage language : model.getLanguages()) {
								if (!language.equals(model.getLanguage())) {

									// copy a first title to other languages that have none yet
									if (emptyTitle
									        && vertex.getSymbol()
									                .getRawTitle(language)
									                .isEmpty()) {
										edits.add(model.setVertexTitle(vertex, language, text));
									}
									edits.add(model.setVerticesTranslated(vertices, language,
									        false));
								}
							}
						} else {
							// mark as translated for the current non default language
							if (!vertex.getSymbol()
							        .isTranslated()) {
								edits.add(model.setVerticesTranslated(vertices, model
								        .getLanguage(), true));
							}
						}
					}
					if (font != null) {
						edits.add(model.setVertexLabelFont(vertices, font));
					}
					if (colorEdited) {
						edits.add(model.setVertexLabelColor(vertices, fontColor));
					}
					if (!edits.isEmpty()) {
						addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
					}
				}

				@Override
				protected void onReplace(long replaceWithId, Font font, Color fontColor,
				        boolean colorEdited) {
					shell.setBusy(true);
					@SuppressWarnings("serial")
					SwingWorker<MTCompleteSymbol, Void> w =
					        new SwingWorker<MTCompleteSymbol, Void>() {
						        @Override
						        protected MTCompleteSymbol doInBackground() throws Exception {
							        return model.loadSymbol(replaceWithId);
						        }

						        @Override
						        protected void done() {
							        try {
								        MTCompleteSymbol symbol = get();
								        if (symbol == null) {
									        return;
								        }
								        ModelingRules.Result r = model.canAddSymbol(symbol);
								        if (r.isOk()) {
									        List<MTCompleteVertex> vertices = Arrays.asList(vertex);
									        List<UndoableEdit> edits = new ArrayList<>();
									        edits.add(model.replaceSymbol(vertex, symbol));
									        if (font != null) {
										        edits.add(model.setVertexLabelFont(vertices, font));
									        }
									        if (colorEdited) {
										        edits.add(model.setVertexLabelColor(vertices,
										                fontColor));
									        }
									        addAsCompoundNow(edits
									                .toArray(new UndoableEdit[0]));
								        } else {
									        shell.setBusy(false);
									        view.showErrorMessage(
									                langBundle.getString("defaultmodelingcontroller.add.error.title"),
									                r.getFailMessage());
								        }
							        } catch (InterruptedException | ExecutionException ex) {
								        throw new RuntimeException(ex);
							        } finally {
								        shell.setBusy(false);
							        }
						        }
					        };
					w.execute();
				}

				@Override
				protected void onCancel() {
				}
			}.showPopup();
		}
	}

	private Optional<Point> getScreenMousePosition() {
		final PointerInfo info = MouseInfo.getPointerInfo();
		if (info == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(info.getLocation());
	}

	private CompoundEdit compoundLater = null;

	private void addAsCompoundLater(UndoableEdit... edits) {
		if (compoundLater == null) {
			compoundLater = new CompoundEdit();
		}
		for (UndoableEdit edit : edits) {
			compoundLater.addEdit(edit);
		}
	}

	private void recordCompounded() {
		if (compoundLater != null) {
			compoundLater.end();
			addEdit(compoundLater);
			compoundLater = null;
		}
	}

	private void addAsCompoundNow(UndoableEdit... edits) {
		final CompoundEdit allEdit = new CompoundEdit();
		for (UndoableEdit edit : edits) {
			allEdit.addEdit(edit);
		}
		allEdit.end();
		addEdit(allEdit);
	}

	private void addEdit(UndoableEdit edit) {
		undoManager.addEdit(edit);
		fireUndoableStateChanged();
	}

	private void discardEdits() {
		undoManager.discardAllEdits();
		fireUndoableStateChanged();
	}

	private void fireUndoableStateChanged() {
		for (UndoableStateListener l : listeners.getListeners(UndoableStateListener.class)) {
			l.undoableStateChanged();
		}
	}

	/**
	 * Opens the breakdown model of the single selected symbol or edge, or lists the
	 * breakdown models in a popup when there are several.
	 */
	private void followBreakdown() {
		Selection selection = selectionModel.getCurrentSelection();
		if (selection.isSingleVertexSelection()) {
			MTCompleteVertex vertex = selection.getVertices()
			        .iterator()
			        .next();
			Point location =
			        new Point((int) vertex.getBounds()
			                .getCenterX(), (int) vertex.getBounds()
			                .getCenterY());
			new BreakdownWorker(
			        () -> vertex.getSymbol()
			                .findBreakdownHeaders()
			                .stream()
			                .filter(
			                        m -> !m.equals(getModel().getModelData()))
			                .collect(Collectors.toList()), view.getViewComponent(), location)
			        .execute();
		} else if (selection.isSingleEdgeSelection()) {
			MTCompleteEdge edge = selection.getEdges()
			        .iterator()
			        .next();

			Point p1 = edge.getPath()
			        .getControlPoints()
			        .get(0);
			Point p2 = edge.getPath()
			        .getControlPoints()
			        .get(1);
			Point location = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

			new BreakdownWorker(
			        () -> edge.findBreakdownHeaders()
			                .stream()
			                .filter(
			                        m -> !m.equals(getModel().getModelData()))
			                .collect(Collectors.toList()), view.getViewComponent(), location)
			        .execute();
		}

	}

	private void switchType() {
		if (!isEditable()) {
			return;
		}
		if (selection().getVertices()
		        .isEmpty()) {
			if (!selection().getEdges()
			        .isEmpty()) {
				editEdges(selection().getEdges(), null, false);
			}
		} else {
			switchSymbolType();
		}
	}

	private boolean selectionHasValidRouters() {
		Set<MTCompleteEdge> affectedEdges = new HashSet<>();
		selection().getVertices()
		        .stream()
		        .map(v -> {
			        affectedEdges.addAll(v.getOutEdges());
			        return v;
		        })
		        .forEach(v -> affectedEdges.addAll(v.getInEdges()));

		affectedEdges.addAll(selection().getEdges());
		return affectedEdges.stream()
		        .noneMatch(edge -> !edge.getPath()
		                .hasValidRouter());
	}

	private void cancel() {
		cancelPrototype = true;
		vertexPrototype = null;
		edgePrototype = null;
		view.setSymbolPrototype(null, null);
		view.setEdgePrototype(null);
	}

	private long lastEditableNotification = System.currentTimeMillis();

	private void showNotEditableNotification() {
		final long time = System.currentTimeMillis();
		if (time - lastEditableNotification < 1000) {
			return;
		}
		lastEditableNotification = time;

		MTEditState state = model.getEditState();
		if (state.hasWritePermission()) {
			final String title;
			final String message;
			if (state.isRevisionLocked()) {
				title = langBundle.getString("DefaultModelingController.notifyLocked1");
				message = langBundle.getString("DefaultModelingController.notifyLocked2");
			} else {
				title = langBundle.getString("DefaultModelingController.notifyLocked3");
				message = langBundle.getString("DefaultModelingController.notifyLocked4");
			}
			shell.addNotification(ShellNotification
			        .newShellNotification(ShellNotification.Category.INFO, title,
			                ShellNotificationHTML.create()
			                        .link(message, 73547, id -> toolBarActions.showWorkflow()),
			                false, 16000L).withId("DefaultModelingController.lockedModel"));
		} else {
			final String title = langBundle.getString("DefaultModelingController.notifyLocked5");
			final String message = langBundle.getString("DefaultModelingController.notifyLocked6");
			shell.addNotification(ShellNotification.newShellNotification(
			        ShellNotification.Category.INFO, title, message, false, 16000L));
		}
	}

	private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
		private final Supplier<List<MTModelHeader>> supplier;
		private final Component invoker;
		private final Point location;

		public BreakdownWorker(Supplier<List<MTModelHeader>> supplier,
		        Component invoker, Point location) {
			this.supplier = supplier;
			this.invoker = invoker;
			this.location = location;
		}

		@Override
		protected List<MTModelHeader> doInBackground() throws Exception {
			return supplier.get();
		}

		@Override
		protected void done() {
			try {
				List<MTModelHeader> models = get();
				if (models.size() == 1) {
					shell.open(models.get(0));
				} else if (!models.isEmpty()) {
					final BreakdownsPopup popup = new BreakdownsPopup(shell, models);
					view.showPopup(popup, location);
				}
			} catch (InterruptedException | ExecutionException | IllegalStateException ex) {
				ExceptionHandler.show(ex);
			}
		}
	}
}
