/*
 * Shows a modal dialog that loads the NEW-state version of one model in the background and
 * displays it in a DraftView. The constructor shows grey loading text at once. It then starts a
 * SwingWorker that opens a connection to the server's lite repository, queries the current
 * workspace and builds a Draft off the event thread. On the event thread, done() replaces the
 * loading text with the view panel. The current DraftView is shared state: updateDraftView and
 * dispose both mark the dialog busy and wait for that view's asynchronous cleanup before replacing
 * it or closing the window.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Popup for showing and handling upload of new draft model versions.
 */
public class ImportDraftsPopup extends UIDialog {

    /**
     * Resolved once per dialog; supplies the title and the loading text.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final MTConnectionFactory connectionFactory;
    private final JPanel content;
    private final JPanel viewPanel;

    /**
     * The DraftView on screen, or null until a draft has loaded; its presence decides whether
     * closing or replacing must first wait for its cleanup.
     */
    private DraftView currentView;

    /**
     * loadDraft runs last because its worker reads store and connectionFactory, which must already
     * be assigned.
     */
    public ImportDraftsPopup(Frame parent, ModelReference model, Consumer<Boolean> draftHandled) {
        super(parent, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        viewPanel = new JPanel(new BorderLayout());
        setTitle(langBundle.getString("ViewDraftPopup" + ".import"));
        store = ExtensionFramework.getStore();
        connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        setLayout(new BorderLayout());
        // content holds either the centred text panel or viewPanel, never both; viewPanel goes in
        // only after a draft has loaded.
        add(content = new JPanel(new BorderLayout()), BorderLayout.CENTER);
        setSize(1200, 600);
        loadDraft(model, draftHandled);
    }

    @Override
    public void dispose() {
        // With a view present, super.dispose runs only inside the view's callback, so the window
        // stays open and busy until that cleanup ends.
        if (currentView != null) {
            setBusy(true);
            currentView.dispose(() -> {
                setBusy(false);
                super.dispose();
            });
        } else {
            super.dispose();
        }
    }

    private void showTextPanel(String text) {
        content.removeAll();
        content.add(new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Font oldFont = g.getFont();
                Color oldColor = g.getColor();
                var font = new JLabel().getFont();
                var bounds = getVisibleRect();
                var fm = g.getFontMetrics();
                var stringWidth = fm.stringWidth(text);
                // Centres horizontally: for a 1200 px wide area and a 200 px string, x = (1200 -
                // 200) / 2 = 500; y is the vertical middle, used as the text baseline.
                var location = new Point((bounds.width - stringWidth) / 2, bounds.height / 2);
                g.setFont(font);
                g.setColor(Color.GRAY);
                g.drawString(text, location.x, location.y);
                g.setFont(oldFont);
                g.setColor(oldColor);
            }
        }, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    /**
     * Replaces the shown view with one for the given draft, or clears it when draft is null. An
     * existing view is disposed first, under busy, and the swap runs from its callback.
     */
    private void updateDraftView(Draft draft, Consumer<Boolean> draftHandled) {
        Runnable updater = () -> {
            viewPanel.removeAll();
            if (draft == null) {
                currentView = null;
            } else {
                // The code argument is passed as null here. When the view reports its result, the
                // dialog closes before the caller's callback gets the flag.
                currentView = new DraftView(draft, null, handled -> {
                    dispose();
                    draftHandled.accept(handled);
                }, this::setBusy);
                viewPanel.add(currentView, BorderLayout.CENTER);
            }
            viewPanel.revalidate();
            viewPanel.repaint();
        };
        if (currentView == null) {
            updater.run();
        } else {
            setBusy(true);
            currentView.dispose(() -> {
                setBusy(false);
                updater.run();
            });
        }
    }

    private void loadDraft(ModelReference ref, Consumer<Boolean> draftHandled) {
        showTextPanel(langBundle.getString("ImportDraftsPopup.loadingDrafts"));
        // Read on the calling thread before the worker starts, then handed to Draft inside the
        // background task.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        new SwingWorker<Draft, Void>() {
            @Override
            protected Draft doInBackground() throws Exception {
                var liteRepo = store.getServer().findLiteRepository();
                var conn = connectionFactory.connectToServerRepository(liteRepo);
                conn.open();
                Draft result = null;
                MTIterator<MTCompleteModel> it = store.getCurrentWorkspace().createQuery().models().select(
                    Arrays.asList(ref.getID())).withWorkflowStates(WorkflowState.NEW).execute()
                                                      .getCompleteIterator(MTCompleteModel.class);
                // If the query yields several models, the last one becomes the draft; if it yields
                // none, the result stays null.
                for (MTCompleteModel model : it) {
                    result = new Draft(model, store.getCurrentLanguage(), gc);
                }
                conn.close();
                return result;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a background failure wrapped in ExecutionException, which is
                    // only logged. In that case, and when no draft was found, the loading text
                    // stays on screen.
                    Draft draft = get();
                    if (draft != null) {
                        updateDraftView(draft, draftHandled);
                        content.removeAll();
                        content.add(viewPanel, BorderLayout.CENTER);
                        content.revalidate();
                        content.repaint();
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

        }.execute();
    }

}
