/*
 * Turns the model references that ServerRepositorySourceModel publishes per dashboard category
 * into a read-only Swing table. initModelListListener registers one property change listener per
 * category. On each event, the listener rebuilds that category's rows on the event thread, merges
 * models that appear in several categories into one row, starts a background load of missing model
 * headers and re-sorts. Every read goes through a filtered copy of the sorted backing list, so row
 * indexes refer to filtered, sorted order. clearModelList unregisters the listeners and empties
 * the rows.
 */
package galvovan.repository.manager;

import static galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType.APPROVED_BY_USER;
import static galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType.DRAFT;
import static galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType.MAINTAINED_BY_USER;
import static galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType.NEW_MODEL;
import static galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType.REVIEWED_BY_USER;

import galvovan.language.Babel;
import galvovan.repository.manager.ServerRepositorySourceModel.DashboardModelType;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * TableModel for the ServerDashboard
 */
public class ServerDashboardTableModel implements TableModel {

  /**
   * Resolves the localized column headers in getColumnName.
   */
  private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  /**
   * Columns for the dashboard
   */
  public enum DashboardColumn {
    /**
     * values()[index] lookups throughout the class assume each constant's ordinal equals its
     * columnIndex. The boolean marks columns whose value comes from the lazily loaded model
     * header, which decides whether a finished header load refreshes the table.
     */
    COLUMN_MODEL_NAME(0, false),
    COLUMN_REPOSITORY_NAME(1, false),
    COLUMN_MAINTENANCE_FLOW_STATUS(2, false),
    COLUMN_CREATED_BY(3, true),
    COLUMN_CREATED(4, true),
    COLUMN_MODIFIED(5, true);

    private final int columnIndex;
    private final boolean isModelHeaderColumn;

    DashboardColumn(int columIndex, boolean isModelHeaderColumn) {
      this.columnIndex = columIndex;
      this.isModelHeaderColumn = isModelHeaderColumn;
    }

    public int getColumnIndex() {
      return columnIndex;
    }

    public boolean isModelHeaderColumn() {
      return isModelHeaderColumn;
    }
  }

  /**
   * A null filter value disables that filter. Both filters are changed only through setters that
   * fire a table change.
   */
  private WorkflowState filteringWorkflowState = null;
  private String filteringString = null;

  /**
   * Backing list kept in the current sort order. The listener's rebuild and sortColumn synchronize
   * on it, while the filtered views read a copy.
   */
  private final List<ModelReferenceRow> modelReferenceRows = new ArrayList<>();
  private final ServerRepositorySourceModel serverModel;
  private final TableColumnModel tableColumnModel;
  private final EventListenerList listeners = new EventListenerList();

  /**
   * Holds each registered listener per category so clearModelList can unregister exactly the
   * instances passed to serverModel.
   */
  private final Map<DashboardModelType, PropertyChangeListener> modelChangeListeners = new HashMap<>();

  /**
   * Filled once in the constructor and read by getModelTitleCell to decorate the title cell.
   */
  private final Map<WorkflowState, Icon> workflowStateIcons = new HashMap<>();

  /**
   * Current sort settings, reapplied after every category rebuild and checked when headers finish
   * loading.
   */
  private int sortedColumn = 0;
  private boolean sortAscending = true;

  /**
   * Class for a single table row entry
   */
  static final class ModelReferenceRow implements Comparable<ModelReferenceRow> {
    /**
     * The category list is mutable and is shared on purpose. When a row is replaced, the new row
     * receives the same list instance, and removeFromReference edits it in place.
     */
    private final ModelReference modelReference;
    private final List<DashboardModelType> dashboardModelType;
    /**
     * Empty until loadModelHeaders finds a header with this reference's ID. A replacement row
     * starts empty again, so its header is fetched anew.
     */
    private Optional<MTModelHeader> modelHeader = Optional.empty();

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    ModelReferenceRow(ModelReference modecl, List<DashboardModelType> source) {
      this.modelReference = modecl;
      this.dashboardModelType = source;
    }

    public ModelReference getModelReference() {
      return modelReference;
    }

    public List<DashboardModelType> getDashboardModelType() {
      return this.dashboardModelType;
    }

    public Optional<MTModelHeader> getMTModelHeader() {
      return modelHeader;
    }

    public void setModelHeader(MTModelHeader modelHeader) {
      // Optional.of rejects null, so a header must be non-null.
      this.modelHeader = Optional.of(modelHeader);
    }

    /**
     * Maps the workflow state to a localized label. The same text is the sort key for the status
     * column, so statuses sort by translated wording rather than by workflow order.
     */
    public String getWorkflowStatus() {
      return switch (modelReference.getWorkflowState()) {
        case NEW -> langBundle.getString("ServerDashboard.sentForMaintenance");
        case DRAFT -> langBundle.getString("ServerDashboard.draft");
        case EDITABLE -> langBundle.getString("ServerDashboard.editable");
        case UNDER_REVIEW -> langBundle.getString("ServerDashboard.underReview");
        case UNDER_APPROVAL -> langBundle.getString("ServerDashboard.underApproval");
        case UNDER_REVISION -> langBundle.getString("ServerDashboard.rejected");
        case APPROVED -> langBundle.getString("ServerDashboard.approved");
        case ARCHIVED -> langBundle.getString("ServerDashboard.archived");
      };
    }

    @Override
    public int compareTo(ModelReferenceRow other) {
      // Case-insensitive title order, used for the title column and as the tie-break in
      // sortColumn; for example, "alpha" sorts before "Beta" because "alpha" < "beta".
      return this.modelReference.getTitle().toLowerCase().compareTo(other.getModelReference().getTitle().toLowerCase());
    }
  }

  /**
   * Only builds the icon map. No rows appear until initModelListListener registers the category
   * listeners.
   */
  public ServerDashboardTableModel(ServerRepositorySourceModel serverModel, TableColumnModel tableColumnModel) {
    this.serverModel = serverModel;
    this.tableColumnModel = tableColumnModel;

    workflowStateIcons.put(WorkflowState.DRAFT, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.DRAFT.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.NEW, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.NEW.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.EDITABLE, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.EDITABLE.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.UNDER_REVIEW, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_REVIEW.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.UNDER_APPROVAL, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_APPROVAL.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.UNDER_REVISION, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.UNDER_REVISION.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.APPROVED, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.APPROVED.getSmallIconName())));
    workflowStateIcons.put(WorkflowState.ARCHIVED, new HiDpiIcon(URLS.createURL("icon:t24/" + WorkflowState.ARCHIVED.getSmallIconName())));
  }

  private void addPropertyChangeListener(DashboardModelType dashboardModelType, Supplier<List<ModelReference>> getModelReferences) {
    // The event's own values are ignored. The listener re-reads the whole category from the
    // supplier and defers the work to the event thread with invokeLater.
    PropertyChangeListener listener = evt -> SwingUtilities.invokeLater(() -> {
      // Shares the lock with sortColumn so a sort can't interleave with a rebuild.
      synchronized (modelReferenceRows) {
        // Remove this type from the reference, if we have already seen it
        removeFromReference(dashboardModelType);
        // Get the models of the type
        List<ModelReference> modelReferences = getModelReferences.get();
        // Add the models to the list, replacing rows that already exist
        modelReferences.forEach(modelReference -> findInRowReference(modelReference.getID())
          .ifPresentOrElse(modelReferenceRow -> {
            // Example: model 7 is already in MAINTAINED_BY_USER when an APPROVED_BY_USER event
            // lists it. The old row is removed, its list becomes [MAINTAINED_BY_USER,
            // APPROVED_BY_USER], and a new row with the fresh reference and an empty header is
            // added.
            modelReferenceRows.remove(modelReferenceRow);
            if (!modelReferenceRow.getDashboardModelType().contains(dashboardModelType)) {
              modelReferenceRow.getDashboardModelType().add(dashboardModelType);
            }
            modelReferenceRows.add(new ModelReferenceRow(modelReference, modelReferenceRow.getDashboardModelType()));
          }, () -> modelReferenceRows.add(new ModelReferenceRow(modelReference, new ArrayList<>(List.of(dashboardModelType)))))
        );
        // Fetches headers only for this category's rows that still lack one. The fetch is
        // asynchronous, so the sort below may run before the header dates and owners arrive.
        loadModelHeaders(getModelRowsByDashboardType(dashboardModelType));
        // Re-sorts with the stored settings, which also fires the table change for this rebuild.
        sortColumn(sortedColumn, sortAscending);
      }
    });
    // Subscribes under the category's name, so the listener only hears events for its own
    // category.
    serverModel.addPropertyChangeListener(dashboardModelType.getName(), listener);
    modelChangeListeners.put(dashboardModelType, listener);
  }

  /**
   * Add a dashboard model change listeners to the dashboard model
   * @param store the store to check the privileges
   */
  public void initModelListListener(MTStore store) {
    // When remote repositories are disabled the dashboard shows one repository, and drafts and new
    // models are always listed.
    boolean singleRepositoryDashboard = !ExtensionFramework.getService(Features.class).isRemoteReposEnabled();

    if (singleRepositoryDashboard) {
      addPropertyChangeListener(DRAFT, serverModel::getDrafts);
    }
    boolean hasAcceptDraftPrivilege = store.getCurrentUser().
      hasServerPrivileges(MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS);
    // Outside single-repository mode, the new-models category is listed only for users with the
    // accept-drafts server privilege.
    if (hasAcceptDraftPrivilege || singleRepositoryDashboard) {
      addPropertyChangeListener(NEW_MODEL, serverModel::getNewModels);
    }
    addPropertyChangeListener(MAINTAINED_BY_USER, serverModel::getMaintainedByUser);
    addPropertyChangeListener(APPROVED_BY_USER, serverModel::getApprovedByUser);
    addPropertyChangeListener(REVIEWED_BY_USER, serverModel::getReviewedByUser);
  }

  /**
   * Remove all the listeners and clear the model list
   */
  public void clearModelList() {
    // Unregisters with the same name and instance used by addPropertyChangeListener.
    modelChangeListeners.forEach((dashboardModelType, listener) ->
      serverModel.removePropertyChangeListener(dashboardModelType.getName(), listener));
    modelChangeListeners.clear();
    // Rows are cleared without firing a table event.
    modelReferenceRows.clear();
  }

  private void removeFromReference(DashboardModelType toRemove) {
    // Strips the category from every row first; rows left with no category are then dropped.
    // Example: a row with [DRAFT] disappears, while a row with [DRAFT, MAINTAINED_BY_USER] stays
    // with [MAINTAINED_BY_USER].
    modelReferenceRows.stream()
      .map(ModelReferenceRow::getDashboardModelType)
      .forEach(dashboardModelTypes -> dashboardModelTypes.remove(toRemove));
    modelReferenceRows.removeIf(modelReferenceRow -> modelReferenceRow.getDashboardModelType().isEmpty());
  }

  private Optional<ModelReferenceRow> findInRowReference(long id) {
    // Linear search by model ID that returns the first match.
    return modelReferenceRows.stream()
      .filter(modelReferenceRow -> modelReferenceRow.getModelReference().getID() == id)
      .findFirst();
  }

  private List<ModelReferenceRow> getModelRowsByDashboardType(DashboardModelType dashboardModelType) {
    // Returns a new list, so the background header load works on a snapshot of matching rows.
    return modelReferenceRows.stream()
      .filter(modelReferenceRow -> modelReferenceRow.getDashboardModelType().contains(dashboardModelType))
      .collect(Collectors.toList());
  }

  public void setFilteringWorkflowState(WorkflowState filteringWorkflowState) {
    // Passing null removes the workflow filter.
    this.filteringWorkflowState = filteringWorkflowState;
    fireModelChanged();
  }

  public void setFilteringString(String filteringString) {
    this.filteringString = filteringString;
    fireModelChanged();
  }

  private boolean workflowFilterPredicate(ModelReferenceRow modelReferenceRow) {
    if (filteringWorkflowState == null) {
      return true;
    }
    // A row passes only when its workflow state is the same constant as the filter.
    return modelReferenceRow.getModelReference().getWorkflowState() == filteringWorkflowState;
  }

  private boolean titleFilterPredicate(ModelReferenceRow modelReferenceRow) {
    if (filteringString == null) {
      return true;
    }
    // Case-insensitive substring match on the title; an empty filter string matches every row.
    return modelReferenceRow.getModelReference().getTitle().toLowerCase().contains(filteringString.toLowerCase());
  }

  private List<ModelReferenceRow> getFilteredRows() {
    // Filters a copy, so table reads don't iterate the backing list while it is being changed.
    List<ModelReferenceRow> copy = List.copyOf(modelReferenceRows);
    return copy.stream()
      .filter(this::workflowFilterPredicate)
      .filter(this::titleFilterPredicate)
      .toList();
  }

  @Override
  public int getRowCount() {
    // Recomputes the filtered list on each call, so the count always reflects the current filters.
    return getFilteredRows().size();
  }

  @Override
  public int getColumnCount() {
    return DashboardColumn.values().length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    // An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
    return switch (DashboardColumn.values()[columnIndex]) {
      case COLUMN_MODEL_NAME -> langBundle.getString("Name");
      case COLUMN_REPOSITORY_NAME -> langBundle.getString("Repository");
      case COLUMN_MAINTENANCE_FLOW_STATUS -> langBundle.getString("status");
      case COLUMN_CREATED_BY -> langBundle.getString("Created_by");
      case COLUMN_CREATED -> langBundle.getString("Created");
      case COLUMN_MODIFIED -> langBundle.getString("Last_Modified");
    };
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Cells are mixed types: the title column returns a JLabel and the other columns return
    // Strings.
    return Object.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // rowIndex indexes the filtered list, not the backing list.
    ModelReferenceRow modelreferenceRow = getFilteredRows().get(rowIndex);
    return switch (DashboardColumn.values()[columnIndex]) {
      case COLUMN_MODEL_NAME -> getModelTitleCell(modelreferenceRow.getModelReference());
      case COLUMN_REPOSITORY_NAME -> getRepositoryTitle(modelreferenceRow.getModelReference());
      case COLUMN_MAINTENANCE_FLOW_STATUS -> modelreferenceRow.getWorkflowStatus();
      // The three header columns show an empty string until the header has loaded.
      case COLUMN_CREATED_BY -> modelreferenceRow.getMTModelHeader().map(MTDataObject::getOwnerName).orElse("");
      case COLUMN_CREATED -> modelreferenceRow.getMTModelHeader().map(modelHeader -> StringUtil.dateTime(modelHeader.getCreated())).orElse("");
      case COLUMN_MODIFIED -> modelreferenceRow.getMTModelHeader().map(modelHeader -> StringUtil.dateTime(modelHeader.getLastModified())).orElse("");
    };
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Cells are never editable, so the table doesn't call this.
    throw new RuntimeException("Not implemented");
  }

  @Override
  public void addTableModelListener(TableModelListener l) {
    listeners.add(TableModelListener.class, l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l) {
    listeners.remove(TableModelListener.class, l);
  }

  public ModelReference getModelAtRow(int row) {
    // Uses the filtered index, matching the row the table displays.
    return getFilteredRows().get(row).getModelReference();
  }

  public int getSortedColumn() {
    return this.sortedColumn;
  }

  public boolean isSortAscending() {
    return this.sortAscending;
  }

  /**
   * Stores the settings before sorting so later rebuilds reuse them. Ties fall back to the title
   * compare, which the descending flag doesn't negate, so equal keys stay in ascending title
   * order.
   */
  public void sortColumn(int sortColumn, boolean sortAscending) {
    this.sortedColumn = sortColumn;
    this.sortAscending = sortAscending;

    RowComparator rowComparator = new RowComparator(DashboardColumn.values()[sortColumn], sortAscending);
    synchronized (modelReferenceRows) {
      modelReferenceRows.sort(rowComparator.thenComparing(ModelReferenceRow::compareTo));
    }

    fireModelChanged();
  }

  private void fireModelChanged() {
    // TableModelEvent(this) reports that all rows may have changed, so the table re-reads both the
    // count and the values.
    for (TableModelListener listener : listeners.getListeners(TableModelListener.class)) {
      listener.tableChanged(new TableModelEvent(this));
    }
  }

  private JLabel getModelTitleCell(ModelReference modelReference) {
    // Builds a new label on each call, with the title as text and the icon mapped from the
    // workflow state.
    JLabel jLabel = new JLabel();
    jLabel.setText(modelReference.getTitle());
    jLabel.setIcon(workflowStateIcons.get(modelReference.getWorkflowState()));
    return jLabel;
  }

  private String getRepositoryTitle(ModelReference modelReference) {
    // The repository titled "lite" is displayed as "None".
    return "lite".equals(modelReference.getRepositoryTitle()) ? "None" : modelReference.getRepositoryTitle();
  }

  /**
   * Set the column widths for the table
   *
   * @param availableWidth the available width
   * @param showRepoNames wheter repo names should be shown or not
   */
  public void setColumnWidths(int availableWidth, boolean showRepoNames) {
    tableColumnModel.getColumn(DashboardColumn.COLUMN_MODEL_NAME.getColumnIndex()).setMinWidth(225);

    if (showRepoNames) {
      tableColumnModel.getColumn(DashboardColumn.COLUMN_REPOSITORY_NAME.getColumnIndex()).setMinWidth(225);
      tableColumnModel.getColumn(DashboardColumn.COLUMN_REPOSITORY_NAME.getColumnIndex()).setMaxWidth(Integer.MAX_VALUE);
      tableColumnModel.getColumn(DashboardColumn.COLUMN_REPOSITORY_NAME.getColumnIndex()).setPreferredWidth(225);
    } else {
      // A zero minimum and maximum width hides the repository column while it stays in the column
      // model.
      tableColumnModel.getColumn(DashboardColumn.COLUMN_REPOSITORY_NAME.getColumnIndex()).setMinWidth(0);
      tableColumnModel.getColumn(DashboardColumn.COLUMN_REPOSITORY_NAME.getColumnIndex()).setMaxWidth(0);
    }

    // Status, created-by and created columns are fixed at 225 pixels. Modified only gets a
    // minimum, so it can grow.
    tableColumnModel.getColumn(DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS.getColumnIndex()).setMinWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_MAINTENANCE_FLOW_STATUS.getColumnIndex()).setMaxWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_CREATED_BY.getColumnIndex()).setMinWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_CREATED_BY.getColumnIndex()).setMaxWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_CREATED.getColumnIndex()).setMinWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_CREATED.getColumnIndex()).setMaxWidth(225);
    tableColumnModel.getColumn(DashboardColumn.COLUMN_MODIFIED.getColumnIndex()).setMinWidth(225);

    // Sum the widths of all columns besides the model name column
    int colWidthsExcludingModelName = 0;
    // Sums current widths (getWidth, not preferred). Example: repo hidden 0 plus status, created
    // by, created and modified at 225 each gives 900, so with 1200 available the name column's
    // preferred width becomes 300.
    for (int col = 0; col < DashboardColumn.values().length; col++) {
      if (DashboardColumn.values()[col] != DashboardColumn.COLUMN_MODEL_NAME) {
        colWidthsExcludingModelName += tableColumnModel.getColumn(col).getWidth();
      }
    }

    // Set the model name width based on the available width
    tableColumnModel.getColumn(DashboardColumn.COLUMN_MODEL_NAME.getColumnIndex()).setPreferredWidth((availableWidth - colWidthsExcludingModelName));
  }

  /**
   * Load the missing model header asyncronously
   */
  private void loadModelHeaders(List<ModelReferenceRow> modelReferenceRows) {
    // The worker receives a snapshot list. Rows in it may be replaced before the result arrives,
    // so done() looks each header up again by ID in the current rows.
    new SwingWorker<List<MTModelHeader>, Void>() {

      @Override
      protected List<MTModelHeader> doInBackground() throws Exception {
        // Runs off the event thread and requests headers only for rows whose header is still
        // empty.
        return serverModel.getStore().getModelStore().findModelHeaders(modelReferenceRows.stream()
          .filter(modelReferenceRow -> modelReferenceRow.getMTModelHeader().isEmpty())
          .map(ModelReferenceRow::getModelReference)
          .map(ModelReference::getID)
          .collect(Collectors.toList()));
      }

      @Override
      protected void done() {
        try {
          // done() runs on the event thread, so setting headers here doesn't race with listener
          // rebuilds.
          List<MTModelHeader> modelHeaders = get();
          modelHeaders.forEach(modelHeader -> findInRowReference(modelHeader.getID())
            .ifPresent(rowReference -> rowReference.setModelHeader(modelHeader)));

          // Fires a table change only when the current sort column is one of the header-backed
          // columns.
          if (DashboardColumn.values()[sortedColumn].isModelHeaderColumn()) {
            fireModelChanged();
          }
        } catch (InterruptedException | ExecutionException e) {
          // A failed fetch surfaces as a RuntimeException on the event thread, and no headers are
          // set.
          throw new RuntimeException(e);
        }
      }
    }.execute();
  }

  private static class RowComparator implements Comparator<ModelReferenceRow> {

    private final DashboardColumn dashboardColumn;
    private final boolean ascending;

    public RowComparator(DashboardColumn dashboardColumn, boolean ascending) {
      this.dashboardColumn = dashboardColumn;
      this.ascending = ascending;
    }

    @Override
    public int compare(ModelReferenceRow o1, ModelReferenceRow o2) {
      // Computes the ascending comparison for the chosen column; the direction is applied once at
      // the end.
      int result = switch (dashboardColumn) {
        case COLUMN_MODEL_NAME -> o1.compareTo(o2);
        case COLUMN_REPOSITORY_NAME -> o1.getModelReference().getRepositoryTitle().toLowerCase().compareTo(o2.getModelReference().getRepositoryTitle().toLowerCase());
        // Compares localized status labels, so the order follows the translated text.
        case COLUMN_MAINTENANCE_FLOW_STATUS -> o1.getWorkflowStatus().compareTo(o2.getWorkflowStatus());
        // Owner names compare case-insensitively.
        case COLUMN_CREATED_BY -> compareOptionalModelHeaders(o1, o2, Comparator.comparing(o -> o.getOwnerName().toLowerCase()));
        case COLUMN_CREATED -> compareOptionalModelHeaders(o1, o2, (header1, header2) -> compareDates(header1.getCreated(), header2.getCreated()));
        case COLUMN_MODIFIED -> compareOptionalModelHeaders(o1, o2, (header1, header2) -> compareDates(header1.getLastModified(), header2.getLastModified()));
      };

      // Descending order negates the ascending result.
      return ascending ? result : (-1 * result);
    }

    private int compareOptionalModelHeaders(ModelReferenceRow o1, ModelReferenceRow o2, Comparator<MTModelHeader> comparator) {
      // Rows without a header sort before rows with one, and two rows without headers are equal.
      // Example: the header-less row A versus row B with a header returns -1.
      if (o1.getMTModelHeader().isPresent()) {
        MTModelHeader modelHeader1 = o1.getMTModelHeader().get();
        if (o2.getMTModelHeader().isPresent()) {
          MTModelHeader modelHeader2 = o2.getMTModelHeader().get();
          return comparator.compare(modelHeader1, modelHeader2);
        }
        return 1;
      }
      return o2.getMTModelHeader().isPresent() ? -1 : 0;
    }

    private int compareDates(Date date1, Date date2) {
      // Null dates sort before any real date, and two nulls are equal.
      if (date1 == null) {
        return date2 == null ? 0 : -1;
      }

      if (date2 == null) {
        return 1;
      }

      return date1.compareTo(date2);
    }
  }
}
