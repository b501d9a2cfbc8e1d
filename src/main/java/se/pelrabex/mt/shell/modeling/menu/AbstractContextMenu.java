/*
 * Builds the Swing actions shown in a right-click menu on the modeling canvas for the current
 * selection of vertices and edges. The static create method picks a subclass by the selection's
 * shape, and createModelingActions stores the controller before the subclass assembles its list
 * from the shared builders here. Each builder wraps an AbstractAction whose actionPerformed calls
 * back into the controller, and the builder sets its name, icon, shortcut and enabled state up
 * front. Checkbox-style entries get their tick from a scan of the selected vertices or edges. The
 * controller must be set before any builder runs, because nearly all of them read it or the cached
 * editable flag.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JDialog;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base for the selection-specific menus; subclasses supply the title, the ordered action list and
 * whether breakdowns may be created, and reuse the protected builders below.
 */
public abstract class AbstractContextMenu {

	/**
	 * Fixed at construction; every builder reads it when the menu is built, and some actions read
	 * it again when clicked.
	 */
	protected Selection selection;
	/**
	 * Null until setController runs, so builders must not be called before createModelingActions.
	 */
	protected DefaultModelingController controller;
	/**
	 * Snapshot of the controller's editability taken in setController; later changes on the
	 * controller are not seen by an already built menu.
	 */
	protected boolean editable;
	protected boolean hasWritePermission;

	/**
	 * Loaded once when the class is initialised and shared by all menus; getString throws
	 * MissingResourceException for a key the bundle lacks.
	 */
	protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	protected AbstractContextMenu(Selection selection) {
		this.selection = selection;
	}

	/**
	 * The order of tests matters: empty is handled first, then a single edge, then a single
	 * vertex, and only then multiple. If no test matches, null is returned and the caller must
	 * cope with having no menu.
	 */
	public static AbstractContextMenu create(Selection selection) {
		if (selection.isEmpty()) {
			return new EmptySelectionContextMenu(selection);
		}

		if (selection.isSingleEdgeSelection()) {
			return new SingleEdgeSelectionContextMenu(selection);
		}

		if (selection.isSingleVertexSelection()) {
			return new SingleVertexSelectionContextMenu(selection);
		}

		if (selection.isMultipleSelection()) {
			return new MultipleSelectionContextMenu(selection);
		}
		return null;
	}

	public abstract String getTitle();

	/**
	 * Sets the controller and caches editable first, because the subclass implementation and every
	 * builder it calls depend on both.
	 */
	public List<ModelingAction> createModelingActions(DefaultModelingController controller, Point p) {
		setController(controller);
		return createModelingActionsImpl(p);
	}

	protected abstract List<ModelingAction> createModelingActionsImpl(Point p);

	/**
	 * Holds only Copy special, always enabled, for menus where plain copy and cut do not apply.
	 */
	protected List<ModelingAction> buildCopySpecialGroup() {
		List<ModelingAction> elements = new ArrayList<ModelingAction>();
		elements.add(createCopySpecialAction(true));
		return elements;
	}

	/**
	 * Copy and Cut also need at least one selected vertex, while Copy special needs only load. For
	 * example, load true with only edges selected gives Copy disabled, Copy special enabled and
	 * Cut disabled; Cut further requires editable.
	 */
	protected List<ModelingAction> buildCopyPasteGroup(boolean load) {
		List<ModelingAction> elements = new ArrayList<ModelingAction>();
		elements.add(createCopyAction(load && getVertexCount() > 0));
		elements.add(createCopySpecialAction(load));
		elements.add(createCutAction(load && getVertexCount() > 0));
		return elements;
	}

	/**
	 * Restore size is always present. The other entries depend on feature flags and on the labels
	 * of the selected vertices, so a selection with no visible labels gets no centre-align entry.
	 */
	protected List<ModelingAction> buildAppearanceActions() {
		List<ModelingAction> elements = new ArrayList<>();
		Features features = ExtensionFramework.getService(Features.class);
		elements.add(createRestoreSizeAction());
		if (features.isConstrainProportionsEnabled()) {
			elements.add(createLockProportionsAction());
		}
		if (hasVisibleVertexLabels()) {
			elements.add(createCenterAlignLabelAction());
		}
		if (hasHideableVertexLabels() && features.isShowLabelEnabled()) {
			elements.add(createShowLabelAction());
		}

		return elements;
	}

	/**
	 * The add order is the menu order. The layer submenu appears only for a non-local store or
	 * when several local repositories are allowed, and the home group only when that feature is
	 * on.
	 */
	protected List<ModelingAction> buildPlacementActions() {
		List<ModelingAction> elements = new ArrayList<>();
		Features features = ExtensionFramework.getService(Features.class);
		if (features.isGridEnabled()) {
			elements.add(createAlignToGridAction());
		}
		elements.add(createFreezeVertexAction());
		elements.add(createHolderAction());
		elements.add(createSwitchSymbolTypeAction());

		// Both checks are evaluated each time the menu is built, so a change in store or features
		// shows on the next right-click.
		if (!ExtensionFramework.getStore().isLocal()
			|| features.isMultipleLocalReposEnabled()) {
			elements.add(createLayerActions());
		}
		elements.add(createRemoveAction());

		if (features.isHomeModelEnabled()) {
			elements.add(createHomeActions());
		}

		return elements;
	}

	protected void setController(DefaultModelingController controller) {
		this.controller = controller;
		editable = getEditable();
	}

	/**
	 * Subclasses may override this to change what counts as editable; it runs once per
	 * setController.
	 */
	protected boolean getEditable() {
		return controller.isEditable();
	}

	/**
	 * The icon name is resolved under icon:t24/ and wrapped in a HiDpiIcon, and a null name leaves
	 * the action without an icon. The shortcut is optional, and enabled is applied last, after all
	 * values are put.
	 */
	protected void populateAction(Action a, String title, String toolTip,
								  String smallIconName, KeyboardShortcut shortcut,
								  boolean enabled) {
		a.putValue(Action.NAME, title);
		a.putValue(Action.SHORT_DESCRIPTION, toolTip);
        a.putValue(Action.SMALL_ICON,
                   smallIconName == null
                   ? null
                   : new HiDpiIcon(URLS.createURL("icon:t24/" + smallIconName)));

		if (shortcut != null)
			a.putValue(Action.ACCELERATOR_KEY, shortcut.getKeyStroke());
		a.setEnabled(enabled);
	}

	/**
	 * Same as the name-based overload, but takes a ready URL such as a layer type's icon.
	 */
	protected void populateAction(Action a, String title, String toolTip, URL icon, KeyboardShortcut shortcut,
			boolean enabled) {
		a.putValue(Action.NAME, title);
		a.putValue(Action.SHORT_DESCRIPTION, toolTip);
		a.putValue(Action.SMALL_ICON, icon == null ? null : new HiDpiIcon(icon));
		if (shortcut != null)
			a.putValue(Action.ACCELERATOR_KEY, shortcut.getKeyStroke());
		a.setEnabled(enabled);
	}

	protected abstract boolean isBreakdownEnabled();

	protected int getVertexCount() {
		return selection.getVertices().size();
	}

	/**
	 * Counts only vertices that are not frozen; an empty selection gives 0.
	 */
	protected int getVertexCountNonFrozen() {
		int result = 0;
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.isFrozen()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Asks the drawable for its shape count at the vertex's current bounds, then tests each shape
	 * index for a transformable fill or stroke. It returns true at the first hit and false when
	 * there is no drawable or no shape qualifies.
	 */
	protected boolean isColorTransformable(MTCompleteVertex vertex) {
		Drawable drawable = vertex.getDrawable();
		if (drawable != null) {
			for (int i=0; i<drawable.getShapeCount(vertex.getBounds()); i++) {
				if (drawable.isPaintTransformable(Drawable.PaintMode.FILL, i) ||
						drawable.isPaintTransformable(Drawable.PaintMode.STROKE, i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The edges are copied into a new list so the action works on the selection as it was when the
	 * menu opened. The flag is true only if no edge hides its arrows; for three edges with one
	 * hiding, it is false.
	 */
	protected ModelingAction createShowArrow(Point p) {
		final List<MTCompleteEdge> edges = new ArrayList<> (selection.getEdges());

		boolean showArrowSelected = true;
		for (MTCompleteEdge edge : edges) {
			if (edge.isHideArrows()) {
				showArrowSelected = false;
				break;
			}
		}

		// This value is both the tick shown and the argument to setEdgeHideArrows, so clicking a
		// ticked entry passes true and an unticked one passes false.
		final boolean hide = showArrowSelected; // final copy so the inner class can use it
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setEdgeHideArrows(edges, hide, p);
			}
		};
		populateAction(a, langBundle.getString("Show_arrow(s)"), null, "graph_connection.png", null, controller.isEditableOrRevisionLocked());
		if (hide) {
			// SwingSelectedKey is the key behind Action.SELECTED_KEY, which Swing reads to tick a
			// checkbox menu item.
			a.putValue("SwingSelectedKey", true);
		}
		return new ModelingAction(a);
	}

	private ModelingAction createCopyAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.copy();
			}
		};
		populateAction(a, langBundle.getString("Copy"), null,
					   "copy.png", KeyboardShortcut.COPY, enabled);
		return new ModelingAction(a);
	}

	protected ModelingAction createCopySpecialAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.copySpecial();
			}
		};
		populateAction(a, langBundle.getString("Copy_special"), null,
					   "copy_new.png", KeyboardShortcut.COPY_SPECIAL,
					   enabled);
		return new ModelingAction(a);
	}

	/**
	 * Enabled by isEditableOrRevisionLocked rather than the cached editable flag, as are several
	 * edge and layer actions below.
	 */
	protected ModelingAction createReverse(final Point p){
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.reverseEdgeDirection(p);
			}
		};
		populateAction(a, langBundle.getString("edge.reverse"), null, "arrow_loop3.png", null, controller.isEditableOrRevisionLocked());
		return new ModelingAction(a);
	}

	/**
	 * Returns a bare Action rather than a ModelingAction, so the caller wraps or places it. It is
	 * ticked only when every selected edge keeps its label along the line, and an empty edge set
	 * also counts as all on.
	 */
	public Action createLabelRotationToggle(final Point p) {
		String name = langBundle.getString("relation.label.turn.with.edge.path");
		Action result = new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.toggleEdgeLabelRotation(p);
			}
		};
		populateAction(result, name, null, "text_refresh.png", KeyboardShortcut.EDGE_LABEL_ROTATION, controller.isEditableOrRevisionLocked());
		boolean allOn = true;
		for(MTCompleteEdge edge : selection.getEdges()){
			if(!edge.isLabelAlongLine()){
				allOn = false;
				break;
			}
		}
		// Putting null rather than false removes the selected value, which leaves the item
		// unticked.
		result.putValue("SwingSelectedKey", allOn ? true : null );
		return result;
	}

	/**
	 * Cut is enabled only when the cached editable flag and the caller's condition both hold.
	 */
	private ModelingAction createCutAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.cut();
			}
		};
		populateAction(a, langBundle.getString("Cut"), null,
					   "cut.png", KeyboardShortcut.CUT, editable && enabled);
		return new ModelingAction(a);
	}

	private ModelingAction createRestoreSizeAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setDefaultSize();
			}
		};
		populateAction(a, langBundle.getString("Set_default_size"),
					   langBundle.getString("Set_the_size_of_this_symbol_to_default_size"),
					   "fit_to_size.png",
					   null, editable && getVertexCount() > 0);
		return new ModelingAction(a);
	}

	/**
	 * Ticked only if every selected vertex has locked proportions. An empty vertex set would tick
	 * it, but the entry is then disabled because the vertex count is 0.
	 */
	private ModelingAction createLockProportionsAction() {
		boolean selected = true;
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.isLockedProportions()) {
				selected = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.lockProportions();
			}
		};
		populateAction(a, langBundle.getString("Constrain_Proportions"),
					   langBundle.getString("Lock_the_ratio_of_width_to_height"),
					   "lock.png", null, editable && getVertexCount() > 0);

		a.putValue("SwingSelectedKey", selected ? true : null);
		return new ModelingAction(a);
	}

	/**
	 * Enabled regardless of vertex count; buildAppearanceActions adds it only when some selected
	 * vertex shows a label.
	 */
	private ModelingAction createCenterAlignLabelAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.centerAlignLabel();
			}
		};
		populateAction(a, langBundle.getString("Center_align_label"),
					   langBundle.getString("Center_the_label_over_the_symbol"),
					   "text_align_center.png", KeyboardShortcut.CENTER_ALIGN_LABEL,
					   controller.isEditableOrRevisionLocked());
		return new ModelingAction(a);
	}

	private ModelingAction createAlignToGridAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.alignToGrid();
			}
		};

        // Needs the global grid switched on as well as an editable model and at least one vertex,
        // so it can be present yet greyed out.
        populateAction(a, langBundle.getString("Align_to_grid"),
                       langBundle.getString("Snap_selection_to_grid"),
                       "table.png", KeyboardShortcut.SNAP_TO_GRID,
                       Grid.instance().isOn() && editable && getVertexCount() > 0);

		return new ModelingAction(a);
	}

	/**
	 * Ticked only when every selected vertex is already frozen, so clicking on a mixed selection
	 * is offered unticked.
	 */
	private ModelingAction createFreezeVertexAction() {
		boolean freezed = true;
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.isFrozen()) {
				freezed = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.freeze();
			}
		};
		populateAction(a, langBundle.getString("Freeze"),
					   langBundle.getString("Freezing_the_symbol_so_that_it_can_not_be_moved."),
					   "snowflake.png", KeyboardShortcut.FREEZE,
					   getVertexCount() > 0 && controller.isEditableOrRevisionLocked());

		if (freezed) {
			a.putValue("SwingSelectedKey", true);
		}

		return new ModelingAction(a);
	}

	/**
	 * The tick follows the same all-vertices rule as Freeze, but enabling uses the cached editable
	 * flag instead of isEditableOrRevisionLocked.
	 */
	private ModelingAction createHolderAction() {
		boolean holder = true;

		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.isHolder()) {
				holder = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.holder();
			}
		};
		populateAction(a, langBundle.getString("Holder"),
					   langBundle.getString("When_this_symbol_is_moved_symbols_on_top_of_it_will_also_be_moved."),
					   "box_closed.png", null, editable && getVertexCount() > 0);
		
		if (holder) {
			a.putValue("SwingSelectedKey", true);
		}
		return new ModelingAction(a);
	}

	/**
	 * The tooltip is an empty string rather than null; the tick shows only if every selected
	 * vertex already shows its label.
	 */
	private ModelingAction createShowLabelAction() {
		boolean showLabel = true;
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.isShowLabel()) {
				showLabel = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.showLabels();
			}
		};
		populateAction(a, langBundle.getString("Show_Label"), "",
					   "text_view.png", null,
					   editable && getVertexCount() > 0);

		if (showLabel) {
			a.putValue("SwingSelectedKey", true);
		}

		return new ModelingAction(a);
	}

	/**
	 * Both entries sit in one group and are enabled independently. A mixed selection, say one
	 * vertex owning its symbol and one not, enables both Set and Remove.
	 */
	private ModelingAction createHomeActions() {
		ModelingActionGroup group = new ModelingActionGroup(true);

		Action setHome = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setModelAsHome( true );
			}
		};
		boolean setEnabled = controller.isEditableOrRevisionLocked()
							 && selection.getVertices().stream().anyMatch(v -> !v.isOwningSymbol());

		populateAction(setHome, langBundle.getString("Set_model_as_home"),
					   langBundle.getString("Make_this_model_home_for_the_objects"), "home.png", null,
					   setEnabled);
		group.addModelingAction(new ModelingAction(setHome));

		Action clearHome = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setModelAsHome( false );
			}
		};
		boolean clearEnabled = controller.isEditableOrRevisionLocked()
							   && selection.getVertices().stream().anyMatch(MTVertexHeader::isOwningSymbol);
		populateAction(clearHome, langBundle.getString("Remove_model_as_home"),
					   langBundle.getString("Remove_this_model_as_home_for_the_objects"), "home_delete.png", null,
					   clearEnabled);
		group.addModelingAction(new ModelingAction(clearHome));

		return group;
	}

	/**
	 * The parameter shadows the field, so the caller decides enabling, for example from read
	 * permission rather than editability.
	 */
	protected ModelingAction createPropertiesAction(boolean editable) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.properties();
			}
		};
		populateAction(a, langBundle.getString("Properties..."), null,
					   "information.png", KeyboardShortcut.PROPERTIES,
					   editable);
		return new ModelingAction(a);
	}

	/**
	 * The group title joins an optional prefix and the title with a space, for example prefix
	 * "A.1" and title "Sales" give "A.1 Sales". The Open entry is disabled when the model is the
	 * one already shown, and Remove detaches the model from the vertex's symbol.
	 */
	protected ModelingAction createModelBreakdownAction(final MTCompleteVertex vertex, final MTModelHeader model, boolean editable) {
		String name = model.getTitle();
		if (model.getPrefix() != null) {
			name = model.getPrefix() + " " + name;
		}

		ModelingActionGroup group = new ModelingActionGroup(name,
				controller.getDrawableIconFactory().createDrawableIcon(model.getType(), new Dimension(24, 24)), true);

		group.addModelingAction(createOpenAction(model,
				langBundle.getString("Breakdowns.open"),
				new HiDpiIcon( URLS.createURL("icon:t24/magnifying_glass.png"))));

		AbstractAction a = new AbstractAction() {
			public void actionPerformed(ActionEvent e)  {
				controller.removeBreakdown(vertex.getSymbol(), model);
			}
		};
		a.putValue(Action.NAME, langBundle.getString("Breakdowns.remove"));
		a.putValue(Action.SMALL_ICON, new HiDpiIcon( URLS.createURL("icon:t24/trash.png")));
		a.setEnabled(editable);
		group.addModelingAction(new ModelingAction(a));
		return group;
	}

	/**
	 * Edge variant of the breakdown group; it uses the bare title with no prefix, and removal is
	 * done on the edge itself.
	 */
	protected ModelingAction createModelBreakdownAction(final MTCompleteEdge edge, final MTModelHeader model, boolean editable) {
		String name = model.getTitle();

		ModelingActionGroup group = new ModelingActionGroup(name,
				controller.getDrawableIconFactory().createDrawableIcon(model.getType(), new Dimension(24, 24)), true);

		group.addModelingAction(createOpenAction(model,
				langBundle.getString("Breakdowns.open"),
				new HiDpiIcon( URLS.createURL("icon:t24/magnifying_glass.png"))));

		AbstractAction a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.removeBreakdown(edge, model);
			}
		};
		a.putValue(Action.NAME, langBundle.getString("Breakdowns.remove"));
		a.putValue(Action.SMALL_ICON, new HiDpiIcon( URLS.createURL("icon:t24/trash.png")));
		a.setEnabled(editable);
		group.addModelingAction(new ModelingAction(a));
		return group;
	}

	/**
	 * The top group is enabled only if the subclass allows breakdowns and editable holds. When it
	 * is disabled, no children are added and the submenu is empty.
	 */
	protected ModelingAction createNewBreakdownActionGroup(boolean editable, List<ModelType> allowedModels) {

		boolean enabled = isBreakdownEnabled() && editable;
		final ModelingActionGroup group = new ModelingActionGroup(
				langBundle.getString("Breakdowns.more"),
				new HiDpiIcon(URLS.createURL("icon:t24/plus.png")), enabled);

		if (enabled) {
			ModelingActionGroup g1 = new ModelingActionGroup(enabled);
			group.addModelingAction(g1);

			// One entry per allowed model type, kept in the list's order.
			for (ModelType modelType : allowedModels) {
				g1.addModelingAction(
						new ModelingAction(createBreakdownAction(enabled, modelType)));
			}

			ModelingActionGroup g2 = new ModelingActionGroup(enabled);
			group.addModelingAction(g2);

			Action existing = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					final WidgetFactory widgets = controller.getWidgetFactory();
					if (widgets != null) {
						// The chooser is built only at click time; its done callback creates a
						// breakdown from the first chosen model and ignores any others.
						JDialog dialog = widgets.createChooserDialog(MTModelHeader.class,
								false, null, new ChooserDialogCallback<MTModelHeader>() {

									public void done(List<MTModelHeader> chosenValues) {
										controller.createBreakdown(chosenValues.get(0));
									}

									public void cancelled() {
									}
								}, controller.getShell().getShellFrame(),
								true, true);
						dialog.setTitle(langBundle.getString("chooser.title.model"));
						dialog.setVisible(true);
					}
				}
			};
			existing.putValue(Action.NAME, langBundle.getString("Break_down_to_existing_model..."));
			existing.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png")));
			// Greyed out when the controller has no widget factory, matching the null check inside
			// actionPerformed.
			existing.setEnabled(controller.getWidgetFactory() != null);
			g2.addModelingAction(new ModelingAction(existing));
		}
		return group;
	}

	/**
	 * The icon is drawn from the model type itself at 24 pixels rather than loaded from an icon
	 * URL.
	 */
	protected Action createBreakdownAction(Boolean enabled, final ModelType modelType) {
		AbstractAction a = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				controller.createBreakdown(modelType);
			}
		};
		a.putValue(Action.NAME, modelType.getName());
		a.putValue(Action.SMALL_ICON,
				new _DrawableIcon(modelType, 24));
		a.setEnabled(enabled);
		return a;
	}

	protected ModelingAction createRemoveAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.remove();
			}
		};
		populateAction(a, langBundle.getString("Remove"), null,
					   "trash.png", KeyboardShortcut.DELETE, editable);
		return new ModelingAction(a);
	}

	/**
	 * The click location is kept and handed to the controller so it can edit the label at that
	 * point.
	 */
	protected ModelingAction createEditLabelAction(final Point location, boolean editable) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.editLabel(location);
			}
		};
		populateAction(a, langBundle.getString("Edit_label")+"...", null,
					   "pencil.png", KeyboardShortcut.EDIT_LABEL, editable);
		return new ModelingAction(a);
	}

	/**
	 * Uses a 16x16 icon drawn from the symbol's variant, smaller than the 24-pixel icons
	 * elsewhere.
	 */
	protected ModelingAction createOpenAction(final MTSymbolHeader symbol) {
		return createOpenAction(symbol,
				symbol.getTitle(),
				controller.getDrawableIconFactory().createDrawableIcon(symbol.getVariant(), new Dimension(16, 16)));

	}

	/**
	 * No enabled state is set, so the action keeps AbstractAction's default of enabled.
	 */
	protected ModelingAction createOpenAction(final MTSymbolHeader symbol, String title, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(symbol);
			}
		};

		a.putValue(Action.NAME, title);
		a.putValue(Action.SMALL_ICON, icon);
		return new ModelingAction(a);
	}

	protected ModelingAction createOpenAction(final MTDocumentHeader document) {
		return createOpenAction(document,
				document.getTitle(),
				new HiDpiIcon( document.getIcon()));
	}

	protected ModelingAction createOpenAction(final MTDocumentHeader document, String title, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(document);
			}
		};

		a.putValue(Action.NAME, title);
		a.putValue(Action.SMALL_ICON, icon);
		return new ModelingAction(a);
	}

	/**
	 * The icon URL is built from the model's type id under icon:model/24/.
	 */
	protected ModelingAction createOpenAction(final MTModelHeader model) {

		return createOpenAction(model,
				model.getTitle(),
				new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID())));
	}

	/**
	 * Disabled when the target equals the model data currently open in this controller, so a model
	 * cannot be reopened onto itself.
	 */
	protected ModelingAction createOpenAction(final MTModelHeader model, String title, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(model);
			}
		};

		a.putValue(Action.NAME, title);
		a.putValue(Action.SMALL_ICON, icon);
		a.setEnabled(!model.equals(controller.getModel().getModelData()));
		return new ModelingAction(a);
	}

	/**
	 * True as soon as any selected vertex has a label the model allows to be hidden; an empty
	 * selection gives false.
	 */
	private boolean hasHideableVertexLabels(){
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (controller.getModel().isLabelHideable(vertex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True as soon as any selected vertex has a visible label, which gates the centre-align entry.
	 */
	private boolean hasVisibleVertexLabels(){
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (controller.getModel().isLabelVisible(vertex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The group is enabled only if editing is allowed and the controller reports at least one
	 * non-frozen selected vertex.
	 */
	private ModelingAction createLayerActions() {
		ModelingActionGroup result = new ModelingActionGroup(langBundle.getString("Move_to_layer"),
															 new HiDpiIcon(URLS.createURL("icon:t24/layers.png")),
															 controller.isEditableOrRevisionLocked()
															 && !controller.selectionNonFrozen().isEmpty());

		List<MTLayerType> types = controller.getModel().getLayerTypes();
		// The layer types are walked in reverse, so a list of background, main and top is shown as
		// top, main, background.
		for (int i=types.size()-1; i>=0; i--) { // top level comes first in UI
			result.addModelingAction(createChangeToLayerAction(types.get(i)));
		}

		return result;
	}

	/**
	 * Ticked only when every selected vertex already lies on a layer of this type.
	 */
	private ModelingAction createChangeToLayerAction(final MTLayerType layerType) {
		boolean selected = true;
		for(MTCompleteVertex v : selection.getVertices()){
			if(!v.getLayer().getLayerType().equals(layerType)){
				selected = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveToLayer(layerType);
			}
		};
		populateAction(a, layerType.getTitle(), null,
				layerType.getIconURL(), null,
					   controller.isEditableOrRevisionLocked());

		a.putValue("SwingSelectedKey", selected ? true : null);
		return new ModelingAction(a);
	}

	private ModelingAction createSwitchSymbolTypeAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.switchSymbolType();
			}
		};
		populateAction(a, langBundle.getString("Change_Symbol_Type..."), null,
					   "objects_exchange.png", KeyboardShortcut.SWITCH_SYMBOL,
					   controller.isEditableOrRevisionLocked() && getVertexCount() > 0);
		return new ModelingAction(a);
	}

	/**
	 * Reads the selection's edges when clicked, not when the menu is built, and shares the
	 * SWITCH_SYMBOL shortcut with the symbol-type action.
	 */
	protected ModelingAction createSwitchEdgeTypeAction(final Point p) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.editEdges(selection.getEdges(), p, false);
			}
		};
		populateAction(a, langBundle.getString("Change_Relation_Type..."), null,
					   "graph_connection.png", KeyboardShortcut.SWITCH_SYMBOL,
					   controller.isEditableOrRevisionLocked());
		return new ModelingAction(a);
	}

}
