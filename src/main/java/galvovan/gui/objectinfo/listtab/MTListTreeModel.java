package galvovan.gui.objectinfo.listtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * The tree behind the Lists tab: the root holds the lists that apply to a
 * symbol, and each list holds the results of running it for that symbol. A
 * list is run the first time its children are asked for; until then it
 * holds a {@link LoadNode}, and an {@link EmptyNode} when it found nothing.
 */
public class MTListTreeModel implements TreeModel {

    private static final Logger LOG = Logger.getLogger(MTListTreeModel.class.getName());
    private static final String ROOT = "root";

    /** Stands for a list whose results are being loaded. */
    public static class LoadNode {

        private final MTList toLoad;

        LoadNode(MTList toLoad) {
            this.toLoad = toLoad;
        }

        public MTList getToLoad() {
            return toLoad;
        }
    }

    /** Stands for a list that gave no results. */
    public static class EmptyNode {
    }

    private final List<MTList> lists;
    private final Long actionID;
    private final Map<MTList, List<Object>> results = new HashMap<>();
    private final Map<MTList, LoadNode> loading = new HashMap<>();
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param lists the lists shown at the top level
     * @param actionID the ID of the symbol the lists are run for
     */
    public MTListTreeModel(List<MTList> lists, Long actionID) {
        this.lists = lists == null ? new ArrayList<>() : new ArrayList<>(lists);
        this.actionID = actionID;
    }

    /**
     * @return the value of the root node
     */
    public static Object getRootValue() {
        return ROOT;
    }

    @Override
    public Object getRoot() {
        return ROOT;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return !(ROOT.equals(node) || node instanceof MTList);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return parent == null || child == null ? -1 : children(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private List<?> children(Object parent) {
        if (ROOT.equals(parent)) {
            return lists;
        }
        if (parent instanceof MTList list) {
            List<Object> loaded = results.get(list);
            if (loaded != null) {
                return loaded;
            }
            return List.of(loading.computeIfAbsent(list, this::startLoading));
        }
        return List.of();
    }

    private LoadNode startLoading(MTList list) {
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                Class<?> type = list.getResultType() == MTListHeader.ResultType.MODEL
                        ? MTModelHeader.class : MTSymbol.class;
                String[] parameters = {actionID == null ? "" : String.valueOf(actionID)};
                List<Object> found = new ArrayList<>();
                for (Object o : list.execute(type, parameters)) {
                    found.add(o);
                }
                return found;
            }

            @Override
            protected void done() {
                List<Object> found;
                try {
                    found = get();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Could not run the list " + list.getTitle(), ex);
                    found = new ArrayList<>();
                }
                if (found.isEmpty()) {
                    found.add(new EmptyNode());
                }
                results.put(list, found);
                loading.remove(list);
                TreeModelEvent evt = new TreeModelEvent(MTListTreeModel.this, new Object[] {ROOT, list});
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeStructureChanged(evt);
                }
            }
        }.execute();
        return new LoadNode(list);
    }
}
