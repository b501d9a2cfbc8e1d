/*
 * Modal dialog that hosts one DraftView for a draft and code. The view's completion closes the
 * dialog, and closing always waits, marked busy, for the view's asynchronous cleanup before
 * releasing the window.
 */
package se.pelrabex.mt.workflow;

import java.awt.BorderLayout;
import java.awt.Frame;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Popup for showing and handling upload of new draft model versions.
 */
public class ViewDraftPopup extends UIDialog {

    private final DraftView draftView;

    public ViewDraftPopup(Frame parent, Draft draft, String code) {
        super(parent, true);
        setLayout(new BorderLayout());
        setSize(1200, 600);
        draftView = new DraftView(draft, code, ok -> dispose(), this::setBusy);
        add(draftView, BorderLayout.CENTER);
    }

    @Override
    public final void dispose() {
        setBusy(true);
        draftView.dispose(() -> {
            setBusy(false);
            super.dispose();
        });
    }

}
