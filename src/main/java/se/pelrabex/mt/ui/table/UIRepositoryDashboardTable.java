/*
 * Shows, in a sortable single-selection table, the models the server lists for the user as
 * maintainer, reviewer or approver, limited to the connection's repository and, if one is set, its
 * workspace. refresh loads in a SwingWorker: load merges the three server lists by model ID into
 * one row per model with all its roles, then fetches the headers in one call; setRows replaces the
 * list that RowModel reads. A double click hands the row's header to one of the two callbacks, as
 * chosen by activate.
 */
package se.pelrabex.mt.ui.table;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The models of one server repository (and workspace) that the user maintains, reviews or
 * approves, with their workflow state. A double click opens a model, or, when it waits for the
 * user's review or approval, opens it for approval.
 */
public class UIRepositoryDashboardTable extends JPanel {

    private static final Logger LOG = Logger.getLogger(UIRepositoryDashboardTable.class.getName());
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private enum Role {
        MAINTAINER, REVIEWER, APPROVER
    }

    /**
     * The header is null when the model store returned none for the ID; such a row is shown but
     * activate ignores it.
     */
    private record Row(ModelReference reference, Set<Role> roles, MTModelHeader header) {
    }

    private final Consumer<MTModelHeader> openForApproval;
    private final Consumer<MTModelHeader> open;
    private final MTRepositoryConnection connection;
    private final List<Row> rows = new ArrayList<>();
    private final RowModel model = new RowModel();
    private final JTable table = new JTable(model);
    /**
     * Counts refresh calls; a finished load is applied only if no later refresh has started, so a
     * slow earlier load cannot overwrite newer rows.
     */
    private int refreshes;

    public UIRepositoryDashboardTable(Consumer<MTModelHeader> openForApproval, Consumer<MTModelHeader> open,
            MTRepositoryConnection connection) {
        super(new BorderLayout());
        this.openForApproval = openForApproval;
        this.open = open;
        this.connection = connection;
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    // The row sorter may reorder the view, while rows is in model order, so the
                    // view index is converted first.
                    activate(rows.get(table.convertRowIndexToModel(row)));
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Loads the rows again from the store's server; empty for a local store. */
    public void refresh(MTStore store) {
        int refresh = ++refreshes;
        // Without a remote store, server or connection the table is emptied at once; the counter
        // has already moved on, so a load still running for an earlier store is discarded.
        if (store == null || !store.isRemote() || store.getServer() == null || connection == null) {
            setRows(List.of());
            return;
        }
        new SwingWorker<List<Row>, Void>() {
            @Override
            protected List<Row> doInBackground() {
                return load(store);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread; get rethrows a failure from load, which is
                    // logged and leaves the previous rows shown.
                    if (refresh == refreshes) {
                        setRows(get());
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Could not load the dashboard", ex);
                }
            }
        }.execute();
    }

    private List<Row> load(MTStore store) {
        MTServer server = store.getServer();
        Map<Long, ModelReference> references = new LinkedHashMap<>();
        Map<Long, Set<Role>> roles = new LinkedHashMap<>();
        collect(server.findModelsByMaintainer(), Role.MAINTAINER, references, roles);
        collect(server.findModelsByReviewer(), Role.REVIEWER, references, roles);
        collect(server.findModelsByApprover(), Role.APPROVER, references, roles);
        // Headers come back in one call for all IDs; if two share an ID, the first is kept.
        Map<Long, MTModelHeader> headers = store.getModelStore().findModelHeaders(new ArrayList<>(references.keySet()))
                .stream().collect(Collectors.toMap(MTModelHeader::getID, h -> h, (a, b) -> a));
        List<Row> result = new ArrayList<>();
        // Rows follow the order in which IDs were first found: maintainer list, then reviewer,
        // then approver.
        references.forEach((id, reference) -> result.add(new Row(reference, roles.get(id), headers.get(id))));
        return result;
    }

    private void collect(List<? extends ModelReference> found, Role role, Map<Long, ModelReference> references,
            Map<Long, Set<Role>> roles) {
        Long workspaceID = connection.getWorkspaceID();
        for (ModelReference reference : found) {
            // A connection without a workspace ID accepts references from any workspace of the
            // repository.
            if (reference.getRepositoryID() == connection.getRepositoryID()
                    && (workspaceID == null || reference.getWorkspaceID() == workspaceID)) {
                // A model in several lists keeps its first reference and gains each role. Example:
                // model 7 found as maintainer and as reviewer gives one row with roles MAINTAINER
                // and REVIEWER.
                references.putIfAbsent(reference.getID(), reference);
                roles.computeIfAbsent(reference.getID(), id -> EnumSet.noneOf(Role.class)).add(role);
            }
        }
    }

    private void setRows(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        // Tells the table and its sorter to reread every row and drop any row indexes they held.
        model.fireTableDataChanged();
    }

    private void activate(Row row) {
        if (row.header() == null) {
            return;
        }
        WorkflowState state = row.reference().getWorkflowState();
        // Example: UNDER_REVIEW with the REVIEWER role opens for approval; UNDER_REVIEW with only
        // MAINTAINER opens normally.
        boolean waitsForUser = (state == WorkflowState.UNDER_REVIEW && row.roles().contains(Role.REVIEWER))
                || (state == WorkflowState.UNDER_APPROVAL && row.roles().contains(Role.APPROVER));
        (waitsForUser ? openForApproval : open).accept(row.header());
    }

    private static String stateText(WorkflowState state) {
        // The switch expression has no default, so it compiles only while it names every
        // WorkflowState constant; a new state needs a key here.
        return langBundle.getString(switch (state) {
            case NEW -> "ServerDashboard.sentForMaintenance";
            case DRAFT -> "ServerDashboard.draft";
            case EDITABLE -> "ServerDashboard.editable";
            case UNDER_REVIEW -> "ServerDashboard.underReview";
            case UNDER_APPROVAL -> "ServerDashboard.underApproval";
            case UNDER_REVISION -> "ServerDashboard.rejected";
            case APPROVED -> "ServerDashboard.approved";
            case ARCHIVED -> "ServerDashboard.archived";
        });
    }

    private class RowModel extends AbstractTableModel {

        /**
         * Bundle keys, resolved to text in getColumnName.
         */
        private final String[] columns = { "UIRepositoryDashboardTable.model", "UIRepositoryDashboardTable.state",
                "UIRepositoryDashboardTable.role" };

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return langBundle.getString(columns[column]);
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            return switch (column) {
                case 0 -> row.reference().getTitle();
                case 1 -> stateText(row.reference().getWorkflowState());
                // Each role's key is built from its lower-cased name, e.g. REVIEWER gives
                // "UIRepositoryDashboardTable.reviewer"; an EnumSet iterates in declaration order,
                // so the texts always appear as maintainer, reviewer, approver.
                default -> row.roles().stream()
                        .map(role -> langBundle.getString("UIRepositoryDashboardTable." + role.name().toLowerCase()))
                        .collect(Collectors.joining(", "));
            };
        }
    }
}
