package se.pelrabex.mt.ui.dialog;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import se.pelrabex.mt.ui.UIWorkingGlassPane;

/**
 * Base dialog of the application, which can show that it is busy.
 */
public class UIDialog extends JDialog {

    private final UIWorkingGlassPane busyPane = new UIWorkingGlassPane();

    public UIDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setGlassPane(busyPane);
    }

    public UIDialog(Window parent, boolean modal) {
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setGlassPane(busyPane);
    }

    /**
     * Shows a "please wait" ticker over the dialog and blocks its input, or removes it.
     */
    public void setBusy(boolean busy) {
        busyPane.setVisible(busy);
    }
}
