/*
 * Builds the context menu for a modeling view when exactly one vertex is selected. Actions from
 * registered providers come first, followed by groups for breakdowns and properties, relations,
 * copy and paste, appearance, and placement. The breakdown, "used in" and custom-relation submenus
 * compute their entries in loadChildren, so their repository lookups run there rather than when
 * the menu is assembled. The vertex and the symbol's read permission are fixed at construction;
 * controller, langBundle and editable come from the parent class and are shared by every action
 * built here.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Symbol context menu for one selected vertex.
 */
class SingleVertexSelectionContextMenu extends AbstractContextMenu {

    /**
     * Upper bound on entries read from one custom relation list. The cap applies before sorting,
     * so a submenu shows the first 25 rows the list returns, put in title order, not the 25
     * alphabetically first titles.
     */
    private static final int MAX_LIST_RESULTS = 25;

    /**
     * The single vertex every action in this menu works on.
     */
    private final MTCompleteVertex vertex;
    /**
     * Read permission on the vertex's symbol, captured once so the copy group, the properties
     * action and breakdown enabling all use the same value.
     */
    private final boolean symbolReadable;

    SingleVertexSelectionContextMenu(Selection selection) {
        super(selection);
        // Takes the first vertex of the selection and casts it, so the selection must hold at
        // least one vertex and it must be an MTCompleteVertex. Otherwise this throws
        // NoSuchElementException or ClassCastException.
        this.vertex = (MTCompleteVertex) selection.getVertices().iterator().next();
        this.symbolReadable = vertex.getSymbol().canUserRead();
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Object");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point p) {
        // Order of additions here is the order of entries in the menu: provider actions first,
        // then the fixed groups below.
        List<ModelingAction> actions = new ArrayList<>();

        ModelingActionProvider swimlaneProvider = null;
        final Features features = ExtensionFramework.getService(Features.class);

        // Every registered provider is asked for actions, except the swimlane provider, which is
        // matched by exact class name. Its actions are added later inside the appearance group,
        // not at the top level. If several providers matched, only the last would be kept.
        for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
            // Check for the largely hard coded swimlane provider
            if ("se.pelrabex.swimlane.ui.ActionProvider".equals(provider.getClass().getName())) {
                swimlaneProvider = provider;
            } else {
                for (ModelingAction action : provider.getActionsForCompleteVertex(vertex, controller.getViewComponent(), p)) {
                    // Each provider action gets the model's default error handler under the
                    // "error-handler" key before it joins the menu.
                    action.getSwingAction().putValue("error-handler", controller.getModel().getDefaultErrorHandler());
                    actions.add(action);
                }
            }
        }

        // Every group takes the menu-wide editable flag alongside its own children.
        actions.add(new ModelingActionGroup(buildBreakdownAndPropertiesGroup(p), editable));
        actions.add(new ModelingActionGroup(buildRelationsGroup(), editable));
        actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), editable));

        List<ModelingAction> appearanceActions = buildAppearanceActions();
        // The appearance dialog is offered only for vertices that isColorTransformable accepts.
        // The image entry and any swimlane actions follow it either way.
        if (isColorTransformable(vertex)) {
            appearanceActions.add(createAppearanceAction());
        }
        appearanceActions.add(createImageActions());
        if (swimlaneProvider != null) {
            appearanceActions.addAll(swimlaneProvider.getActionsForCompleteVertex(vertex, controller.getViewComponent(), p));
        }

        actions.add(new ModelingActionGroup(appearanceActions, editable));

        List<ModelingAction> buildPlacementActions = buildPlacementActions();
        // Inserting at index 0 puts the order submenu ahead of the other placement actions. This
        // requires buildPlacementActions to return a modifiable list.
        buildPlacementActions.add(0, createOrderActions());

        // Avoid space problems on smaller displays
        final Rectangle screenDimensions;
        // getGraphicsConfiguration returns null when the component is not attached to a screen.
        // The fallback of 1920x1080 does not pass the height test below, so placement actions then
        // stay inline.
        if (controller.getViewComponent().getGraphicsConfiguration() != null) {
            screenDimensions = controller.getViewComponent().getGraphicsConfiguration().getBounds();
        } else {
            // For some reason the view is not attached to a device
            screenDimensions = new Rectangle(1920, 1080);
        }

        // Short screens get the placement group wrapped in a "MoreActions" submenu. For example, a
        // height of 900 is wrapped, while 1080 or more is added directly.
        if (screenDimensions.height < 1080) {
            List<ModelingAction> moreActions = new ArrayList<>();
            moreActions.add(new ModelingActionGroup(buildPlacementActions, editable));
            actions.add(new ModelingActionGroup(langBundle.getString("MoreActions"), null, moreActions, editable));
        } else {
            actions.add(new ModelingActionGroup(buildPlacementActions, editable));
        }

        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled() {
        // Do not allow breakdown symbols to create breakdowns
        return !vertex.isBreakdownSymbol();
    }

    /**
     * Opens the controller's image editor. The entry carries no tooltip and is enabled according
     * to editable.
     */
    private ModelingAction createImageActions() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.showImageEditor();
            }
        };
        populateAction(action, langBundle.getString("Image") + "...", null, "photo_landscape.png", null, editable);
        return new ModelingAction(action);
    }

    /**
     * Groups the four stacking actions in the order forward, to front, backward, to back, under
     * one icon.
     */
    private ModelingAction createOrderActions() {
        final List<ModelingAction> actions = Arrays.asList(createMoveForwardAction(), createMoveToFrontAction(), createMoveBackwardAction(), createMoveToBackAction());
        return new ModelingActionGroup(langBundle.getString("VertexContextMenu.order"), new HiDpiIcon(URLS.createURL("icon:t24/front.png")), actions, editable);
    }

    /**
     * Each stacking action is a thin Swing action that delegates to the matching controller
     * method. Its label and tooltip come from the language bundle, and editable governs
     * enablement.
     */
    private ModelingAction createMoveForwardAction() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.moveForward();
            }
        };
        populateAction(action, langBundle.getString("Move_forward"), langBundle.getString("Move_this_symbol_above_other_symbols"), "front.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveToFrontAction() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.moveToFront();
            }
        };
        populateAction(action, langBundle.getString("Move_to_front"), langBundle.getString("Move_this_symbol_above_all_other_symbols"), "front.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveBackwardAction() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.moveBackward();
            }
        };
        populateAction(action, langBundle.getString("Move_backward"), langBundle.getString("Move_this_symbol_below_other_symbols"), "back.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveToBackAction() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.moveToBack();
            }
        };
        populateAction(action, langBundle.getString("Move_to_back"), langBundle.getString("Move_this_symbol_below_all_other_symbols"), "back.png", null, editable);
        return new ModelingAction(action);
    }

    /**
     * Opens the controller's vertex appearance editor. It is only added for color-transformable
     * vertices.
     */
    private ModelingAction createAppearanceAction() {
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.editVertexAppearance();
            }
        };
        populateAction(action, langBundle.getString("Appearance") + "...", null, "painters_palette.png", null, editable);
        return new ModelingAction(action);
    }

    private List<ModelingAction> buildBreakdownAndPropertiesGroup(Point location) {
        final List<ModelingAction> actions = new ArrayList<>();

        // The breakdowns submenu is left out when the model's workflow state is DRAFT or NEW.
        if (vertex.getModel().getWorkflowState() != WorkflowState.DRAFT && vertex.getModel().getWorkflowState() != WorkflowState.NEW) {
            actions.add(createBreakdownsAction());
        }

        // Label editing needs the controller to be editable or revision-locked, and the user to
        // have write permission on the symbol.
        actions.add(createEditLabelAction(location, controller.isEditableOrRevisionLocked() && vertex.getSymbol().canUserWrite()));

        // Properties are enabled by read permission alone, so they stay usable on read-only
        // symbols.
        actions.add(createPropertiesAction(symbolReadable));

        return actions;
    }

    private ModelingAction createBreakdownsAction() {
        final Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png"));
        // Existing breakdowns come first, then preferred breakdown types, then a group for the
        // remaining allowed types.
        return new LazyModelingActionGroup(langBundle.getString("Breakdowns.title"), icon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                // Breakdown entries are enabled only when the model's own edit state is editable
                // and the symbol is readable. The final group further down uses the menu's
                // editable flag instead.
                final boolean enabled = (vertex.getModel().getEditState().isEditable()) && symbolReadable;
                final List<ModelingAction> result = new ArrayList<>();
                final ModelingActionGroup modelsGroup = new ModelingActionGroup(true);

                // Existing breakdown models are sorted with ModelHeaderComparator and collected
                // into one group. That group is omitted entirely when the symbol has no
                // breakdowns.
                final List<MTModelHeader> breakdowns = vertex.getSymbol().findBreakdownHeaders();
                breakdowns.sort(new ModelHeaderComparator());
                for (MTModelHeader model : breakdowns) {
                    modelsGroup.addModelingAction(createModelBreakdownAction(vertex, model, enabled));
                }
                if (!modelsGroup.getChildren().isEmpty()) {
                    result.add(modelsGroup);
                }

                final List<ModelType> preferredBreakdownTypes = vertex.getSymbol().getType().getPreferredBreakdownTypes();
                // The configured allowed types are copied before the preferred types are removed,
                // so the shared configuration list is untouched. For example, allowed {A,B,C} with
                // preferred {B} yields a direct entry for B and a group holding A and C. A
                // preferred type missing from the allowed list still gets a direct entry.
                final List<ModelType> allowedModelTypes = new ArrayList<>(RepositoryConfigurationDudemeister.instance().getAllowedModels());
                allowedModelTypes.removeAll(vertex.getSymbol().getType().getPreferredBreakdownTypes());
                for (final ModelType type : preferredBreakdownTypes) {
                    result.add(new ModelingAction(createBreakdownAction(enabled, type)));
                }

                // Build rest of the options
                result.add(createNewBreakdownActionGroup(editable, allowedModelTypes));

                return result;
            }
        };
    }

    private List<ModelingAction> buildRelationsGroup() {
        final List<ModelingAction> actions = new ArrayList<>();

        // "Used in" is hidden only for DRAFT models, whereas breakdowns are also hidden for NEW.
        if (vertex.getModel().getWorkflowState() != WorkflowState.DRAFT) {
            actions.add(createUsedInAction());
        }
        // Custom relations need lists enabled in the repository configuration, and they are
        // suppressed for models whose type ID is "WEB_COMPONENT".
        if (RepositoryConfigurationDudemeister.instance().isLists() && (!vertex.getModel().getType().getID().equals("WEB_COMPONENT"))) {
            actions.add(createCustomRelationsAction());
        }

        return actions;
    }

    private ModelingAction createUsedInAction() {
        final Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/element_selection.png"));
        return new LazyModelingActionGroup(langBundle.getString("Used_in"), icon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                final List<ModelingAction> result = new ArrayList<>();
                // Each model the symbol participates in becomes an open action. The boolean marks
                // the symbol's home model, which gets an icon with a home overlay, so a null flag
                // would throw on unboxing.
                vertex.getSymbol().findParticipatesInModels().forEach((model, home) -> {
                    final Icon icon = home.booleanValue() ? createHomeModelIcon(model.getTypeID()) : new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
                    result.add(createOpenAction(model, model.getTitle(), icon));
                });
                return result;
            }
        };
    }

    private ModelingAction createCustomRelationsAction() {
        // The symbol type ID is read when the menu is built and reused whenever the lists are
        // loaded.
        final String typeID = vertex.getSymbol().getTypeID();
        final Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));
        return new LazyModelingActionGroup(langBundle.getString("ContextMenu.customRelations"), icon, true) {
            private final Icon iconForCustomRelations = new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));

            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                final List<ModelingAction> result = new ArrayList<>();
                // Lists registered for the symbol type are fetched from the repository and sorted
                // by title, ignoring case.
                final List<MTList> lists = controller.getRepository().findListsFor(typeID);
                Collections.sort(lists, new Comparator<MTList>() {
                    @Override
                    public int compare(MTList o1, MTList o2) {
                        return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                    }
                });
                for (MTList list : lists) {
                    result.add(createCustomRelationAction(list, iconForCustomRelations));
                }
                return result;
            }
        };
    }

    private ModelingAction createCustomRelationAction(final MTList list, Icon listIcon) {
        // Each list is its own submenu. Opening it runs the list with the symbol's ID as the only
        // parameter and turns each returned header into an open action.
        return new LazyModelingActionGroup(list.getTitle(), listIcon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                final List<ModelingAction> result = new ArrayList<>();
                final MTListHeader.ResultType resultType = list.getResultType();
                // Shared by the three cases, but only one case runs per load, so the count always
                // starts from 0.
                int count = 0;
                switch (resultType) {
                    case DOCUMENT:
                        final MTIterator<MTDocumentHeader> documentIterator = list.execute(MTDocumentHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});

                        final List<MTDocumentHeader> documents = new ArrayList<>();
                        // count++ < MAX_LIST_RESULTS is tested before hasNext, so values 0 through
                        // 24 allow a read, giving at most 25 items. The 26th test ends the loop
                        // without touching the iterator.
                        while (count++ < MAX_LIST_RESULTS && documentIterator.hasNext()) {
                            documents.add(documentIterator.next());
                        }
                        Collections.sort(documents, new Comparator<MTDocumentHeader>() {
                            @Override
                            public int compare(MTDocumentHeader o1, MTDocumentHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTDocumentHeader document : documents) {
                            result.add(createOpenAction(document));
                        }
                        break;
                    case SYMBOL:
                        final MTIterator<MTSymbolHeader> symbolIterator = list.execute(MTSymbolHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});

                        final List<MTSymbolHeader> symbols = new ArrayList<>();
                        while (count++ < MAX_LIST_RESULTS && symbolIterator.hasNext()) {
                            symbols.add(symbolIterator.next());
                        }
                        Collections.sort(symbols, new Comparator<MTSymbolHeader>() {
                            @Override
                            public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTSymbolHeader symbol : symbols) {
                            result.add(createOpenAction(symbol));
                        }
                        break;
                    case MODEL:
                        final MTIterator<MTModelHeader> modelIterator = list.execute(MTModelHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});

                        final List<MTModelHeader> models = new ArrayList<>();
                        while (count++ < MAX_LIST_RESULTS && modelIterator.hasNext()) {
                            models.add(modelIterator.next());
                        }
                        Collections.sort(models, new Comparator<MTModelHeader>() {
                            @Override
                            public int compare(MTModelHeader o1, MTModelHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTModelHeader model : models) {
                            result.add(createOpenAction(model));
                        }
                        break;
                    // Result types other than DOCUMENT, SYMBOL and MODEL produce an empty submenu.
                    default:
                        break;
                }
                return result;
            }
        };
    }

    private Icon createHomeModelIcon(String typeId) {
        // Draws onto a 24x24 ARGB image with a transparent background: the model type icon at the
        // origin, then the 16-pixel home icon at (8,8) so that it fills the bottom-right corner
        // exactly (8 + 16 = 24).
        final BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        new HiDpiIcon(URLS.createURL("icon:model/24/" + typeId)).paintIcon(null, g, 0, 0);
        new HiDpiIcon(URLS.createURL("icon:t16/home.png")).paintIcon(null, g, 8, 8);
        // The graphics context is released before the finished image is wrapped as a HiDpiIcon.
        g.dispose();
        return new HiDpiIcon(new Image[]{img});
    }

}
