/*
 * Lets the user pick the models to export: either every model of the current workspace, or one
 * start model plus every model reachable from it through breakdowns. init loads the workspace's
 * model headers once on a background worker, sorts them by title ignoring case and fills the list.
 * updateState then keeps the list enabled only for the start-model choice, and keeps Next enabled
 * only when a valid choice exists. calculateModels must run after that: it takes a copy of the
 * choice on the event thread, works out the IDs in the background and stores them in
 * selectedModels, and only then calls back, so getSelectedModels is meaningful once onDone has
 * run.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * First page of the Excel export: which models to export. Either every model
 * of the workspace, or a start model together with the models it breaks down
 * into (its sub-models, at every depth).
 */
public class ChooseModelsPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(ChooseModelsPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JRadioButton rbAll = new JRadioButton(BUNDLE.getString("ChooseModelsPanel.allModels"), true);
    private final JRadioButton rbStartModel = new JRadioButton(BUNDLE.getString("ChooseModelsPanel.startModel"));
    private final DefaultListModel<MTModelHeader> listModel = new DefaultListModel<>();
    private final JList<MTModelHeader> lstModels = new JList<>(listModel);
    /**
     * Set once the first load succeeds, and init then skips reloading; while it is false
     * updateState keeps Next off, so a failed load leaves Next disabled until the page is shown
     * again and the load retried.
     */
    private boolean loaded = false;
    /**
     * Empty until calculateModels succeeds; it is then replaced as a whole, not changed in place.
     */
    private Set<Long> selectedModels = Collections.emptySet();

    public ChooseModelsPanel(PublishWizard wizard) {
        super(new BorderLayout(0, 5));
        this.wizard = wizard;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        ButtonGroup group = new ButtonGroup();
        group.add(rbAll);
        group.add(rbStartModel);
        // Both radio buttons call updateState, so the list's enabled state follows the option
        // chosen.
        rbAll.addActionListener(e -> updateState());
        rbStartModel.addActionListener(e -> updateState());

        lstModels.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each entry shows only the model's title.
        lstModels.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((MTModelHeader) value).getTitle());
            }
        });
        lstModels.addListSelectionListener(e -> {
            // Skips the intermediate events of a drag, so updateState runs once for each settled
            // selection.
            if (!e.getValueIsAdjusting()) {
                updateState();
            }
        });

        JPanel options = new JPanel(new VerticalLayout(5));
        options.add(new JLabel(BUNDLE.getString("ChooseModelsPanel.description")));
        options.add(rbAll);
        options.add(rbStartModel);
        add(options, BorderLayout.NORTH);
        add(new JScrollPane(lstModels), BorderLayout.CENTER);
    }

    /**
     * Called each time the page is shown; loads the models of the workspace the first time.
     */
    public void init() {
        wizard.setTitle(BUNDLE.getString("ChooseModelsPanel.title"));
        wizard.setPreviousEnabled(true);
        if (loaded) {
            updateState();
            return;
        }
        // Next stays off until the worker finishes; done calls updateState, which turns it back on
        // when a choice can be made.
        wizard.setNextEnabled(false);
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() {
                // Runs off the event thread and touches no Swing component; the results reach the
                // list only in done.
                MTStore store = ExtensionFramework.getStore();
                List<Long> ids = store.getCurrentWorkspace().findModelIDs();
                List<MTModelHeader> headers = new ArrayList<>(store.getModelStore().findModelHeaders(ids));
                // Sorted ignoring case, e.g. "apple", "Banana", "cherry" rather than the
                // capitalised title first.
                headers.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
                return headers;
            }

            @Override
            protected void done() {
                try {
                    // The list is cleared before get() is read, so after a failure it is empty
                    // rather than half filled.
                    listModel.clear();
                    get().forEach(listModel::addElement);
                    loaded = true;
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not load the models", ex);
                }
                updateState();
            }
        }.execute();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rbAll.setEnabled(enabled);
        rbStartModel.setEnabled(enabled);
        // The list is enabled only while the start-model option is selected, so disabling and
        // re-enabling the panel with the all-models option chosen keeps the list greyed out.
        lstModels.setEnabled(enabled && rbStartModel.isSelected());
    }

    private void updateState() {
        // Checks isEnabled, so a panel that has been disabled does not have its list switched back
        // on here.
        lstModels.setEnabled(isEnabled() && rbStartModel.isSelected());
        // Next needs a completed, non-empty load, and for the start-model option a selected entry;
        // e.g. with that option chosen and nothing selected, Next stays off.
        wizard.setNextEnabled(loaded && !listModel.isEmpty()
                && (rbAll.isSelected() || lstModels.getSelectedValue() != null));
    }

    /**
     * Works out the chosen models in the background, then runs onDone on the
     * event thread. When that fails, the user is told and stays on this page.
     */
    public void calculateModels(Runnable onDone) {
        // The option, the list contents and the selection are read here on the event thread,
        // because the worker must not touch Swing components; the worker uses only these copies.
        final boolean all = rbAll.isSelected();
        final List<MTModelHeader> everyModel = Collections.list(listModel.elements());
        final MTModelHeader start = lstModels.getSelectedValue();
        new SwingWorker<Set<Long>, Void>() {
            @Override
            protected Set<Long> doInBackground() {
                Set<Long> result = new LinkedHashSet<>();
                if (all) {
                    // Adds the IDs in list order, which is by title.
                    everyModel.forEach(h -> result.add(h.getID()));
                } else {
                    collectSubModels(start, result);
                }
                return result;
            }

            @Override
            protected void done() {
                try {
                    // selectedModels is set before onDone runs, so the callback can read it
                    // through getSelectedModels.
                    selectedModels = get();
                    onDone.run();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not find the models to export", ex);
                    // Clears the busy state and re-enables navigation, so the user can change the
                    // choice and try again.
                    wizard.setLoadingState(false);
                    wizard.setPreviousEnabled(true);
                    updateState();
                    JOptionPane.showMessageDialog(ChooseModelsPanel.this,
                            BUNDLE.getString("ChooseModelsPanel.failed"),
                            BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Adds the start model and, breadth first, every model that one of its
     * symbols or relations breaks down into.
     */
    private static void collectSubModels(MTModelHeader start, Set<Long> result) {
        Deque<MTModelHeader> queue = new ArrayDeque<>();
        queue.add(start);
        // The start model is marked as found before the loop, so a breakdown that leads back to it
        // is not queued again.
        result.add(start.getID());
        while (!queue.isEmpty()) {
            // When load gives null, that model's ID stays in the result but its breakdowns are not
            // followed.
            MTCompleteModel model = queue.poll().load();
            if (model == null) {
                continue;
            }
            List<MTModelHeader> breakdowns = new ArrayList<>();
            for (MTCompleteVertex vertex : model.getVertices()) {
                breakdowns.addAll(vertex.getSymbol().findBreakdownHeaders());
            }
            for (MTCompleteEdge edge : model.getEdges()) {
                breakdowns.addAll(edge.findBreakdownHeaders());
            }
            for (MTModelHeader header : breakdowns) {
                // Set.add returns false for an ID already seen, so each model is queued and loaded
                // at most once and cycles end; e.g. A breaking into B and B back into A gives {A,
                // B}.
                if (result.add(header.getID())) {
                    queue.add(header);
                }
            }
        }
    }

    /**
     * @return the IDs of the chosen models, the start model first
     */
    public Set<Long> getSelectedModels() {
        return selectedModels;
    }

    /**
     * @return the ID of the chosen start model, or -1 when every model is exported
     */
    public long getPreliminaryStartModelID() {
        // Read from the list itself, not from selectedModels, so it reflects the current choice
        // even before calculateModels has run.
        MTModelHeader start = lstModels.getSelectedValue();
        return rbStartModel.isSelected() && start != null ? start.getID() : -1;
    }
}
