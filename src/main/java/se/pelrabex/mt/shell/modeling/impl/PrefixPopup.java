/*
 * Offers a prefix for a breakdown model: a label names the model's title, and a text field holds
 * the proposed prefix, which the user can edit. When the popup is confirmed, the trimmed text is
 * written to the full model and saved. A save failure is logged and shown to the user. Cancelling
 * or hiding the popup changes nothing.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Offers to give a new breakdown model the ID (prefix) of the symbol it breaks down.
 */
public class PrefixPopup extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTModelHeader model;
    private final JTextField prefix;

    public PrefixPopup(Window owner, MTModelHeader model, String prefix) {
        super(owner, true, true);
        this.model = model;
        this.prefix = new JTextField(prefix, 12);
        // Pressing Enter in the field closes the popup with the confirming flag set, so the user
        // need not reach for a button.
        this.prefix.addActionListener(e -> close(true));
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setOpaque(false);
        content.add(new JLabel(MessageFormat.format(langBundle.getString("PrefixPopup.message"),
                model.getTitle())), BorderLayout.NORTH);
        content.add(this.prefix, BorderLayout.CENTER);
        setContentPane(content);
        pack();
    }

    /** Sets the prefix on the model and saves it. */
    @Override
    protected void onConfirm() {
        String text = prefix.getText().trim();
        // A blank entry, such as "  ", trims to "" and leaves the model's prefix as it was.
        if (text.isEmpty()) {
            return;
        }
        try {
            // The header is expanded into the full model, because the prefix is set and saved
            // there. A remote change failure is both logged and shown, since the popup is already
            // closing.
            MTModel m = model.expand();
            m.setPrefix(text);
            m.save();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(PrefixPopup.class.getName()).log(Level.WARNING, "Prefix not saved", ex);
            ExceptionHandler.show(ex);
        }
    }

    /**
     * Nothing is written before confirmation, so cancelling has nothing to undo.
     */
    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
