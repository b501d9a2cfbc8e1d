package galvovan.sidebars.dnd;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTExtensionDocument;

/**
 * The extension documents dragged out of a document service tree, as
 * transferred under {@link DocumentExtensionTransferHandler#EXTENSION_DOCUMENT_FLAVOR}.
 */
public class ExtensionDocumentList {

    private final List<MTExtensionDocument> documents;

    public ExtensionDocumentList(List<MTExtensionDocument> documents) {
        this.documents = new ArrayList<>(documents);
    }

    public List<MTExtensionDocument> getDocuments() {
        return documents;
    }
}
