/*
 * Shows a modal, ownerless dialog with one button per product variant and records the variant
 * clicked. showDialog blocks the calling thread until the dialog closes, and getSelectedProduct
 * then reads the choice. The field starts at MODELING_TOOL, so closing the window without clicking
 * keeps that value.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.features.impl.FeaturesService;

/**
 * Asks which edition to start, Modeling Tool or Lite, when the product ticket
 * allows both. Closing the dialog starts Modeling Tool.
 */
public class FeaturesDialog {

    private FeaturesService.ProductVariant selectedProduct = FeaturesService.ProductVariant.MODELING_TOOL;

    /**
     * Shows the dialog and waits until the user has chosen.
     */
    public void showDialog() {
        // On the event thread show runs directly: setVisible on a modal dialog blocks there while
        // still pumping events, so the call returns only after the dialog closes.
        if (SwingUtilities.isEventDispatchThread()) {
            show();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::show);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag. showDialog then returns with the choice at its
                // current value, MODELING_TOOL unless a button ran.
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException ex) {
                // Rethrows a failure raised while building or showing the dialog.
                throw new IllegalStateException(ex.getCause());
            }
        }
    }

    /**
     * @return the edition chosen
     */
    public FeaturesService.ProductVariant getSelectedProduct() {
        return selectedProduct;
    }

    private void show() {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        JDialog dialog = new JDialog((java.awt.Frame) null, bundle.getString("FeaturesDialog.title"), true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        for (FeaturesService.ProductVariant variant : FeaturesService.ProductVariant.values()) {
            JButton button = new JButton(variant.getTitle());
            button.addActionListener(e -> {
                selectedProduct = variant;
                dialog.dispose();
            });
            buttons.add(button);
            // Enter presses the Modeling Tool button.
            if (variant == FeaturesService.ProductVariant.MODELING_TOOL) {
                dialog.getRootPane().setDefaultButton(button);
            }
        }

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        content.add(new JLabel(bundle.getString("FeaturesDialog.message")), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Blocks until a button disposes the dialog or the window is closed.
        dialog.setVisible(true);
    }
}
