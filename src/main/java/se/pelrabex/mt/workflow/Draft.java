package se.pelrabex.mt.workflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;

/**
 * Snapshot of a model taken at construction: metadata, newest revision log entry, an image and
 * thumbnail scaled for the display, and the model's export bytes.
 */
public class Draft {

    private final long id;
    private final String uuid;
    private final String title;

    private final MTUserHeader user;
    private final Date created;

    private final Optional<MTRevisionLogEntry> logEntry;

    private final BufferedImage thumbnail;
    private final BufferedImage image;

    private final int imageLogicalWidth;
    private final int imageLogicalHeight;

    private final byte[] exportData;

    private final ModelType modelType;

    /**
     * Creates a new instance of the {@code Draft} class based on the provided
     * MTCompleteModel and MTLanguage.
     *
     * This constructor initializes the instance variables with values extracted
     * from the given model and language. It also stores an image of the model
     * along with a scaled thumbnail for easy visualization. The instance of the
     * GraphicsConfiguration class is used to create and scale the image based
     * on the DPI (dots per inch) setting of the graphics device.
     *
     * The DPI of the graphics configuration is queried to determine the scaling
     * factor for hi-DPI screens (e.g. retina). It ensures that the image
     * representation of the model is accurate and consistent with the scaling
     * settings of the display.
     *
     * @param model the MTCompleteModel that contains the data for the instance
     * @param language the MTLanguage that will be associated with the instance
     * @param gc the GraphicsConfiguration instance used to create the image of
     * the model
     */
    public Draft(MTCompleteModel model, MTLanguage language, GraphicsConfiguration gc) {
        this.id = model.getID();
        this.uuid = model.getUUID();
        this.title = model.getTitle(language);

        this.user = model.getCreatedBy();
        this.created = model.getCreated();

        this.modelType = model.getType();

        // Negating the comparison sorts newest first. Only the newest entry is kept, and the
        // result is empty when the log is empty or that entry has no message; an older entry with
        // a message is not used.
        this.logEntry = model.getRevisionLog().stream()
                .sorted((a, b) -> -a.getTimestamp().compareTo(b.getTimestamp()))
                .findFirst()
                .filter(e -> e.getMessage() != null);

        // A null gc falls back to the default screen device, so scaling then follows the primary
        // screen.
        GraphicsConfiguration effectiveGc = gc != null ? gc : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        AffineTransform tx = effectiveGc.getDefaultTransform();

        // The default transform scale is device pixels per logical pixel, e.g. 2.0 on a 2x screen
        // and 1.0 on a standard one.
        double scaleX = tx.getScaleX();
        double scaleY = tx.getScaleY();

        this.image = createImage(model, language, scaleX, scaleY);

        // Logical size is the physical size divided by the scale, rounded down: 301 pixels at
        // scale 2.0 gives 150.
        this.imageLogicalWidth = (int) Math.floor(image.getWidth() / scaleX);
        this.imageLogicalHeight = (int) Math.floor(image.getHeight() / scaleY);

        // The thumbnail box is 128 logical pixels, so 256 by 256 physical pixels at scale 2.0.
        this.thumbnail = createThumbnail(128, image, scaleX, scaleY);

        // The export runs during construction; if it fails, the RuntimeException escapes and no
        // Draft is created.
        this.exportData = createExportData(model);
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public MTUserHeader getUser() {
        return user;
    }

    public Date getCreated() {
        return created;
    }

    public Optional<MTRevisionLogEntry> getLogEntry() {
        return logEntry;
    }

    public BufferedImage getThumbnail() {
        return thumbnail;
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getImageLogicalWidth() {
        return imageLogicalWidth;
    }

    public int getImageLogicalHeight() {
        return imageLogicalHeight;
    }

    public byte[] getExportData() {
        return exportData;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Uses the first registered exporter whose MIME type is PNG, passes it the scale, and decodes
     * its output. A transparent placeholder is returned when no PNG exporter exists, the export
     * throws, or the bytes cannot be decoded.
     */
    private BufferedImage createImage(MTCompleteModel model, MTLanguage language, double scaleX, double scaleY) {
        return ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(exp -> exp.getMimeType().equals("image/png"))
                .findFirst()
                .map(pngExp -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        Map<String, Object> props = new HashMap<>();
                        props.put("hidpi.scale.x", scaleX);
                        props.put("hidpi.scale.y", scaleY);
                        pngExp.write(model, language, out, props);
                        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
                        // ImageIO.read returns null when no reader recognises the bytes.
                        return decoded != null ? decoded : createEmptyImage(123, scaleX, scaleY);
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                    return createEmptyImage(128, scaleX, scaleY);
                }).orElse(createEmptyImage(128, scaleX, scaleY));
    }

    /**
     * The physical size is rounded up: 10 logical pixels at scale 1.25 gives 13.
     */
    private static BufferedImage createEmptyImage(int logicalSize, double scaleX, double scaleY) {
        int physicalWidth = (int) Math.ceil(logicalSize * scaleX);
        int physicalHeight = (int) Math.ceil(logicalSize * scaleY);

        BufferedImage img = new BufferedImage(physicalWidth, physicalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Fills with zero alpha, which TYPE_INT_ARGB keeps, so the image starts fully transparent.
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, physicalWidth, physicalHeight);
        g.dispose();
        return img;
    }

    private static BufferedImage createThumbnail(int logicalSize, BufferedImage image, double scaleX, double scaleY) {
        BufferedImage result = createEmptyImage(logicalSize, scaleX, scaleY);
        int physicalWidth = result.getWidth();
        int physicalHeight = result.getHeight();
        // Only larger images are shrunk to fit. Smaller ones are drawn at their own size in the
        // top-left corner, and the rest stays transparent.
        if (image.getWidth() > physicalWidth || image.getHeight() > physicalHeight) {
            image = GraphicsUtil.fit(image, physicalWidth, physicalHeight);
        }
        Graphics2D g = result.createGraphics();
        // This colour applies only to the border, since drawImage does not use it.
        g.setColor(new Color(230, 230, 230));
        g.drawImage(image, 0, 0, null);
        // drawRect covers width plus one pixels, so subtracting one keeps the border inside the
        // image.
        g.drawRect(0, 0, physicalWidth - 1, physicalHeight - 1);
        g.dispose();
        return result;
    }

    /**
     * Exports only this model, in the current store language and without removal history, to a
     * temporary .bmt file and returns its bytes. The model is selected by ID from the current
     * workspace.
     */
    private byte[] createExportData(MTCompleteModel model) {
        MTStore store = ExtensionFramework.getStore();
        MTExportService exportService = ExtensionFramework.getService(MTExportService.class);
        MTExportConfig config = exportService.createConfig();
        config.addContent(MTCompleteModel.class, store.getCurrentWorkspace().createQuery().models().select(Arrays.asList(model.getID())));
        try {
            Path tmpFile = Files.createTempFile("draft-export", ".bmt");
            config.setExportFile(tmpFile.toFile());
            config.setExportRemovalHistory(false);
            config.setLanguages(Arrays.asList(store.getCurrentLanguage()));
            exportService.runExport(config);
            return Files.readAllBytes(tmpFile);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
