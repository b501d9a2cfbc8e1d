package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.colors.EdgeAppearanceEditor;
import se.pelrabex.mt.colors.VertexAppearanceEditor;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.UIUtil;

public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    private final ShellImpl shell;
    private final DefaultModelingModel model;
    private final BreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;
    private java.util.List<DrawableFactory> drawableFactories = Collections.emptyList();

    public void createBreakdown(ModelType type) {
        if (isModelRestriction()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex v = null;
        MTCompleteEdge e = null;
        if (selection.getLeadSelection() != null) {
            v = selection.getLeadSelection();
        } else {
            if (selection.getEdges().isEmpty()) {
                return;
            }
            e = selection.getEdges().iterator().next();
        }
        //introduce local references to predictably deal with
        //selection changes later on
        final MTCompleteVertex vertex = v;
        final MTCompleteEdge edge = e;

        //background worker for creating breakdowns
        final SwingWorker< MTModelHeader, Void> createBreakdownWorker = new SwingWorker<MTModelHeader, Void>() {
            @Override
            protected MTModelHeader doInBackground() throws Exception {
                MTModelHeader newModel;
                if (vertex != null) {
                    newModel = breakdowns.createBreakdown(type, vertex);
                } else {
                    newModel = breakdowns.createBreakdown(type, edge);
                }

                //need to make sure revision stuff is set on the new model
                Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<? extends MTUserHeader>> approvers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers = new HashMap<MTModelHeader, Set<? extends MTUserHeader>>();
                Map<MTModelHeader, Set<MTSubscriber>> subscribers = new HashMap<MTModelHeader, Set<MTSubscriber>>();

                approvers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getApprovers()));
                reviewers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getReviewers()));
                maintainers.put(newModel, new HashSet<MTUserHeader>(model.getModelData().getMaintainers()));
                subscribers.put(newModel, new HashSet<MTSubscriber>(model.getModelData().getSubscribers()));


                ExtensionFramework.getStore().getModelStore().setMaintainers(maintainers);
                ExtensionFramework.getStore().getModelStore().setApprovers(approvers);
                ExtensionFramework.getStore().getModelStore().setReviewers(reviewers);
                ExtensionFramework.getStore().getModelStore().setSubscribers(subscribers);

                return newModel;
            }

            @Override
            protected void done() {
                try {
                    shell.setBusy(false);
                    MTModelHeader newModel = get();
                    shell.open(newModel);
                    //Check for ID
                    if (vertex != null) {
                        if (vertex.getSymbol().getPrefix() != null && newModel.getPrefix() == null) {
                            PrefixPopup idPopup = new PrefixPopup(shell.getShellFrame(), newModel, vertex.getSymbol().getPrefix());
                            Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
                            view.showPopup(idPopup, p);
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    view.refresh();
                }
            }
        };

        //background worker for checking potential existing breakdowns
        SwingWorker< Set<MTModelHeader>, Void> checkIfBreakdownsExistWorker = new SwingWorker<Set<MTModelHeader>, Void>() {
            @Override
            protected Set<MTModelHeader> doInBackground() throws Exception {
                Set<MTModelHeader> existingBreakdowns = vertex != null ? breakdowns.findBreakdowns(vertex.getSymbol()) : breakdowns.findBreakdowns(edge);
                return existingBreakdowns;
            }

            @Override
            protected void done() {
                try {
                    final Runnable create = () -> {
                        shell.setBusy(true);
                        createBreakdownWorker.execute();
                    };
                    Set<MTModelHeader> existingBreakdowns = get();
                    if (existingBreakdowns.size() > 0) {
                        ExistingBreakdownsDialog.showBreakdowns(shell.getShellFrame(), existingBreakdowns, vertex == null, shell::open, create);
                    } else {
                        create.run();
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failed to find breakdowns", ex.getCause());
                }
            }
        };

        //start the worker checking potential breakdowns
        //then start creating breakdown worker if needed
        checkIfBreakdownsExistWorker.execute();
    }

    public void createBreakdown(final MTModelHeader model) {
        Selection selection = selectionNonFrozen();
        MTCompleteSymbol s = null;
        MTEdgeHeader e = null;
        if (selection.getLeadSelection() != null) {
            s = selection.getLeadSelection().getSymbol();
        } else {
            if (selection.getEdges().isEmpty()) {
                return;
            }
            e = selection.getEdges().iterator().next();
        }
        //introduce local references to predictably deal with
        //selection changes later on
        final MTCompleteSymbol symbol = s;
        final MTEdgeHeader edge = e;

        shell.setBusy(true);
        SwingWorker w = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                if (symbol != null) {
                    breakdowns.createBreakdown(model, symbol);
                } else {
                    breakdowns.createBreakdown(model, edge);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        };
        w.execute();
    }

    public void removeBreakdown(final MTCompleteSymbol symbol, final MTModelHeader model) {
        shell.setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, symbol);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    public void removeBreakdown(final MTCompleteEdge edge, final MTModelHeader model) {
        shell.setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, edge);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    public void properties() {
        ExtensionFramework.getStore().getCurrentUser();

        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            MTCompleteSymbol symbol = lead.getSymbol();

            if (!symbol.canUserRead()) {
                return;
            }

            shell.edit(lead, 0, 0, "");
        } else {
            if (!model.getModelData().canUserRead()) {
                return;
            }

            shell.edit(model.getModelData(), 0, 0, "");
        }
    }

    public void showAlignEditor(boolean atMousePosition) {
        if(!isEditable() || !selectionHasValidRouters()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        if (selection.getVertices().size() < 2) {
            return;
        }
        AlignEditor editor = new AlignEditor(this, selection) {
            @Override
            protected void onConfirm() {
                save();
            }

            protected void onCancel() {
            }

            protected void onHide() {
                save();
            }

            private void save() {
                List<UndoableEdit> edits = new ArrayList<UndoableEdit>();

                //add alignment types
                getAlignTypes()
                        .stream()
                        .filter(type -> DefaultModelingController.this.model.canAlignVertices(selection, type))
                        .forEach(type -> edits.add(DefaultModelingController.this.model.alignVertices(selection, type)));

                //vertex appearance if lead vertex is set
                MTCompleteVertex lead = selection.getLeadSelection();

                if (isAlignLabelFont()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setVertexLabelColor(selection.getVertices(),lead.isManualLabelColor() ? lead.getLabelColor() : null));
                        edits.add(DefaultModelingController.this.model.setVertexLabelFont(selection.getVertices(),lead.getLabelFont()));
                    }
                }

                if (isAlignLabelBounds()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setLabelBounds(selection.getVertices(),lead));
                    }
                }

                if (isAlignAppearance()) {
                    if (lead != null) {
                        edits.add(DefaultModelingController.this.model.setColorTransformer(selection.getVertices(),lead.getColorTransformer()));
                        edits.add(DefaultModelingController.this.model.setVertexBorder(selection.getVertices(),lead.getBorderStroke(),lead.getBorderColor()));
                    }
                }

                if (isAlignBorder()) {
                    if (lead != null) {
                        DefaultModelingController.this.addEdit(DefaultModelingController.this.model.setVertexBorder(selection.getVertices(),lead.getBorderStroke(),lead.getBorderColor()));
                    }
                }

                if(!edits.isEmpty()) {
                    DefaultModelingController.this.addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                }
            }

        };

        Point p = null;
        if (atMousePosition) {
            p = UIUtil.getMousePosition(view.getViewComponent());
        }
        if(p == null) {
            MTCompleteVertex lead = selection().getLeadSelection();
            p = new Point((int)lead.getBounds().getCenterX(),(int)lead.getBounds().getCenterY());
        }
        view.showPopup(editor, p);
    }

    //Align methods
    public void horizontal() {
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL);
    }

    public void vertical() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL);
    }

    public void leftEdge() {
        align(ModelingModel.AlignType.ALIGN_LEFT_EDGE);
    }

    public void rightEdge() {
        align(ModelingModel.AlignType.ALIGN_RIGHT_EDGE);
    }

    public void topEdge() {
        align(ModelingModel.AlignType.ALIGN_TOP);
    }

    public void bottomEdge() {
        align(ModelingModel.AlignType.ALIGN_BOTTOM);
    }

    public void circleAlign() {
        align(ModelingModel.AlignType.ALIGN_CIRCLE);
    }

    public void verticalHorizontal() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_HORIZONTAL);
    }

    public void size() {
        align(ModelingModel.AlignType.ALIGN_SIZE);
    }

    public void height() {
        align(ModelingModel.AlignType.ALIGN_HEIGHT);
    }

    public void width() {
        align(ModelingModel.AlignType.ALIGN_WIDTH);
    }

    public void verticalSpacing() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_SPACING);
    }

    public void horizontalSpacing() {
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL_SPACING);
    }

    public void labelFontColor() {
        if(!isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null) {
            return;
        }

        Color c = lead.isManualLabelColor() ? lead.getLabelColor() : null;
        Font f = lead.getLabelFont();

        UndoableEdit colorEdit = model.setVertexLabelColor(selection.getVertices(), c);
        UndoableEdit fontEdit = model.setVertexLabelFont(selection.getVertices(), f);

        addAsCompoundNow(colorEdit, fontEdit);
    }

    public void labelBounds() {
        if(!isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex lead = selection.getLeadSelection();
        UndoableEdit edit = model.setLabelBounds(selection.getVertices(), lead);
        addEdit(edit);
    }

    public void editVertexAppearance() {
        MTCompleteVertex v = selection().getLeadSelection();
        if (v != null) {
            //Use the view's own frame as owner when it has one, otherwise the shell frame
            JFrame containingFrame = view.getTopLevelAncestor() instanceof JFrame viewFrame ? viewFrame : shell.getShellFrame();
            VertexAppearanceEditor editor = new VertexAppearanceEditor(containingFrame, true,v, model.getDefaultSize(v.getVariant()),drawableFactories == null ? Collections.emptyList() : drawableFactories);
            editor.setLocationRelativeTo(null);
            editor.setVisible(true);
            if (editor.getResult() == 1) {
                MTColorTransformer transf = editor.getTransformer();
                UndoableEdit edit = model.setColorTransformer(selection().getVertices(), transf);
                UndoableEdit edit2 = model.setVertexBorder(Arrays.asList(v), editor.getBorderStroke(), editor.getBorderColor());
                addAsCompoundNow(edit, edit2);
            }
        }
    }


    public void editEdgeAppearance(final Point p) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        if (!selection().getEdges().isEmpty()) {
            Runnable runnable = () -> {
                MTCompleteEdge e = selection().getEdges().iterator().next();
                EdgeAppearanceEditor editor = new EdgeAppearanceEditor(shell.getShellFrame(), true,e);
                editor.setLocationRelativeTo(null);
                editor.setVisible(true);
                if (editor.getResult() == 1) {
                    addEdit(model.setEdgeStroke(Arrays.asList(e), editor.getStroke(), editor.getStrokeColor()));
                }
            };

            MTCompleteModel completeModel = model.getModelData();

            if(completeModel.isRevisionLocked()) {
                resolveRevisionLock(completeModel,p,runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void copyAppearanceSettings() {
        if(!isEditable()) {
            return;
        }

        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            Collection<MTCompleteVertex> vertices = selectionNonFrozen().getVertices();
            UndoableEdit edit = model.setColorTransformer(vertices, lead.getColorTransformer());
            UndoableEdit edit2 = model.setVertexBorder(vertices, lead.getBorderStroke(), lead.getBorderColor());
            addAsCompoundNow(edit, edit2);
        }
    }

    public void clearSelectedEdge(final Point p) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            Runnable runnable = () -> {
                UndoableEdit edit = model.clearControlPoints(edge);
                addEdit(edit);
            };

            MTCompleteModel completeModel = model.getModelData();

            Point pp = p;
            if(pp == null) {
                pp = edge.getLabelBounds().getLocation();
            }

            if(completeModel.isRevisionLocked()) {
                resolveRevisionLock(completeModel,pp,runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void setEdgeRouterOnSelectedEdge(EdgeRouter router) {
        if(!isEditable()) {
            return;
        }

        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            UndoableEdit edit = model.setEdgeRouter(edge, router);
            addEdit(edit);
        }
    }

    public void editLabel(Point location) {
        if(!isEditableOrRevisionLocked()) {
            return;
        }

        Selection selection = selectionModel.getCurrentSelection();
        if (selection.isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection.getEdges().iterator().next();
            if (location == null) {
                Rectangle labelBounds = edge.getLabelBounds();
                location = new Point((int) labelBounds.getCenterX(), (int) labelBounds.getCenterY());
            }
            editEdges(Arrays.asList(edge), location, true);
        } else if (selection.isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection.getVertices().iterator().next();
            if(vertex.getSymbol().isRevisionLocked() && vertex.getSymbol().canUserWrite()) {
                Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
                resolveRevisionLock(vertex.getSymbol(),p,() -> labelEdit(vertex));
            } else {
                labelEdit(vertex);
            }

        }
    }

}
