package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import galvovan.language.Babel;
import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Asks what to do before changing approved (revision-locked) models or symbols: create new
 * versions of them, edit the approved versions, skip them, or cancel. The popup is modal; after
 * {@code show} returns, {@link #getUserOption()} tells the choice. New versions are made before the
 * popup closes.
 */
public class UIRevisionTransitionPopup extends UIPopup {

    private static final Logger LOG = Logger.getLogger(UIRevisionTransitionPopup.class.getName());

    /** The choices. */
    public enum Option {
        CANCEL, CREATE_NEW_VERSIONS, EDIT_APPROVED, SKIP_APPROVED
    }

    /**
     * The approved items, each with the operation that gives it a new version.
     */
    public abstract static class LockedItems {

        private final Map<MTRevisionOperation, ?> operations;
        private final Shell shell;
        private final MTStore store;
        private final boolean openNewModels;
        private final Set<MTModelHeader> newModels = new LinkedHashSet<>();

        LockedItems(Map<MTRevisionOperation, ?> operations, Shell shell, MTStore store, boolean openNewModels) {
            this.operations = operations;
            this.shell = shell;
            this.store = store;
            this.openNewModels = openNewModels;
        }

        /** The titles shown to the user. */
        abstract List<String> getTitles();

        /** The UUIDs of the models that get new versions. */
        abstract Set<String> getChangedModelUUIDs();

        Map<MTRevisionOperation, ?> getOperations() {
            return operations;
        }

        /**
         * The new versions of the models, once they have been created.
         */
        public Set<MTModelHeader> getNewModels() {
            return newModels;
        }

        /** Performs the operations, then looks up the new versions. Runs off the event thread. */
        void createNewVersions() {
            for (MTRevisionOperation op : operations.keySet()) {
                if (op.hasLocks()) {
                    op.performOperation("");
                }
            }
            newModels.clear();
            for (String uuid : getChangedModelUUIDs()) {
                MTModel model = store.getCurrentWorkspace().findModel(uuid);
                if (model != null) {
                    newModels.add(model);
                }
            }
        }

        void openNewModels() {
            if (openNewModels && shell != null) {
                newModels.forEach(shell::open);
            }
        }
    }

    /**
     * Approved models.
     */
    public static class Models extends LockedItems {

        private final Map<MTRevisionOperation, ? extends MTModel> models;

        /**
         * @param openNewModels open the new versions once they are made
         */
        public Models(Map<MTRevisionOperation, ? extends MTModel> models, Shell shell, MTStore store, boolean openNewModels) {
            super(models, shell, store, openNewModels);
            this.models = models;
        }

        @Override
        List<String> getTitles() {
            return models.values().stream().map(MTModel::getTitle).collect(Collectors.toList());
        }

        @Override
        Set<String> getChangedModelUUIDs() {
            return models.values().stream().map(MTModel::getUUID).collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    /**
     * Approved symbols; their operations may also give new versions to the models holding them.
     */
    public static class Symbols extends LockedItems {

        private final Set<? extends MTSymbol> symbols;

        /**
         * @param operations each symbol's operation
         * @param symbols the symbols the user is about to change
         * @param openNewModels open the new versions of the models holding them once they are made
         */
        public Symbols(Map<MTRevisionOperation, ? extends MTSymbol> operations, Set<? extends MTSymbol> symbols,
                Shell shell, MTStore store, boolean openNewModels) {
            super(operations, shell, store, openNewModels);
            this.symbols = symbols;
        }

        @Override
        List<String> getTitles() {
            return symbols.stream().map(MTSymbol::getTitle).collect(Collectors.toList());
        }

        @Override
        Set<String> getChangedModelUUIDs() {
            Set<String> uuids = new LinkedHashSet<>();
            for (MTRevisionOperation op : getOperations().keySet()) {
                Collection<MTModelHeader> models = op.getModels();
                if (models != null) {
                    models.forEach(m -> uuids.add(m.getUUID()));
                }
            }
            return uuids;
        }
    }

    private final LockedItems items;
    private final List<JButton> buttons = new ArrayList<>();
    private Option userOption = Option.CANCEL;

    /**
     * @param canEditApproved offer editing the approved versions
     * @param canSkipApproved offer going on without the approved items
     * @param hideOnFocusLost cancel when the popup loses the focus
     */
    public UIRevisionTransitionPopup(Window owner, LockedItems items, boolean canEditApproved,
            boolean canSkipApproved, boolean hideOnFocusLost) {
        super(owner, false, hideOnFocusLost);
        this.items = items;
        setModalityType(ModalityType.APPLICATION_MODAL);
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        setLayout(new MigLayout("insets 0, wrap 1, fillx", "[fill, 260:300:420]"));
        // a set width wraps the message before pack() measures it; Swing draws CSS pixels a third larger
        StringBuilder text = new StringBuilder("<html><body style='width: 220px'><b>")
                .append(langBundle.getString("UIRevisionTransitionPopup.message")).append("</b><ul>");
        items.getTitles().stream().limit(10).forEach(t -> text.append("<li>").append(escape(t)).append("</li>"));
        if (items.getTitles().size() > 10) {
            text.append("<li>&hellip;</li>");
        }
        add(new JLabel(text.append("</ul></html>").toString()));

        addOption(Option.CREATE_NEW_VERSIONS, langBundle.getString("UIRevisionTransitionPopup.createNewVersions"));
        if (canEditApproved) {
            addOption(Option.EDIT_APPROVED, langBundle.getString("UIRevisionTransitionPopup.editApproved"));
        }
        if (canSkipApproved) {
            addOption(Option.SKIP_APPROVED, langBundle.getString("UIRevisionTransitionPopup.skipApproved"));
        }
        addOption(Option.CANCEL, langBundle.getString("Cancel"));
        pack();
    }

    private void addOption(Option option, String title) {
        JButton button = new JButton(title);
        button.setName(option.name());
        button.setHorizontalAlignment(JButton.LEFT);
        button.setFocusPainted(false);
        if (option == Option.CANCEL) {
            button.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            button.setContentAreaFilled(false);
            button.setForeground(Color.GRAY);
        }
        button.addActionListener(e -> choose(option));
        buttons.add(button);
        add(button);
    }

    private void choose(Option option) {
        if (option != Option.CREATE_NEW_VERSIONS) {
            userOption = option;
            close(option != Option.CANCEL);
            return;
        }
        setHideable(false);
        buttons.forEach(b -> b.setEnabled(false));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                items.createNewVersions();
                return null;
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    get();
                    userOption = Option.CREATE_NEW_VERSIONS;
                    close(true);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not create new versions", ex);
                    JOptionPane.showMessageDialog(UIRevisionTransitionPopup.this, String.valueOf(ex.getCause()),
                            Babel.getInstance().getLanguageBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
                    close(false);
                }
            }
        }.execute();
    }

    /**
     * Shows the popup at a point on the screen and waits for the choice.
     */
    public void show(int x, int y) {
        show(null, x, y);
    }

    /**
     * The choice; CANCEL when the popup was dismissed.
     */
    public Option getUserOption() {
        return userOption;
    }

    @Override
    protected void onConfirm() {
        if (userOption == Option.CREATE_NEW_VERSIONS) {
            items.openNewModels();
        }
    }

    @Override
    protected void onCancel() {
        userOption = Option.CANCEL;
    }

    @Override
    protected void onHide() {
        userOption = Option.CANCEL;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
