/*
 * Carries what the ObjectInfoModel tells its listeners: the object concerned and, when one tab's
 * information has arrived, which tab it was, the loaded data and how many results were found. The
 * short constructor leaves the tab and data null and the size 0.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;

import java.util.EventObject;

import se.pelrabex.extensions.store.MTDataObject;

/**
 * An event of the {@link ObjectInfoModel}: the current object changed, or
 * the information of one tab was loaded for it.
 */
public class ObjectInfoEvent extends EventObject {

    private final MTDataObject object;
    private final TabType tabType;
    /**
     * Marked transient because EventObject is serializable and the tab data need not be, so after
     * deserialization it reads as null.
     */
    private final transient Object data;
    /**
     * Number of results found, which can exceed the entries in data when the loader cut the list
     * short.
     */
    private final int resultSize;

    public ObjectInfoEvent(Object source, int id, MTDataObject object, ObjectInfoModel.State state) {
        this(source, id, object, state, null, null, 0);
    }

    public ObjectInfoEvent(Object source, int id, MTDataObject object, ObjectInfoModel.State state,
            TabType tabType, Object data, int resultSize) {
        super(source);
        this.object = object;
        this.tabType = tabType;
        this.data = data;
        this.resultSize = resultSize;
    }

    public MTDataObject getObject() {
        return object;
    }

    public TabType getTabType() {
        return tabType;
    }

    public Object getData() {
        return data;
    }

    public int getResultSize() {
        return resultSize;
    }
}
