/*
 * Shows relation lists as a drill-down list, with a title label in topPanel above a UITreeList in
 * mainPanel. updateModel wraps the given lists in an MTListTreeModel and installs it on the list.
 * Clicking a child opens a symbol header in the Shell editor or a model header through
 * Application.open. When the viewing node becomes an MTList, the title shows its name with a back
 * arrow, and clicking the title returns to the root value. A private renderer draws each node type
 * with its own icon and runs a loading animation for each list.
 */
package galvovan.gui.objectinfo.listtab;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIViewingNodeChangedListener;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tree.UITreeList;

public class ListTabView extends JPanel {
    
    //view
    private JLabel titleLabel;
    private UITreeList ilist;

    //model
    private List<MTList> model;
    
    //other
    private HiDpiIcon arrow;
    private HiDpiIcon hoverArrow;
    private Icon reverseArrow;
    
    /**
     * Static, so it is read from the Babel singleton once, when this class loads; a later
     * Babel.refresh does not change the bundle used here.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * Builds the view; the content is set later through updateModel.
     */
    public ListTabView(List<MTList> model) {
        
        // Must run first: it creates topPanel and mainPanel, which the next lines use.
        initComponents();
        setOpaque(false);
        topPanel.setOpaque(false);
        mainPanel.setOpaque(false);
        
        //init titlelabel
        titleLabel = new JLabel(langBundle.getString("Relations"));
        titleLabel.addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent e) {
                // Releasing the mouse on the title goes back to the top level, whatever depth is
                // being viewed.
                ilist.setViewingNode(MTListTreeModel.getRootValue());
            }
            
        });
        
        ilist = new UITreeList(); //The main component
             
        //init arrows
        arrow = new HiDpiIcon(URLS.createURL("icon:t16/navigate_right.png"));
        hoverArrow = new HiDpiIcon(URLS.createURL("icon:t16/color1=888888/navigate_right.png"));
        reverseArrow = new HiDpiIcon(URLS.createURL("icon:t16/navigate_left.png"));
        
        // Replaces the GroupLayout set in initComponents, so the title label fills the top panel.
        topPanel.setLayout(new BorderLayout());
        topPanel.add(titleLabel, BorderLayout.CENTER);

        ilist.setArrow(arrow.getImage());
        ilist.setHoverArrow(hoverArrow.getImage());
        ilist.setOpaque(false);
        ilist.setExpandOnCellBounds(true);
        ilist.setClickAction(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // The action command carries the clicked child's index within the current viewing
                // node as a decimal string; a non-numeric command throws NumberFormatException.
                int index = Integer.parseInt(e.getActionCommand());
                Object o = ilist.getModel().getChild(ilist.getViewingNodePath().getLastPathComponent(), index);
                // Only symbol headers and model headers react here; any other child type is
                // ignored by this action.
                if(o instanceof MTSymbolHeader){
                    Shell shell = ExtensionFramework.getService(Shell.class);
                    shell.edit(o, 0, 0, "");
                }else if(o instanceof MTModelHeader){
                    Application.open((MTModelHeader)o);
                }
            }

        });
        mainPanel.add(ilist, BorderLayout.CENTER);
        ilist.setCellRenderer(new CellRenderer());
        ilist.addViewingNodeChangedListener(new UIViewingNodeChangedListener() {

            public void viewingNodeChanged(Object newViewingNode, TreePath pathToViewingNode) {

                // With no current repository open, the title is left as it is.
                if (ExtensionFramework.getStore().getCurrentRepository() == null){
                    return;
                }
                
                if (newViewingNode instanceof MTList) {
                    titleLabel.setText(((MTList) newViewingNode).getTitle());
                    titleLabel.setIcon(reverseArrow);
                    titleLabel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (newViewingNode instanceof String) {
                    titleLabel.setText("");
                    titleLabel.setIcon(null);
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

        });
    }
    
    /**
     * Sets a new model (List of MTLists)
     * @param model the lists shown as top-level elements
     */
    public void updateModel(List<MTList> model, Long actionID){
        this.model = model;
        // A new tree model is built on each call, with actionID passed through to it.
        ilist.setModel(new MTListTreeModel(model, actionID));
    }
    
    /**
     * One JLabel is reused for every cell, so each branch sets both text and icon. A value of an
     * unlisted type gets whatever the previous cell left on the label.
     */
    private class CellRenderer implements ListCellRenderer {

        /**
         * Holds one animation ticker per list. It is started when that list's LoadNode is drawn
         * and stopped once the list itself is drawn.
         */
        private Map<MTList, UIBarsLoadIcon> loadingMap = new HashMap<MTList, UIBarsLoadIcon>();
        
        private JLabel rend;
        
        public CellRenderer(){            
            rend = new JLabel();            
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                
            // The right padding equals the arrow image width, so text does not run under the
            // arrow.
            rend.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, ilist.getArrow().getWidth(null)));
            
            if(value instanceof MTList){
                //stop the list icon
                if(loadingMap.get((MTList)value) != null){
                    loadingMap.get((MTList)value).stop();
                }
                
                rend.setText(((MTList) value).getTitle());
                rend.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png")));
            } else if(value instanceof MTSymbol) {
                MTSymbol symbol = (MTSymbol)value;
                rend.setText(symbol.getTitle());
                rend.setIcon(new _DrawableIcon(symbol.getVariant(), 16));
            } else if(value instanceof MTListTreeModel.LoadNode) {
                MTList loadingList = ((MTListTreeModel.LoadNode)value).getToLoad();
                UIBarsLoadIcon ticker;
                // Reusing the stored ticker keeps repaints from creating a new animation for the
                // same list; it is started only if it is not already running.
                if(loadingMap.get(loadingList) != null){
                    ticker = loadingMap.get(loadingList);
                }else{
                    ticker = new UIBarsLoadIcon(new Dimension(16,16), 3);
                    loadingMap.put(loadingList, ticker);
                }
                
                if(!ticker.isRunning()){
                    ticker.start();
                }
                
                UIAnimatedIcon loadIcon = new UIAnimatedIcon(ticker);
                rend.setText(langBundle.getString("Loading..."));
                rend.setIcon(loadIcon);
            } else if(value instanceof String) {
                rend.setText(value.toString());
                rend.setIcon(null);
            } else if(value instanceof MTListTreeModel.EmptyNode){
                rend.setText(langBundle.getString("Empty"));
                rend.setIcon(null);
            } else if(value instanceof MTModelHeader) {
                MTModelHeader head = (MTModelHeader)value;
                rend.setText(head.getTitle());
                rend.setIcon(new _DrawableIcon(head.getType(), 16));
            }
            
            // The label's size comes from its last layout. Example: with a list 300 wide and an
            // arrow 16 wide, a label 284 or wider is capped to 284 at its current height; a
            // narrower label gets an unlimited maximum.
            if(rend.getSize().width >= ilist.getSize().width - ilist.getArrow().getWidth(null)){
                rend.setMaximumSize(new Dimension(ilist.getSize().width - ilist.getArrow().getWidth(null),rend.getSize().height));                
            }else{
                rend.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            }
            
            return rend;
            
        }
        
    }
    
    
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel topPanel;


    /**
     * Creates both panels, sets a 2,2,2,20 empty border, puts mainPanel in the centre and topPanel
     * at the top. The 336 by 100 GroupLayout given to topPanel is replaced in the constructor.
     */
    private void initComponents() {
                                                
        mainPanel = new javax.swing.JPanel();
        topPanel = new javax.swing.JPanel();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 20));
        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.BorderLayout());
        add(mainPanel, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 336, Short.MAX_VALUE)
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        add(topPanel, java.awt.BorderLayout.NORTH);
    }


}
