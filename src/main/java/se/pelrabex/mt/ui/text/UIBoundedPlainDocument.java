package se.pelrabex.mt.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that holds at most a given number of characters; inserted text beyond
 * that is cut off.
 */
public class UIBoundedPlainDocument extends PlainDocument {

    private final int maxLength;

    public UIBoundedPlainDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offset, str.length() > room ? str.substring(0, room) : str, a);
    }
}
