/*
 * Lets the user pick the users of one workflow role in a popup checklist; confirming stores them
 * as the action's members and, if the action ran on a query result, gives them the role on every
 * model in it through the subclass's setRole. The three nested subclasses differ only in the
 * bundle key of the name and the model store setter they call. Users feeds the enabled users of
 * the current repository to the MultiSelector, and UserViewer shows them; both take display text
 * from name. Members persist between runs and preselect the next popup.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Chooses the users of one workflow role (maintainers, reviewers or approvers) among the users of the
 * current repository. The chosen users are kept as the action's members; when the action runs on a query
 * result, they also become the role of each model found.
 */
public abstract class WorkflowRoleAction implements MTQueryActionProvider.QueryAction {

    private static final Logger LOG = Logger.getLogger(WorkflowRoleAction.class.getName());

    protected final MTStore store;
    protected final Shell shell;
    /**
     * Holds the last confirmed choice in the order it was added; getMembers hands out a copy, so
     * callers cannot change it.
     */
    private final Set<MTUserHeader> members = new LinkedHashSet<>();

    protected WorkflowRoleAction(MTStore store, Shell shell) {
        this.store = store;
        this.shell = shell;
    }

    /** The key of the role's name in the language bundle. */
    protected abstract String getNameKey();

    /** Gives the role to the users for the given models. */
    protected abstract void setRole(MTModelStore modelStore, Map<MTModelHeader, Set<? extends MTUserHeader>> role);

    /** Returns the chosen users of the role. */
    public Set<MTUserHeader> getMembers() {
        return new LinkedHashSet<>(members);
    }

    @Override
    public String getName() {
        String name = Babel.getInstance().getLanguageBundle().getString(getNameKey());
        // Example: with three members the name gets " (3)" appended; with none it is shown alone.
        return members.isEmpty() ? name : name + " (" + members.size() + ")";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public boolean isEnabled() {
        // The repository is checked again in performAction, since it can change after the action
        // was enabled.
        return store != null && store.getCurrentRepository() != null;
    }

    @Override
    public void performAction(Component invoker, Point location, MTQueryResult result) {
        MTRepository repository = store.getCurrentRepository();
        if (repository == null) {
            return;
        }
        MultiSelector<String, MTUserHeader> selector = new MultiSelector<>(new Users(repository), new UserViewer(),
                Babel.getInstance().getLanguageBundle().getString(getNameKey()), getIcon());
        // Preselects the previous choice, so reopening the popup edits it rather than starting
        // empty.
        selector.setPreSelected(members);
        selector.setPreferredSize(new Dimension(300, 320));

        UIPopup popup = new UIPopup(SwingUtilities.getWindowAncestor(invoker), true, true) {
            @Override
            protected void onConfirm() {
                // Members change only on confirm; cancel and hide leave them as they were.
                // Clearing first drops users who were deselected.
                members.clear();
                members.addAll(selector.getSelectedContent());
                // Without a query result the choice is only remembered, not applied to any model.
                if (result != null) {
                    applyTo(result);
                }
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        content.add(selector, BorderLayout.CENTER);
        popup.getContentPane().add(content);
        popup.show(invoker, location.x, location.y);
    }

    private void applyTo(MTQueryResult result) {
        Map<MTModelHeader, Set<? extends MTUserHeader>> role = new HashMap<>();
        for (MTModelHeader model : result.getHeaderIterator(MTModelHeader.class)) {
            // Each model gets its own copy, so a later confirm that changes members does not alter
            // a map already passed to setRole.
            role.put(model, new LinkedHashSet<>(members));
        }
        // A failure is logged and shown to the user; the members keep the new choice even though
        // the models did not take it.
        try {
            setRole(store.getModelStore(), role);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not set the workflow role of the models", ex);
            ExceptionHandler.show(ex);
        }
    }

    /** The users of the repository, by user ID. */
    private static final class Users implements UIChecklistDataSource<String, MTUserHeader> {

        private final MTRepository repository;
        /**
         * Filled by loadAllIDs; loadFilteredIDs and loadItemsFromIDs read only this map, so they
         * find nothing before loadAllIDs runs, and an ID missing from it yields a null item.
         */
        private final Map<String, MTUserHeader> byID = new HashMap<>();

        Users(MTRepository repository) {
            this.repository = repository;
        }

        @Override
        public List<String> loadAllIDs() {
            List<String> ids = new ArrayList<>();
            for (MTUserHeader user : repository.findUsers()) {
                // Disabled users are skipped, so they never appear in the checklist.
                if (user.isEnabled()) {
                    byID.put(user.getUserId(), user);
                    ids.add(user.getUserId());
                }
            }
            return ids;
        }

        @Override
        public Set<String> loadSelectedIDs() {
            // Preselection comes from setPreSelected, not from the data source.
            return Set.of();
        }

        @Override
        public Set<String> loadFilteredIDs(String pattern) {
            Set<String> ids = new LinkedHashSet<>();
            for (MTUserHeader user : byID.values()) {
                if (filter(user, pattern)) {
                    ids.add(user.getUserId());
                }
            }
            return ids;
        }

        @Override
        public boolean filter(MTUserHeader item, String pattern) {
            // Case-insensitive substring match on the display name or the user ID; a pattern of
            // "SM" matches a user ID containing "sm".
            String p = pattern.toLowerCase();
            return name(item).toLowerCase().contains(p) || item.getUserId().toLowerCase().contains(p);
        }

        @Override
        public List<MTUserHeader> loadItemsFromIDs(List<String> ids) {
            List<MTUserHeader> items = new ArrayList<>();
            for (String id : ids) {
                items.add(byID.get(id));
            }
            return items;
        }

        @Override
        public String getIDFromItem(MTUserHeader item) {
            return item.getUserId();
        }
    }

    private static String name(MTUserHeader user) {
        // A full MTUser supplies its full name; otherwise first and last names are joined and
        // trimmed, so a missing part leaves no stray space, and the user ID is used when both are
        // missing.
        if (user instanceof MTUser full) {
            return full.getFullName();
        }
        String name = ((user.getFirstName() == null ? "" : user.getFirstName()) + " "
                + (user.getLastName() == null ? "" : user.getLastName())).trim();
        return name.isEmpty() ? user.getUserId() : name;
    }

    /** Shows a user with its name and user ID. */
    private static final class UserViewer implements UIChecklistItemViewer<MTUserHeader> {

        @Override
        public Icon getIcon(MTUserHeader item) {
            // Only a full MTUser has an avatar; a plain header is shown without an icon.
            return item instanceof MTUser full ? full.getAvatar24() : null;
        }

        @Override
        public String getTitle(MTUserHeader item) {
            return name(item);
        }

        @Override
        public String getTooltip(MTUserHeader item) {
            return item.getUserId();
        }

        @Override
        public String getDescription(MTUserHeader item) {
            return item.getUserId();
        }

        @Override
        public boolean isEditable(MTUserHeader item) {
            // Entries can be neither edited nor removed in the checklist, only checked or
            // unchecked.
            return false;
        }

        @Override
        public boolean isRemovable(MTUserHeader item) {
            return false;
        }
    }

    /** The maintainers of models. */
    public static class Maintainers extends WorkflowRoleAction {

        public Maintainers(MTStore store, Shell shell) {
            super(store, shell);
        }

        @Override
        protected String getNameKey() {
            return "WorkflowRoleAction.maintainers";
        }

        @Override
        protected void setRole(MTModelStore modelStore, Map<MTModelHeader, Set<? extends MTUserHeader>> role) {
            modelStore.setMaintainers(role);
        }
    }

    /** The reviewers of models. */
    public static class Reviewers extends WorkflowRoleAction {

        public Reviewers(MTStore store, Shell shell) {
            super(store, shell);
        }

        @Override
        protected String getNameKey() {
            return "WorkflowRoleAction.reviewers";
        }

        @Override
        protected void setRole(MTModelStore modelStore, Map<MTModelHeader, Set<? extends MTUserHeader>> role) {
            modelStore.setReviewers(role);
        }
    }

    /** The approvers of models. */
    public static class Approvers extends WorkflowRoleAction {

        public Approvers(MTStore store, Shell shell) {
            super(store, shell);
        }

        @Override
        protected String getNameKey() {
            return "WorkflowRoleAction.approvers";
        }

        @Override
        protected void setRole(MTModelStore modelStore, Map<MTModelHeader, Set<? extends MTUserHeader>> role) {
            modelStore.setApprovers(role);
        }
    }
}
