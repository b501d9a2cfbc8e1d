package se.pelrabex.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;

/**
 * A stored list of a local repository: an SQL query over the repository's tables, whose parameters are
 * given when it is run, and whose first column is the ID of a model, symbol or document.
 */
final class ListImpl implements MTList {

    private final LocalRepositoryConnection c;
    private final String title;
    private final ResultType resultType;
    private final String query;

    private ListImpl(LocalRepositoryConnection c, Object[] r) {
        this.c = c;
        this.title = (String) r[0];
        this.resultType = ResultType.valueOf((String) r[1]);
        this.query = (String) r[2];
    }

    static List<ListImpl> findFor(LocalRepositoryConnection c, String symbolTypeID) {
        List<ListImpl> list = new ArrayList<>();
        for (Object[] r : c.db().query("SELECT title, result_type, query FROM mt_list WHERE symbol_type_id = ? OR "
                + "symbol_type_id IS NULL ORDER BY title", symbolTypeID)) {
            list.add(new ListImpl(c, r));
        }
        return list;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public <T> MTIterator<T> execute(Class<T> type, String[] parameters) {
        List<T> result = new ArrayList<>();
        for (Long id : c.db().ids(query, (Object[]) parameters)) {
            Object item = switch (resultType) {
                case MODEL -> ModelImpl.find(c, id);
                case SYMBOL -> SymbolImpl.find(c, id);
                case DOCUMENT -> null;
            };
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
        }
        return new ListIterator<>(result);
    }
}
