package galvovan.publish.wizard;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * A bubble without buttons that points out a new feature, such as the new
 * web profile in the profile list. It closes when it loses the focus or on
 * Escape.
 */
public class NewFeatureInfoPopUp extends UIPopup {

    public NewFeatureInfoPopUp(Window owner, String text) {
        super(owner, false, true);
        setLayout(new BorderLayout());
        JLabel label = new JLabel("<html>" + text + "</html>");
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(label, BorderLayout.CENTER);
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
