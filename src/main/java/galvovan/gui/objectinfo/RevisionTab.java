/*
 * Shows the revision number of the selected model and, on request, its revision log sorted newest
 * first, in an object-info tab. The tab's content is rebuilt on each updateInfo call: the log is
 * reloaded, the labels are refreshed and the whole grid is laid out again. Whether the log is
 * shown is kept in the showLog flag, which is read from and saved to the "infoTabShowRevisionLog"
 * application property. Store listeners registered in the constructor call updateInfo again when
 * the revision of the shown model or symbol changes or is locked. Clicking the toggle link flips
 * the flag and redraws.
 */
package galvovan.gui.objectinfo;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * <code>RevisionTab</code> shows the global revision info about a given
 * model.
 *
 */
public class RevisionTab extends ObjectInfoTab {

    /**
     * Shared by the static label factories below as well as by instance methods, so it must be
     * static.
     */
    private final static ResourceBundle
            langBundle = galvovan.language.Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private boolean showLog = false;
    /**
     * Replaced by a fresh list on every findLogItems call and read by updateInfo to decide what
     * rows to add and whether the toggle link is shown.
     */
    private List<MTRevisionLogEntry> logItems = new ArrayList<>();

    private final JLabel
            lblCurrentRevision = new JLabel();
    private final UIHyperlinkLabel
            lblToggleLog = new UIHyperlinkLabel(),
            lblViewRevisions = new UIHyperlinkLabel();


    /**
     * Creates and inits the given {@link RevisionTab}
     */
    public RevisionTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Revision, model);

        // initComponents runs before showLog is read; it only sets the view-revisions link text,
        // so the order does not change what is shown.
        store = ExtensionFramework.getStore();

        initComponents();

        showLog = ApplicationProperties.getBoolean("infoTabShowRevisionLog", false);
        // Opens the shell editor on its "revisions" view, but only when the current object is an
        // MTModel; for any other object the click does nothing.
        lblViewRevisions.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (getModel().getCurrentObject() instanceof MTModel) {
                    ExtensionFramework.getService(Shell.class)
                            .edit(getModel().getCurrentObject(), "revisions");
                }
            }
        });
        lblToggleLog.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                toggleLog();
            }
        });

        // Each constructed tab adds one listener to each store; both call back into this tab's
        // updateInfo.
        ExtensionFramework.getStore().getModelStore().addMTModelStoreListener(
                new ModelRevisionListener());
        ExtensionFramework.getStore().getSymbolStore().addMTSymbolStoreListener(
                new SymbolRevisionListener());
    }

    /**
     * Disables user interaction.
     */
    public void disableUserInteraction() {
        // Hiding the link is enough to block the one user action this tab offers besides the log
        // toggle.
        lblViewRevisions.setVisible(false);
    }

    public boolean isPreLoaded() {
        return true;
    }

    /**
     * Returns the title of the tab.
     */
    public String getTitle() {
        return langBundle.getString("[Revision]");
    }

    public Icon getIcon(){
        return new HiDpiIcon(URLS.createURL("icon:t16/clock.png"));
    }

    /**
     * Updates the information shown in the Revision info tab.
     */
    @Override
    public boolean updateInfo(Object data, int resultSize) {

        // Only model headers are handled; for any other object the tab is left unchanged and false
        // is returned.
        if (!isModel()) {
            return false;
        }

        findLogItems();

        // print revision
        String text = langBundle.getString("[Revision:]") + " " + getRevision();
        lblCurrentRevision.setText(text);

        text = showLog
                ? langBundle.getString("Hide_log")
                : langBundle.getString("Show_log");
        lblToggleLog.setText(text);

        // With an empty log there is nothing to expand, so the show/hide link is hidden.
        lblToggleLog.setVisible(!logItems.isEmpty());

        // Everything is removed and re-added because the number of log rows varies between calls;
        // without this, rows from earlier calls would pile up.
        removeAll();
        setLayout(new GridBagLayout());
        JPanel top = new JPanel(new BorderLayout());
        top.add(lblCurrentRevision, BorderLayout.CENTER);
        top.add(lblToggleLog, BorderLayout.EAST);
        // Row 0 spans two columns and holds the revision text with the toggle link pinned to its
        // right.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 0.1, 0.1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        add(top, gbc);

        // Each log entry takes one row, plus a second row when it has a message. For example, two
        // entries where only the first has a message fill rows 1, 2 and 3, and the view-revisions
        // link lands on row 4.
        int gridRow = 1;
        if (showLog) {
            for (MTRevisionLogEntry logItem : logItems) {
                JLabel logLabel = createLogLabel(logItem);
                // The 10-pixel top inset separates one entry from the previous one; its message
                // row below uses no inset so it stays attached.
                gbc = new GridBagConstraints(0, gridRow++, 1, 1, 0.1, 0.1,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 0, 0, 0), 0, 0);
                add(logLabel, gbc);

                JLabel msgLabel = createMessageLabel(logItem);
                if (msgLabel != null) {
                    gbc = new GridBagConstraints(0, gridRow++, 1, 1, 0.1, 0.1,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0);
                    add(msgLabel, gbc);
                }
            }
        }

        // The view-revisions link is always added last, below the log if shown or directly under
        // the header otherwise.
        int yOffset = 10;
        gbc = new GridBagConstraints(0, gridRow++, 1, 1, 0.1, 0.1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(yOffset, 0, 0, 0), 0, 0);
        add(lblViewRevisions, gbc);

        // Needed so the layout manager recomputes sizes for the newly added components.
        revalidate();

        return true;
    }

    /**
     * Returns the revision number of the current model or symbol, or 0 when the object is neither.
     */
    private int getRevision(){
        if(isModel()){
            return currentModel().getRevision().getRevision();
        }else if(isSymbol()){
            return currentSymbol().getRevision().getRevision();
        }else{
            return 0;
        }
    }
    
    /**
     * Returns whether the currently selected object is a model or not.
     */
    private boolean isModel() {
        return getModel().getCurrentObject() instanceof MTModelHeader;
    }

    /**
     * Returns whether the currently selected object is a symbol or not.
     */
    private boolean isSymbol() {
        return getModel().getCurrentObject() instanceof MTSymbolHeader;
    }

    private MTCompleteModel currentModel() {
        return (MTCompleteModel) getModel().getCurrentObject();
    }

    private MTCompleteSymbol currentSymbol() {
        return (MTCompleteSymbol) getModel().getCurrentObject();
    }


    /**
     * Collects the revision log of the current model, or of the current symbol when the object is
     * not a model; with no current object the list stays empty.
     */
    private void findLogItems() {
    
        logItems = new ArrayList<MTRevisionLogEntry>();
        if (getModel().getCurrentObject() != null) {
            logItems.addAll(isModel()
                    ? currentModel().getRevisionLog()
                    : currentSymbol().getRevisionLog());
        }
        // The comparator negates the timestamp comparison, so the newest entry comes first.
        Collections.sort(logItems, (MTRevisionLogEntry o1, MTRevisionLogEntry o2) -> -o1.getTimestamp().compareTo(o2.getTimestamp()));
    }

    private void initComponents() {
        lblViewRevisions.setText(langBundle.getString("[View_revisions]"));
    }

    /**
     * Builds an italic label. A new-revision entry always reads as "created", whatever its event
     * type. Any other entry reads as "changed" when its event type is CHANGES_IN_REVISION and as
     * "locked" otherwise.
     */
    static JLabel createLogLabel(final MTRevisionLogEntry logItem) {
        JLabel label = new JLabel();
        label.setFont(label.getFont().deriveFont(Font.ITALIC));
        if (logItem.isNewRevision()) {
            String text = String.format(langBundle.getString("[Created_%s_by_%s]"),
                    StringUtil.dateTime(logItem.getTimestamp()), logItem.getUser().getFullName());
            label.setText(text);
        } else if (!logItem.isNewRevision() && !(logItem.getEventType()== MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION)) {
            String text = String.format(langBundle.getString("[Locked_%s_by_%s]"),
                    StringUtil.dateTime(logItem.getTimestamp()), logItem.getUser().getFullName());
            label.setText(text);
        } else if (logItem.getEventType()== MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION) {
            String text = String.format(langBundle.getString("Changed_x_by_x"),
                    StringUtil.dateTime(logItem.getTimestamp()), logItem.getUser().getFullName());
            label.setText(text);
        }

        return label;
    }

    /**
     * Returns null when there is no message, so the caller adds no row for it. A trigger's message
     * takes precedence over the entry's own message.
     */
    static JLabel createMessageLabel(final MTRevisionLogEntry logItem) {
        JLabel label = null;
        String message = logItem.getTrigger() == null
            ? logItem.getMessage()
            : logItem.getTrigger().getMessage();

        if (message != null && !message.isEmpty()) {
            label = new JLabel();
            // Wrapping in html makes JLabel render the text as HTML, so line breaks in the message
            // are turned into br tags to keep them visible.
            message = "<html>" + langBundle.getString("[Message:]") + " "
                    + message.replace("\n", "<br>") + "</html>";
            label.setText(message);

        }

        return label;
    }

    /**
     * The new flag is stored and saved at once so the choice survives a restart, then the tab is
     * rebuilt.
     */
    private void toggleLog() {
        showLog = !showLog;
        ApplicationProperties.setBoolean("infoTabShowRevisionLog", showLog);
        ApplicationProperties.storeProperties();
        updateInfo(null, 0);
    }

    /**
     * <code>ModelRevisionListener</code> listens on revision changes of
     * the currently selected model.
     */
    private class ModelRevisionListener extends MTModelStoreAdapter {

        /**
         * A model is matched to the shown one by comparing IDs.
         */
        public void revisionChanged(MTModel model,
            MTWorkspace workspace, MTRepository repository)
        {
            if (isModel() && model.getID() == currentModel().getID()) {
                updateInfo(null, 0);
            }
        }

        /**
         * Here the match is made with equals rather than by ID.
         */
        public void revisionLocked(MTModel model,
            MTWorkspace workspace, MTRepository repository)
        {
            if (isModel() && model.equals(currentModel())) {
                updateInfo(null, 0);
            }
        }
    }

    /**
     * <code>SymbolRevisionListener</code> listens on the revision changes of
     * the currently selected symbol.
     */
    private class SymbolRevisionListener implements MTSymbolStoreListener {

        /**
         * Only revision changes and locks cause a redraw; the other symbol events are ignored.
         */
        public void symbolAdded(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repository) {
        }

        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent evt) {
        }

        public void symbolRemoved(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repository) {
        }

        public void revisionCreated(MTSymbol symbol, Collection<MTModel> models,
            MTWorkspace workspace, MTRepository repository) {
        }

        public void revisionChanged(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repository)
        {
            if (isSymbol() && symbol.getID() == currentSymbol().getID()) {
                // The repository is passed as data, but updateInfo does not read that argument.
                updateInfo(repository, 0);
            }
        }

        public void revisionLocked(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repository)
        {
            if (isSymbol() && symbol.equals(currentSymbol())) {
                updateInfo(null, 0);
            }
        }
    }
}
