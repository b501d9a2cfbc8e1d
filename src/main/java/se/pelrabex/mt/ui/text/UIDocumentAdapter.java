package se.pelrabex.mt.ui.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener told once for every kind of change.
 */
public abstract class UIDocumentAdapter implements DocumentListener {

    /** Called when text is inserted or removed, or attributes change. */
    protected abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
