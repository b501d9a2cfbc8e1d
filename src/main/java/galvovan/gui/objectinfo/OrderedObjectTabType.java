package galvovan.gui.objectinfo;

/**
 * Pairs a tab type with its visibility and its position. All three fields can be changed after
 * construction.
 */
public class OrderedObjectTabType {
    /**
     * Each constant carries the resource bundle key for its tab label.
     */
    public static enum TabType {
        // enum constants + resourcebundle key
        Title("InfoPanel.title"),
        Documents("InfoPanel.documents"),
        Relationships("InfoPanel.relations"),
        Participates("InfoPanel.usedIn"),
        Properties("InfoPanel.properties"),
        Revision("InfoPanel.revision"),
        Descriptions("InfoPanel.descriptions"),
        Lists("InfoPanel.customRelations");

        private String name;

        private TabType(String name) {
            this.name = name;
        }

        /**
         * Returns the key, not the translated text. Callers look it up in a resource bundle
         * themselves.
         */
        public String getResourceBundleKey() {
            return name;
        }
    }

    private boolean visible;
    private int order;
    private TabType type;

    /**
     * @param type
     *            the task of the tab (see {@link TabType} enumeration for
     *            possible types)
     * @param visible
     *            whether the tab is visible in the info panel
     * @param order
     *            a number indicating the index of the tab
     */
    public OrderedObjectTabType(TabType type, boolean visible, int order) {
        super();
        this.visible = visible;
        this.order = order;
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public TabType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setType(TabType type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
