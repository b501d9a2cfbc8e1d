/*
 * Serves as a drag-and-drop export source for a document tree, turning its selected nodes into
 * extension documents. The selection is captured when the drag starts, but the documents are built
 * only when a drop target asks for the data. For each path, the node is unwrapped from a
 * UILoadingTreeNode if needed and read as a DocumentHierarchy (a branch) or a Document (a leaf).
 * Its icon is encoded as PNG bytes, and the store's current repository creates the record. The
 * records travel together in an ExtensionDocumentList under the one flavor declared here, and
 * imports are always refused.
 */
package galvovan.sidebars.dnd;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.mt.ui.tree.UILoadingTreeNode;

/**
 * Exports the documents selected in a document service tree as a list of
 * extension documents.
 */

public class DocumentExtensionTransferHandler extends TransferHandler {

   /**
    * This must stay declared above EXTENSION_DOCUMENT_FLAVOR, because static fields initialize in
    * order and the flavor's description is read from this bundle.
    */
   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
   private JTree tree;
   private String serviceName;
   private Icon icon;
   /**
    * This is the only flavor offered and accepted. Its representation class is
    * ExtensionDocumentList, the type that getTransferData returns.
    */
   public static final DataFlavor EXTENSION_DOCUMENT_FLAVOR = new DataFlavor(
      ExtensionDocumentList.class,
      langBundle.getString("A_list_of_third_party_documents")
   );

   /**
    * Every Transferable made by this handler shares this list. Flavor checks go through contains,
    * so a requested flavor must equal EXTENSION_DOCUMENT_FLAVOR.
    */
   private static List<DataFlavor> exportingFlavors = Arrays.asList(
      new DataFlavor[]{EXTENSION_DOCUMENT_FLAVOR}
   );

   /**
    *
    * @param docTree The tree whose selection is exported
    * @param serviceName The name of the service
    * @param icon The icon to use as visual representation
    */
   public DocumentExtensionTransferHandler(JTree docTree, String serviceName, final Icon icon) {
      super();
      tree = docTree;
      this.serviceName = serviceName;
      this.icon = icon;

   }

   @Override
   public int getSourceActions(JComponent c) {
      // The drag may copy or move; the drop target picks which one.
      return COPY_OR_MOVE;
   }

   @Override
   public Icon getVisualRepresentation(Transferable t) {
      return icon;
   }

   
    @Override
    protected Transferable createTransferable(final JComponent c) {
       // The selection is captured here, so selection changes after the drag starts do not change
       // what is exported.
       final TreePath[] selected = tree.getSelectionPaths();
       // With nothing selected, the transfer still succeeds and yields an empty list.
       final TreePath[] paths = selected == null ? new TreePath[0] : selected;
       return new Transferable() {
          @Override
          public DataFlavor[] getTransferDataFlavors() {
             // A new array is filled on each call, so callers cannot alter the shared flavor list.
             DataFlavor[] toRet = new DataFlavor[exportingFlavors.size()];
             for (int i = 0; i < exportingFlavors.size(); i++) {
                toRet[i] = exportingFlavors.get(i);
             }
             return toRet;
          }

          @Override
          public boolean isDataFlavorSupported(DataFlavor flavor) {
             if (exportingFlavors.contains(flavor)) {
                return true;
             }
             return false;
          }

          @Override
          public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
             try {
                if (!exportingFlavors.contains(flavor)) {
                   throw new UnsupportedFlavorException(flavor);
                }

                // Each call to getTransferData builds a fresh list and asks the repository for new
                // documents again.
                List<MTExtensionDocument> list = new ArrayList<>();

                for (TreePath path : paths) {

                   // These are the defaults for a node that is neither a hierarchy nor a document.
                   // Such a node is still exported, with only the provider set.
                   Object o = path.getLastPathComponent();
                   Date created = null;
                   String href = null;
                   boolean isLeaf = false;
                   boolean isNew = false;
                   String name = null;
                   String uuid = null;
                   byte[] iconData = null;
                   Icon icon = null;
                   String provider = null;
                   // Lazy-loading nodes wrap the real object, so it is unwrapped here for the type
                   // checks below to see it.
                   if (o instanceof UILoadingTreeNode) {
                      UILoadingTreeNode ltn = (UILoadingTreeNode) o;
                      o = ltn.getUserObject();
                  }
                  // A hierarchy is exported as a non-leaf with no creation date, identified by its
                  // persistable ID.
                  if (o instanceof DocumentHierarchy) {
                      DocumentHierarchy dh = (DocumentHierarchy) o;
                        created = null;
                        href = dh.getLocation().toString();
                        isLeaf = false;
                        isNew = false;
                        name = dh.getName();
                        uuid = dh.getPersistableID().toString();

                        icon = dh.getIcon();
                  } else if (o instanceof Document) {
                     Document d = (Document) o;
                     
                     created = d.getCreated();
                     href = d.getLocation().toString();
                     isLeaf = true;
                     isNew = d.isNew();
                     name = d.getName();
                     uuid = d.getUniqueID().toString();

                     icon = d.getIcon();
                  } else {
                     icon = null;
                  }
                  
                  // Every exported entry names this handler's service as its provider.
                  provider = serviceName;

                  if (icon != null) {
                  try {
                     // The icon is painted at its own size into an ARGB image, so transparency
                     // survives the PNG encoding.
                     BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                     Graphics2D g2d = bi.createGraphics();
                     icon.paintIcon(null, g2d, 0, 0);
                     
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     ImageIO.write(bi, "png", out);
                     byte[] rawData = out.toByteArray();
                     iconData = rawData;
                  } catch (IOException ex) {
                     // If the write fails, the user is told and iconData stays null, so the
                     // document is still created without icon bytes.
                     JOptionPane.showMessageDialog(Application.getMainFrame(),
                              langBundle.getString("Could_not_write_the_icon,_using_default_icon."),
                              langBundle.getString("Icon_error"),
                              JOptionPane.ERROR_MESSAGE);
                     
                  }
               } else {
                  iconData = null;
               }

                  // Documents are created in whichever repository the store reports as current at
                  // the moment the data is requested.
                  MTExtensionDocument ext = ExtensionFramework.getStore().getCurrentRepository().createExtensionDocument(
                           uuid, href, name, provider, created,
                           isLeaf, iconData
                     );
                  list.add(ext);
                }
                return new ExtensionDocumentList(list);

             } catch (DocumentServiceException ex) {
                // A service failure aborts the whole transfer. Wrapping it fits getTransferData's
                // signature, which allows only IOException and UnsupportedFlavorException.
                throw new IOException(ex);
             }
          }

       };
    }

    /**
     * No cleanup follows the export, so the tree and its documents stay as they were whichever
     * action was performed.
     */
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
    }

    /**
     * Returns false, as we do not support any imports
     */
    @Override
    public boolean canImport(TransferSupport supp) {
    	return false;
    }

    /**
     * Returns false, as we do not support any imports
     */
    @Override
    public boolean importData(TransferSupport supp) {
        return false;
    }
}
