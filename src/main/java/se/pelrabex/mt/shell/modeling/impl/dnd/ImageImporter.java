package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Imports an image file dropped onto a vertex: the vertex shows that image. Images are taken only
 * onto vertices, not onto the empty canvas nor onto a symbol as such.
 */
public class ImageImporter implements DropImport {

    /** The property (provider, key) holding the URL of a vertex's image. */
    static final String IMAGE_PROVIDER = "se.pelrabex.drawables";
    static final String IMAGE_KEY = "image";

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteModel model, Point location) {
        return false;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteVertex vertex, Point location) {
        return DataFlavor.javaFileListFlavor.equals(flavor) && vertex != null && !vertex.isHolder();
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteSymbol symbol, Point location) {
        return false;
    }

    @Override
    public void importData(Object data, DataFlavor flavor, MTCompleteModel model, Point location,
            MTRemoteChangeHandler handler) throws IOException {
        throw new IOException("Images cannot be dropped onto the model itself");
    }

    /** Sets the first image file among the dropped files as the vertex's image and saves the vertex. */
    @Override
    public void importData(Object data, DataFlavor flavor, MTCompleteVertex vertex, Point location,
            MTRemoteChangeHandler handler) throws IOException {
        if (!canImport(flavor, vertex, location) || !(data instanceof List<?> files)) {
            return;
        }
        Optional<File> image = files.stream()
                .filter(File.class::isInstance).map(File.class::cast)
                .filter(ImageImporter::isImage)
                .findFirst();
        if (image.isEmpty()) {
            return;
        }
        vertex.setProperty(IMAGE_PROVIDER, IMAGE_KEY, image.get().toURI().toURL().toExternalForm());
        try {
            vertex.save();
        } catch (MTRemoteChangeException ex) {
            handler.remoteChangeException(ex);
        } catch (RuntimeException ex) {
            handler.unknownError(ex);
        }
    }

    @Override
    public void importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point location,
            MTRemoteChangeHandler handler) throws IOException {
        throw new IOException("Images cannot be dropped onto a symbol as such");
    }

    /** Tells whether the file is one that Java can read as an image, judged by its suffix. */
    static boolean isImage(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (!file.isFile() || dot < 0) {
            return false;
        }
        String suffix = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ImageIO.getImageReadersBySuffix(suffix).hasNext();
    }
}
