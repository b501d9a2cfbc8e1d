/*
 * Builds a one-column popup of check boxes that change canvas settings as soon as they are
 * clicked. Snapping goes through the snap manager and the grid and margin through the controller.
 * Each decorator goes through the shared filter, followed by a repaint. Controller decorators are
 * listed except snap and vertex overlay ones. Model decorators are listed only when they are
 * hideable and enabled for this model type. Confirm, cancel and hide do nothing, because each box
 * has already acted.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.mt.osgi.SnapManager;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;

/**
 * The view settings popup of a canvas: a check box for snapping, the grid, the margin and each decorator.
 */
public class ModelingViewSettings extends se.pelrabex.mt.ui.dialog.UIPopup {

    private static final long serialVersionUID = 1L;

    /**
     * @param controller the controller of the canvas
     * @param snapManager the snapping of the shell
     * @param view the canvas
     * @param filter the decorators switched off
     */
    public ModelingViewSettings(DefaultModelingController controller, SnapManager snapManager,
            DefaultModelingView view, ViewDecoratorFilter filter) {
        super(false, true);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        // Zero rows with one column puts one box per row, however many are added.
        setLayout(new GridLayout(0, 1));
        JCheckBox snap = new JCheckBox(bundle.getString("SnapDecorator.name"), snapManager.isEnabled());
        snap.addActionListener(e -> snapManager.setEnabled(snap.isSelected()));
        add(snap);
        JCheckBox grid = new JCheckBox(bundle.getString("ModelingViewSettings.grid"),
                controller.getShell().getGrid().isOn());
        grid.addActionListener(e -> {
            controller.toggleGrid();
            // The box is re-read from the grid state after toggling, so it shows the actual state.
            grid.setSelected(controller.getShell().getGrid().isOn());
        });
        add(grid);
        JCheckBox margin = new JCheckBox(bundle.getString("ModelingViewSettings.margin"),
                controller.getShell().getMargin().isEnabled());
        margin.addActionListener(e -> controller.toggleMargin());
        add(margin);
        for (ViewDecorator d : controller.getDecorators()) {
            // Snapping already has its own box above, bound to the snap manager, so its decorator
            // entry is skipped.
            if (d instanceof SnapDecorator || d instanceof VertexOverlayDecorator) {
                continue;
            }
            JCheckBox box = new JCheckBox(d.getName(), d.getIcon(), filter.isEnabled(d));
            box.addActionListener(e -> {
                filter.setEnabled(d, box.isSelected());
                view.repaint();
            });
            add(box);
        }
        for (ModelDecorator d : view.getModelDecorators()) {
            if (d.isHideable() && d.isEnabled(controller.getModel().getModelType())) {
                // Model decorators are switched by UUID in the same stored set as the view
                // decorators.
                JCheckBox box = new JCheckBox(d.getName(), d.getIcon(), filter.isEnabled(d.getUUID()));
                box.addActionListener(e -> {
                    filter.setEnabled(d.getUUID(), box.isSelected());
                    view.repaint();
                });
                add(box);
            }
        }
    }

    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }
}
