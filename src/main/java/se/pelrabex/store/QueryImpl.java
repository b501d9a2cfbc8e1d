/*
 * Builds model and symbol queries over one workspace on a given local connection. Each builder
 * records its filters in fields and returns itself, so a later call overwrites an earlier one of
 * the same kind. execute loads every model or symbol of the workspace and filters in memory; a
 * null filter means no restriction. Matches are wrapped in a Result, which hands them out as IDs,
 * as the same objects, or as loaded and expanded objects, keeping only those of the requested
 * class.
 */
package se.pelrabex.store;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query over the models or symbols of one workspace of a local repository.
 */
final class QueryImpl implements MTQuery {

    private final LocalRepositoryConnection c;
    private final long workspaceId;

    QueryImpl(LocalRepositoryConnection c, long workspaceId) {
        this.c = c;
        this.workspaceId = workspaceId;
    }

    @Override
    public MTModelQuery models() {
        return new ModelQuery();
    }

    @Override
    public MTSymbolQuery symbols() {
        return new SymbolQuery();
    }

    private final class ModelQuery implements MTModelQuery {

        /**
         * null means all models. select replaces rather than extends an earlier selection, and an
         * empty collection selects nothing.
         */
        private Set<Long> ids;
        private Set<String> states;
        private Set<String> types;

        @Override
        public MTModelQuery select(Collection<Long> selected) {
            ids = new LinkedHashSet<>(selected);
            return this;
        }

        @Override
        public MTModelQuery selectAll() {
            ids = null;
            return this;
        }

        @Override
        public MTModelQuery withWorkflowStates(WorkflowState... workflowStates) {
            // States are compared by enum name. Calling with no arguments gives an empty set that
            // matches nothing, unlike the null left by never calling this.
            states = Arrays.stream(workflowStates).map(Enum::name).collect(Collectors.toSet());
            return this;
        }

        @Override
        public MTModelQuery withTypes(ModelType... modelTypes) {
            types = Arrays.stream(modelTypes).map(ModelType::getID).collect(Collectors.toSet());
            return this;
        }

        @Override
        public MTQueryResult execute() {
            List<ModelImpl> result = new ArrayList<>();
            for (ModelImpl m : ModelImpl.find(c, "fk_workspace = ?", workspaceId)) {
                // All four tests must pass. canUserRead is evaluated last, only for models that
                // passed the rest. The result keeps the order of ModelImpl.find.
                if ((ids == null || ids.contains(m.getID())) && (states == null || states.contains(m.getWorkflowState().name()))
                        && (types == null || types.contains(m.getTypeID())) && m.canUserRead()) {
                    result.add(m);
                }
            }
            return new Result(result);
        }
    }

    private final class SymbolQuery implements MTSymbolQuery {

        private Set<Long> ids;
        private Set<String> types;
        private String pattern;
        private MTLanguage patternLanguage;
        private boolean exact;
        private boolean ignoreCase;
        private Comparator<SymbolImpl> order;

        @Override
        public MTSymbolQuery select(Collection<Long> selected) {
            ids = new LinkedHashSet<>(selected);
            return this;
        }

        @Override
        public MTSymbolQuery selectAll() {
            ids = null;
            return this;
        }

        @Override
        public MTSymbolQuery withTypes(SymbolType... symbolTypes) {
            types = Arrays.stream(symbolTypes).map(SymbolType::getID).collect(Collectors.toSet());
            return this;
        }

        @Override
        public MTSymbolQuery withPattern(String text, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
            // The pattern is lowercased once here with Locale.ROOT and each title the same way in
            // matches. So "Order" with ignoreCase, not exact, matches the title "Sales ORDER".
            this.pattern = ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
            this.patternLanguage = language;
            this.exact = exactMatch;
            this.ignoreCase = ignoreCase;
            return this;
        }

        @Override
        public MTSymbolQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
            // Orders by title in the given language with a Collator for locale, falling back to
            // the JVM default locale when locale is null; descending just reverses the comparator.
            Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
            Comparator<SymbolImpl> byTitle = Comparator.comparing(s -> s.getTitle(language), collator);
            order = ascending ? byTitle : byTitle.reversed();
            return this;
        }

        private boolean matches(SymbolImpl s) {
            if (pattern == null) {
                return true;
            }
            String title = s.getTitle(patternLanguage);
            // A missing title counts as the empty string, so it passes an empty pattern both
            // exactly and by contains, and fails any other pattern.
            title = title == null ? "" : ignoreCase ? title.toLowerCase(Locale.ROOT) : title;
            return exact ? title.equals(pattern) : title.contains(pattern);
        }

        @Override
        public MTQueryResult execute() {
            List<SymbolImpl> result = new ArrayList<>();
            for (SymbolImpl s : SymbolImpl.find(c, "fk_workspace = ?", workspaceId)) {
                // Filtering happens before sorting. Without a sort, the order is that of
                // SymbolImpl.find.
                if ((ids == null || ids.contains(s.getID())) && (types == null || types.contains(s.getTypeID())) && matches(s)) {
                    result.add(s);
                }
            }
            if (order != null) {
                result.sort(order);
            }
            return new Result(result);
        }
    }

    /** The objects a query found; asked for as IDs, headers or complete objects of the classes they implement. */
    private static final class Result implements MTQueryResult {

        private final List<? extends ContentImpl> items;

        Result(List<? extends ContentImpl> items) {
            this.items = items;
        }

        @Override
        public <T> List<Long> getIDs(Class<T> type) {
            List<Long> ids = new ArrayList<>();
            for (ContentImpl item : items) {
                // Items that are not instances of type are dropped, so a class that no item
                // implements gives an empty list.
                if (type.isInstance(item)) {
                    ids.add(item.id);
                }
            }
            return ids;
        }

        @Override
        public <T> MTIterator<T> getIterator(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (ContentImpl item : items) {
                if (type.isInstance(item)) {
                    list.add(type.cast(item));
                }
            }
            return new ListIterator<>(list);
        }

        @Override
        public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
            // Headers are the very objects getIterator returns; no lighter copy is made.
            return getIterator(type);
        }

        @Override
        public <T> MTIterator<T> getCompleteIterator(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (ContentImpl item : items) {
                // Models are replaced by load() and symbols by expand() before the type test, so
                // type is checked against the complete object; other items pass unchanged. Every
                // item is loaded or expanded, even one the test then drops.
                Object complete = item instanceof MTModelHeader m ? m.load() : item instanceof MTSymbolHeader s ? s.expand() : item;
                if (type.isInstance(complete)) {
                    list.add(type.cast(complete));
                }
            }
            return new ListIterator<>(list);
        }
    }
}
