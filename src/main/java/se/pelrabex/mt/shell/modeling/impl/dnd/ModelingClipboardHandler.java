package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;

/**
 * Puts copied symbols and relations on the system clipboard, for pasting inside the program, together
 * with a picture or the titles for other programs, and reads them back for pasting.
 */
public class ModelingClipboardHandler {

    private static final Logger LOG = Logger.getLogger(ModelingClipboardHandler.class.getName());
    /** Space around the copied part in the picture. */
    private static final int MARGIN = 5;

    /** The copied symbols and relations; only readable inside this program. */
    public static final DataFlavor MODELING_FLAVOR = createModelingFlavor();

    private final ImageRendererUtil imageRenderer;

    public ModelingClipboardHandler(ImageRendererUtil imageRenderer) {
        this.imageRenderer = imageRenderer;
    }

    private static DataFlavor createModelingFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + Contents.class.getName(),
                    "Modeling selection", Contents.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Puts the vertices and edges on the clipboard, with a picture or text in the given format.
     *
     * @param scale the scale of the picture (1 is the model's size)
     */
    public void setClipboardContents(int scale, ClipboardImageFormat format, List<MTCompleteVertex> vertices,
            List<MTCompleteEdge> edges) throws ClipboardException {
        Contents contents = new Contents(new ArrayList<>(vertices), new ArrayList<>(edges));
        Object other;
        DataFlavor otherFlavor;
        try {
            if (format == ClipboardImageFormat.TEXT) {
                other = vertices.stream().map(MTCompleteVertex::getTitle).collect(Collectors.joining("\n"));
                otherFlavor = DataFlavor.stringFlavor;
            } else {
                other = createImage(scale, format == ClipboardImageFormat.TRANSPARENT_BITMAP, vertices, edges);
                otherFlavor = other == null ? null : DataFlavor.imageFlavor;
            }
            getClipboard().setContents(new SelectionTransferable(contents, otherFlavor, other), null);
        } catch (RuntimeException ex) {
            throw new ClipboardException("Could not put the selection on the clipboard", ex);
        }
    }

    /**
     * Returns the vertices and edges on the clipboard, or two empty lists when it holds none.
     */
    public Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> getClipboardContents() {
        try {
            Clipboard clipboard = getClipboard();
            if (clipboard.isDataFlavorAvailable(MODELING_FLAVOR)) {
                Contents contents = (Contents) clipboard.getData(MODELING_FLAVOR);
                return new Pair<>(new ArrayList<>(contents.vertices), new ArrayList<>(contents.edges));
            }
        } catch (UnsupportedFlavorException | IOException | RuntimeException ex) {
            LOG.log(Level.FINE, "No modeling selection on the clipboard", ex);
        }
        return new Pair<>(Collections.emptyList(), Collections.emptyList());
    }

    /** Tells whether the clipboard holds symbols or relations to paste. */
    public boolean canPaste() {
        Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> contents = getClipboardContents();
        return !contents.getFirst().isEmpty() || !contents.getSecond().isEmpty();
    }

    private Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Renders the part of the model covered by the vertices and edges, or returns null when there is
     * nothing to render or no renderer.
     */
    private BufferedImage createImage(int scale, boolean transparent, List<MTCompleteVertex> vertices,
            List<MTCompleteEdge> edges) {
        Rectangle area = null;
        MTCompleteModel model = null;
        for (MTCompleteVertex v : vertices) {
            area = union(area, v.getBounds());
            area = union(area, v.getLabelBounds());
            model = v.getModel();
        }
        for (MTCompleteEdge e : edges) {
            area = union(area, e.getPath().getPathBounds());
            area = union(area, e.getLabelBounds());
            model = e.getModel();
        }
        if (area == null || model == null || imageRenderer == null) {
            return null;
        }
        area.grow(MARGIN, MARGIN);
        return imageRenderer.renderToImage(model, area, Math.max(1, scale), transparent);
    }

    private static Rectangle union(Rectangle area, Rectangle r) {
        if (r == null || r.isEmpty()) {
            return area;
        }
        return area == null ? new Rectangle(r) : area.union(r);
    }

    /** The copied vertices and edges, kept as objects of this program. */
    private static final class Contents {
        private final List<MTCompleteVertex> vertices;
        private final List<MTCompleteEdge> edges;

        Contents(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
            this.vertices = vertices;
            this.edges = edges;
        }
    }

    /** Offers the copied objects and, when there is one, a picture or text. */
    private static final class SelectionTransferable implements Transferable {
        private final Contents contents;
        private final DataFlavor otherFlavor;
        private final Object other;

        SelectionTransferable(Contents contents, DataFlavor otherFlavor, Object other) {
            this.contents = contents;
            this.otherFlavor = otherFlavor;
            this.other = other;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return otherFlavor == null ? new DataFlavor[]{MODELING_FLAVOR}
                    : new DataFlavor[]{MODELING_FLAVOR, otherFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return MODELING_FLAVOR.equals(flavor) || (otherFlavor != null && otherFlavor.equals(flavor));
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (MODELING_FLAVOR.equals(flavor)) {
                return contents;
            }
            if (otherFlavor != null && otherFlavor.equals(flavor)) {
                return other;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
