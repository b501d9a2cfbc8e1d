/*
 * Exports a chosen set of models to one Excel workbook in the binary format of Apache POI HSSF,
 * while a progress dialog shows how far it has got and lets the user cancel. publish() opens the
 * dialog and calls runPublish(). runPublish() builds a summary sheet, then loads each selected
 * model, optionally adds a sheet with the rendered diagram and a RACI matrix, and appends the
 * model's vertex symbols to the summary. The workbook is written to the target path only if that
 * loop finishes. The workbook, the summary fields and the sheet-name registry are instance state
 * that fills up across calls, so one instance serves one run.
 */
package galvovan.publish.excel;

import galvovan.language.Babel;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.ArrayUtil;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Serves as the mediator the progress dialog calls back. publish() relies on
 * ProgressBarDialog.createDialog(this) to hand in the dialog through setProgressBarDialog before
 * it calls showDialog.
 */
public class PublishExcel implements IProgressBarMediator {

    /**
     * Used as the full file path that the workbook is written to, not as a directory.
     */
    private String pathToDirectory;
    private IProgressBarDialog progressBarDialog;
    private boolean includeModels;
    /**
     * When true, the summary gets a model-title column in column 0, and a symbol is listed once
     * per model rather than once overall.
     */
    private boolean extendedSummary = true;
    private Set<Long> selectedModels;
    /**
     * Attribute type UUIDs left out of the summary sheet; the RACI sheets do not consult this set.
     */
    private Set<String> excludedDescriptionTypes;
    /**
     * Progress share of one model: 100 divided by the number of selected models, e.g. 4 models
     * give 25 each.
     */
    private float mPercentPerModel;
    private HSSFWorkbook mWorkbook = new HSSFWorkbook();
    /**
     * Set by doCancel and polled by runPublish between steps, so a model that is already being
     * written still completes.
     */
    private boolean mInterrupted;
    /**
     * Maps a lower-cased sheet name to the next suffix number to try. Lower-casing makes names
     * that differ only in case count as the same.
     */
    private Map<String, Integer> mUniqueNames = new HashMap<String, Integer>();
    /**
     * Looks up the registered AttributeDataType and AttributePresenter services.
     */
    private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    private final short COL_TITLE = 1;
    private final short COL_TYPE = 2;
    /**
     * Filled only in extended mode; in the plain summary column 0 stays empty and titles start in
     * column 1.
     */
    private final short COL_MODEL_TITLE = 0;
    /**
     * Description columns start here and grow to the right as new attribute types are met.
     */
    private final short COL_FIRST_DESCRIPTION = 3;
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public PublishExcel(String aPathToDirectory, Set<Long> selectedModels, boolean aIncludeModels, boolean useExtendedSummary, Set<String> excludedDescriptionTypes) {
        this.includeModels = aIncludeModels;
        this.pathToDirectory = aPathToDirectory;
        this.selectedModels = selectedModels;
        this.excludedDescriptionTypes = excludedDescriptionTypes;
        this.extendedSummary = useExtendedSummary;
    }

    /**
     * publish() calls this in its finally block. After that selectedModels is null, so publish()
     * cannot run a second time on the same instance.
     */
    public void dispose() {
        if (progressBarDialog != null) {
            progressBarDialog.hideDialog(true);
        }
        pathToDirectory = null;
        progressBarDialog = null;
        selectedModels = null;
    }

    /**
     * Only updates the dialog and sets the flag; the run stops the next time runPublish checks it,
     * and publish then returns false without writing the file.
     */
    public void doCancel() {
        progressBarDialog.setProgressText(langBundle.getString("Canceling..."));
        progressBarDialog.setDialogTitle(langBundle.getString("Operation_canceled"));
        mInterrupted = true;
    }

    /**
     * Left empty because setProgressBarDialog hides the OK button.
     */
    public void doOk() {
    }

    /**
     * Sets the dialog's starting state: cancel button visible, OK hidden, progress at 0.
     */
    public void setProgressBarDialog(IProgressBarDialog aDialog) {
        this.progressBarDialog = aDialog;
        this.progressBarDialog.setCancelButtonVisible(true);
        this.progressBarDialog.setOkButtonVisible(false);
        this.progressBarDialog.setDialogTitle(langBundle.getString("Publishing_to_Excel"));
        this.progressBarDialog.setProgress(0);
        this.progressBarDialog.setProgressText(langBundle.getString("Initializing..."));
    }

    /**
     * Returns true only when every model was processed and the file was written. A cancel gives
     * false without a file. A write failure is logged, shown to the user as a warning and gives
     * false. Any other exception propagates after the dialog is hidden and dispose has run.
     */
    public boolean publish() throws Exception {
        mInterrupted = false;
        ProgressBarDialog.createDialog(this);
        progressBarDialog.showDialog();
        // Stays indeterminate while the summary sheet is set up; runPublish switches it to
        // determinate afterwards.
        progressBarDialog.setIndeterminate(true);
        // With an empty selection this is float infinity rather than an exception, and the loop
        // never uses it.
        mPercentPerModel = 100f / selectedModels.size();
        boolean success = false;
        try {
            success = runPublish();
            if (success) {
                try {
                    // Reached only after runPublish returned true, so a cancelled run leaves no
                    // file behind.
                    FileOutputStream fileOut = new FileOutputStream(pathToDirectory);
                    mWorkbook.write(fileOut);
                    fileOut.close();
                    progressBarDialog.setProgress(100);
                } catch (java.io.IOException ex) {
                    Logger.getLogger(PublishExcel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, langBundle.getString("could_not_write_excel"), langBundle.getString("Error_writing_to_file"), JOptionPane.WARNING_MESSAGE);
                    success = false;
                }
            }
        } catch (Exception ex) {
            // Rethrown unchanged; the finally block still hides the dialog and disposes.
            throw ex;
        } finally {
            progressBarDialog.hideDialog(true);
            dispose();
        }
        return success;
    }

    /**
     * Creates the summary sheet first, because addToSummary needs its sheet, heading row and
     * style. It then walks the ids in the set's iteration order; a missing id is logged and
     * skipped. The cancel flag is checked before each model and again after loading, and a cancel
     * makes this return false.
     */
    private boolean runPublish() throws IOException {
        int count = 0;
        createSummarySheet();
        progressBarDialog.setIndeterminate(false);
        for (Long modelId : selectedModels) {
            if (mInterrupted) {
                return false;
            }
            MTModel header = ExtensionFramework.getStore().getModelStore().findModel(modelId);
            if (header != null) {
                MTCompleteModel model = header.load();
                // Loading can take time, so the flag is checked again before any sheet is written
                // for this model.
                if (!mInterrupted) {
                    String s = String.format(langBundle.getString("Publishing_model"), model.getTitle());
                    progressBarDialog.setProgressText(s);
                    if (includeModels) {
                        writeModel(model);
                    }
                    addToSummary(model);

                }


            } else {
                Logger.getLogger(PublishExcel.class.getName()).log(
                        Level.WARNING,
                        "Model with id '" + modelId + "' not found.");
            }
            if (!mInterrupted) {
                // Uses the count before incrementing: with 4 models the bar shows 0, 25, 50 and
                // 75, and publish sets 100 after writing.
                progressBarDialog.setProgress((int) (count++ * mPercentPerModel));
            }
        }
        // The loop is over, so cancelling can no longer stop the run.
        progressBarDialog.setCancelButtonVisible(false);

        return true;
    }

    /**
     * Applies the font to the whole string; this is used for bold headings.
     */
    private HSSFRichTextString createHeadline(String aHeadline, HSSFFont aFont) {
        HSSFRichTextString text = new HSSFRichTextString(aHeadline);
        text.applyFont(aFont);
        return text;
    }
    /**
     * Next free row on the summary sheet; row 0 is the heading.
     */
    private int summaryRowIndex = 0;
    private HSSFFont summaryFont;
    private HSSFCellStyle summaryStyle;
    /**
     * Attribute types in the order first seen. Index i maps to column 3 + i, and the list is
     * shared across all models, so each type keeps one column for the whole run.
     */
    private List<MTAttributeTypeHeader> summaryDescriptionColumns;
    private HSSFSheet summarySheet;
    /**
     * Kept so that a heading can be added whenever a new description type appears in a later row.
     */
    private HSSFRow summaryHeading;

    private void createSummarySheet() {
        progressBarDialog.setProgressText(langBundle.getString("Creating_summary..."));
        String sheetName = convertSheetName(langBundle.getString("Summary"));
        summarySheet = mWorkbook.createSheet(sheetName);
        // The default width is given in characters, here 30.
        summarySheet.setDefaultColumnWidth((short) 30);
        summaryDescriptionColumns = new ArrayList<MTAttributeTypeHeader>();
        summaryFont = mWorkbook.createFont();
        summaryFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

        summaryHeading = summarySheet.createRow(summaryRowIndex++);
        summaryHeading.createCell(COL_TITLE).setCellValue(createHeadline(langBundle.getString("Object"), summaryFont));
        summaryHeading.createCell(COL_TYPE).setCellValue(createHeadline(langBundle.getString("Type"), summaryFont));

        if (extendedSummary) {
            summaryHeading.createCell(COL_MODEL_TITLE).setCellValue(createHeadline(langBundle.getString("[Model]"), summaryFont));
        }

        // Widths are in 1/256 of a character, so 3840 is 15 characters.
        summarySheet.setColumnWidth(COL_TYPE, (short) 3840);

        summaryStyle = mWorkbook.createCellStyle();
        // Shared style for description cells, so long texts wrap inside the column.
        summaryStyle.setWrapText(true);
    }

    /**
     * Lists the symbol of each vertex; edges are not listed.
     */
    private void addToSummary(MTCompleteModel model) {
        for (MTCompleteVertex vertex : model.getVertices()) {
            addToSummary(vertex.getSymbol(), model);
        }
    }
    private Set<String> symbolsInSummary = new HashSet<String>();

    /**
     * The dedup key is the symbol UUID, plus the model UUID in extended mode. A symbol used in two
     * models then gives two rows in extended mode but only one row otherwise.
     */
    private void addToSummary(MTCompleteSymbol symbol, MTCompleteModel model) {
        String id = extendedSummary ? symbol.getUUID() + model.getUUID() : symbol.getUUID();
        if (symbolsInSummary.contains(id)) {
            return;
        }
        symbolsInSummary.add(id);

        HSSFRow row = summarySheet.createRow(summaryRowIndex++);
        createSymbolSummary(row, summaryHeading, summaryFont, summaryStyle, symbol,
                model, summaryDescriptionColumns, true);
    }

    /**
     * Fills one row: title and type when printSymbolInfo is set, the model title in extended mode,
     * then one cell per non-empty attribute whose type is not excluded. descrColumns and the
     * heading row are extended in place when a new type appears, so column positions stay stable
     * for the rest of the run.
     */
    private void createSymbolSummary(HSSFRow row,
            HSSFRow headingRow,
            HSSFFont headingFont,
            HSSFCellStyle style,
            MTCompleteSymbol symbol,
            MTCompleteModel model,
            List<MTAttributeTypeHeader> descrColumns,
            boolean printSymbolInfo) {

        if (printSymbolInfo) {
            row.createCell(COL_TITLE).setCellValue(new HSSFRichTextString(symbol.getTitle()));
            row.createCell(COL_TYPE).setCellValue(new HSSFRichTextString(symbol.getType().getName()));
        }

        if (extendedSummary && model != null) {
            row.createCell(COL_MODEL_TITLE).setCellValue(new HSSFRichTextString(model.getTitle()));
        }

        if (printSymbolInfo) {
            for (MTAttribute attr : symbol.getAttributes(item -> !item.isEmpty())) {
                MTAttributeTypeHeader descrType = attr.getType();

                if (excludedDescriptionTypes.contains(descrType.getUUID())) {
                    continue;
                }

                // indexOf gives -1 for an unseen type, making col 2, which is below 3 and signals
                // a new column. Example: with two known types, a new one is appended at index 2,
                // lands in column 5, and its heading goes into the heading row.
                short col = (short) (COL_FIRST_DESCRIPTION + (descrColumns.indexOf(descrType)));
                if (col < COL_FIRST_DESCRIPTION) {
                    descrColumns.add(descrType);
                    col = (short) (COL_FIRST_DESCRIPTION + descrColumns.size() - 1);

                    String title = descrType.getTitle();
                    HSSFCell cell = headingRow.createCell(col);
                    cell.setCellValue(createHeadline(title, headingFont));
                }
                HSSFCell cell = row.createCell(col);
                cell.setCellStyle(style);
                cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                cell.setCellValue(new HSSFRichTextString(getStringPresentation(symbol.getUUID(), attr)));
            }
        }
    }

    /**
     * Rich text is returned with tags stripped. Any other type goes through the first presenter
     * that supports its data type. Without a data type or a presenter the result is an empty
     * string.
     */
    private String getStringPresentation(String objectUUID, MTAttribute attribute) {
        AttributeDataType dataType = getDataTypeFor(attribute.getType());
        if (dataType != null && "se.pelrabex.rich.text".equals(dataType.getID())) {
            return StringUtil.removeTags(attribute.getData());
        }
        AttributePresenter presenter = getPresenterFor(dataType);
        if (presenter != null) {
            PreparedAttribute preparedAttr = presenter.prepare(
                    attribute.getData(),
                    attribute.getType().getRefinement(),
                    dataType,
                    objectUUID);
            return presenter.stringPresentation(preparedAttr);
        }
        return "";
    }

    /**
     * Searches the registered services on every call, matching each service's ID against the
     * attribute type's data type id; returns null for a null type or when nothing matches.
     */
    private AttributeDataType getDataTypeFor(
            MTAttributeTypeHeader attributeType) {
        if (attributeType != null) {
            for (AttributeDataType dataType : helper.getServices(
                    AttributeDataType.class)) {
                if (dataType.getID().equals(attributeType.getDataType())) {
                    return dataType;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first presenter, in service order, whose isSupported accepts the data type.
     */
    private AttributePresenter getPresenterFor(AttributeDataType dataType) {
        if (dataType != null) {
            for (AttributePresenter presenter : helper.getServices(
                    AttributePresenter.class)) {
                if (presenter.isSupported(dataType)) {
                    return presenter;
                }
            }
        }
        return null;
    }

    /**
     * Turns an HTML description into plain text for the RACI sheet: it drops one comment block,
     * strips tags, collapses whitespace, unescapes quotes and character references, and keeps <br>
     * as line breaks. Example: "<p>A<br>B</p>" becomes "A" and "B" on two lines.
     */
    private static String filterHTML(String aStr) {
        int start = aStr.indexOf("<!--");
        int end = aStr.indexOf("-->");
        // Uses only the first "<!--" and the first "-->", so at most one comment block is removed.
        if (start != -1 && end != -1) {
            aStr = aStr.substring(0, start) + aStr.substring(end + 3);
        }

        // The marker contains no angle brackets or whitespace, so the line break survives tag
        // removal and whitespace collapsing until it is restored below.
        aStr = aStr.replace("<br>", "[brk/17]");

        // The non-greedy pattern removes each tag on its own instead of everything between the
        // first < and the last >.
        aStr = aStr.replaceAll("\\<.*?\\>", "");
        // Raw newlines become spaces; line breaks in the output come only from <br>.
        aStr = aStr.replaceAll("\n", " ");
        aStr = aStr.replaceAll("\r", "");

        aStr = aStr.replaceAll("\t", "");
        // Runs of two or more whitespace characters shrink to one space.
        aStr = aStr.replaceAll("\\s{2,}", " ");
        aStr = aStr.replaceAll("&quot;", "\"");
        aStr = aStr.trim();

        aStr = aStr.replace("[brk/17]", "\n");
        aStr = StringUtil.decodeCharacterReferences(aStr);

        return aStr;
    }

    /**
     * Renders the model to a temporary PNG, creates a sheet named after the model, anchors the
     * picture from cell A1 over as many cells as its pixel size covers, and puts the RACI matrix
     * below it. The temp file is deleted in finally, even when rendering or building the sheet
     * fails.
     */
    private void writeModel(MTCompleteModel model) throws IOException {
        File file = File.createTempFile("Model", ".png");

        try {
            RendererService renderer = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
            MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
            MTLanguage lang = ExtensionFramework.getStore().getCurrentLanguage();
            ImageRendererUtil imageRenderer = new ImageRendererUtil(renderer, currentRepository, lang);

            Dimension dim = imageRenderer.renderToFile(model, file);

            // Cell size in pixels used to turn the image size into a cell count.
            int excelPixelWidth = 64;
            int excelPixelHeight = 17;

            // Largest offsets inside a cell for an HSSF anchor: 0..1023 across and 0..255 down.
            int excelPointWidth = 1023;
            int excelPointHeight = 255;

            // Whole cells covered by the image, plus the offset into the last cell
            int rows = (dim.height) / excelPixelHeight;
            // Example: a 200x40 px image gives cols = 3 and rows = 2.
            int cols = (dim.width) / excelPixelWidth;

            // The leftover pixels scale to anchor units: 200 % 64 = 8, giving 8*1023/64 = 127; 40
            // % 17 = 6, giving 6*255/17 = 90. The image therefore ends a little into column 3 and
            // about a third into row 2.
            int fillWidth = (int) (((float) (dim.width % excelPixelWidth) * excelPointWidth) / excelPixelWidth);
            int fillHeight = (int) (((float) (dim.height % excelPixelHeight) * excelPointHeight) / excelPixelHeight);

            // Made legal and unique by convertSheetName before the sheet is created.
            String sheetName = convertSheetName(model.getTitle());
            HSSFSheet sheet = mWorkbook.createSheet(sheetName);

            HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
            HSSFClientAnchor anchor = new HSSFClientAnchor(
                    0,
                    0,
                    fillWidth,
                    fillHeight,
                    (short) 0,
                    0,
                    (short) cols,
                    rows);
            anchor.setAnchorType(2);
            patriarch.createPicture(anchor, loadPicture(file));

            // The image ends in row `rows`, so starting two rows further leaves one empty row
            // before the matrix.
            createRaciMatrix(sheet, rows + 2, model);
        } finally {
            file.delete();
        }
    }

    /**
     * Builds a table under the diagram. The heading row shows role names rotated, from column 1.
     * Below it comes one row per activity, in flow order, with merged R/A/C/I letters where a role
     * meets an activity. Further right come an object-type column and description columns. A RACI
     * edge's target vertex is taken as the activity and its source vertex as the role.
     */
    private void createRaciMatrix(HSSFSheet sheet, int rowStart, MTCompleteModel model) {
        final short firstColumn = 0;

        HSSFRow roleHeading = sheet.createRow(rowStart);

        HSSFCellStyle verticalStyle = mWorkbook.createCellStyle();
        HSSFCellStyle center = mWorkbook.createCellStyle();
        HSSFCellStyle wrapText = mWorkbook.createCellStyle();
        HSSFCellStyle cellStyle = mWorkbook.createCellStyle();
        verticalStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        verticalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
        verticalStyle.setRotation((short) 90);

        center.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        center.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

        wrapText.setWrapText(true);
        wrapText.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

        List<MTCompleteEdge> raciEdges = new ArrayList<MTCompleteEdge>();
        for (MTCompleteEdge edge : model.getEdges()) {
            if (edge.getTypeID().equals("RACI_ACCOUNTABLE")
                    || edge.getTypeID().equals("RACI_CONSULTANT")
                    || edge.getTypeID().equals("RACI_INFORMED")
                    || edge.getTypeID().equals("RACI_RESPONSIBLE")) {
                raciEdges.add(edge);
            }
        }

        // Keys pair the activity vertex with the edge, so each role assignment carries its RACI
        // type.
        Map<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> activityRoles = new HashMap<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>>();
        for (MTCompleteEdge raci : raciEdges) {
            MTCompleteVertex v = raci.getTo();
            List<MTCompleteVertex> roles = activityRoles.get(new Pair(v, raci));
            if (roles == null) {
                roles = new ArrayList<MTCompleteVertex>();
                activityRoles.put(new Pair<MTCompleteVertex, MTCompleteEdge>(v, raci), roles);
            }
            roles.add((MTCompleteVertex) raci.getFrom());
        }

        // Starts at 1 because column 0 holds activity titles.
        short rolePos = 1;
        int activityPos = rowStart + 1;
        List<Pair<MTCompleteVertex, MTCompleteEdge>> sorted = new ArrayList<Pair<MTCompleteVertex, MTCompleteEdge>>();
        // Rows follow the order of PublishSorter.sortFlowOrder. Entries of the same activity come
        // in hash-map order, which only affects the order in which role columns are assigned.
        for (MTCompleteVertex v : PublishSorter.sortFlowOrder(model)) {
            for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> entry : activityRoles.entrySet()) {
                MTCompleteVertex activity = entry.getKey().getFirst();
                if (v.equals(activity)) {
                    sorted.add(new Pair<MTCompleteVertex, MTCompleteEdge>(activity, entry.getKey().getSecond()));
                }
            }
        }

        // Keyed by symbol, so two vertices sharing a symbol share one role column or one activity
        // row.
        List<MTCompleteSymbol> addedRoles = new ArrayList<MTCompleteSymbol>();
        List<MTCompleteSymbol> addedActivities = new ArrayList<MTCompleteSymbol>();
        Map<MTCompleteSymbol, Short> rolePositions = new HashMap<MTCompleteSymbol, Short>();
        Map<MTCompleteSymbol, Integer> activityPositions = new HashMap<MTCompleteSymbol, Integer>();
        HSSFCell cell;
        for (Pair<MTCompleteVertex, MTCompleteEdge> p : sorted) {
            MTCompleteVertex activityVertex = p.getFirst();
            for (MTCompleteVertex v : activityRoles.get(p)) {
                // The first time a role appears, it takes the next free column.
                if (!addedRoles.contains(v.getSymbol())) {
                    addedRoles.add(v.getSymbol());

                    rolePositions.put(v.getSymbol(), rolePos);

                    HSSFCell role = roleHeading.createCell(rolePos);
                    HSSFRichTextString text = new HSSFRichTextString(v.getSymbol().getTitle());
                    role.setCellValue(text);
                    role.setCellStyle(verticalStyle);

                    rolePos++;
                }
            }

            // Each activity symbol gets one row, at the next free row index.
            if (!addedActivities.contains(p.getFirst().getSymbol())) {
                addedActivities.add(activityVertex.getSymbol());

                activityPositions.put(activityVertex.getSymbol(), activityPos);

                HSSFRow activity = sheet.createRow(activityPos);
                HSSFCell title = activity.createCell(firstColumn);
                HSSFRichTextString text = new HSSFRichTextString(activityVertex.getSymbol().getTitle());
                title.setCellValue(text);
                title.setCellStyle(cellStyle);
                activityPos++;
            }
        }

        // Fills in the letters. Hash order does not matter here, because the letters in a cell are
        // merged and sorted.
        for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> activityEntry : activityRoles.entrySet()) {
            Pair<MTCompleteVertex, MTCompleteEdge> activityAndEdge = activityEntry.getKey();
            MTCompleteVertex activityVertex = activityAndEdge.getFirst();
            Integer row2 = activityPositions.get(activityVertex.getSymbol());
            for (MTCompleteVertex role : activityEntry.getValue()) {
                short column = rolePositions.get(role.getSymbol());
                String output = acronymFor(((MTCompleteEdge) activityAndEdge.getSecond()).getTypeID());

                // The row was created in the loop above. The cell may already hold letters from
                // another edge between the same role and activity.
                cell = sheet.getRow(row2).getCell(column);
                if (cell == null) {
                    cell = sheet.getRow(row2).createCell(column);
                }

                String currentContent = cell.getRichStringCellValue().getString();
                // A letter already present is skipped; otherwise it is added and the letters are
                // re-sorted. Example: "I" plus "R" gives "RI"; then adding "A" gives "RAI".
                if (!currentContent.contains(output)) {
                    output += currentContent;
                    // Order the letters as in "RACI"
                    List<Character> tmp = ArrayUtil.toList(output.toCharArray());
                    final String order = "RACI";
                    // Sorts by position in "RACI"; a character not found there gets -1 and sorts
                    // first.
                    Collections.sort(tmp, new Comparator<Character>() {
                        public int compare(Character o1, Character o2) {
                            if (o1.equals(o2)) {
                                return 0;
                            }
                            return order.indexOf(o1.toString()) < order.indexOf(o2.toString()) ? -1 : 1;
                        }
                    });
                    output = "";
                    for (Character c : tmp) {
                        output += c;
                    }
                    cell.setCellValue(new HSSFRichTextString(output));
                    cell.setCellStyle(center);

                }
            }
        }

        // Role columns are 3 characters wide when every cell holds at most 2 characters, otherwise
        // one more than the longest text. Example: "RACI" gives 5 characters, i.e. 5*256 units.
        for (int i = firstColumn + 1; i < rolePos; i++) {
            int lengthiest = 0;
            for (int j = rowStart + 1; j < activityPos; j++) {
                cell = sheet.getRow(j).getCell((short) i);
                if (cell != null) {
                    int tmp = cell.getRichStringCellValue().getString().length();
                    if (tmp > lengthiest) {
                        lengthiest = tmp;
                    }
                }
            }
            if (lengthiest <= 2) {
                sheet.setColumnWidth((short) i, (short) (3 * 256));
            } else {
                sheet.setColumnWidth((short) i, (short) ((1 + lengthiest) * 256));
            }
        }
        sheet.autoSizeColumn(firstColumn);

        HSSFRow headingRow = sheet.getRow(rowStart);
        // Example: roles in columns 1..3 make rolePos 4. Column 4 stays empty, the object type
        // goes in column 5 (rolePos + 2 - 1), and descriptions start at column 6.
        final int FIRST_DESC = 3 + rolePos - 1;
        int LAST_DESC = FIRST_DESC;
        List<MTAttributeTypeHeader> descrColumns = new ArrayList<MTAttributeTypeHeader>();
        // An activity with several keys rewrites its own cells with the same values, so the result
        // is unchanged.
        for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> activityEntry : activityRoles.entrySet()) {
            Pair<MTCompleteVertex, MTCompleteEdge> activityAndEdge = activityEntry.getKey();
            MTCompleteVertex activity = activityAndEdge.getFirst();
            HSSFRow dataRow = sheet.getRow(activityPositions.get(activity.getSymbol()));
            for (MTAttribute descr : activity.getSymbol().getAttributes(attr -> !attr.isEmpty())) {
                MTAttributeTypeHeader descrType = descr.getType();

                // The same -1 trick as in the summary: an unseen type yields a column below
                // FIRST_DESC.
                short col = (short) (FIRST_DESC + descrColumns.indexOf(descrType));
                if (col < FIRST_DESC) {
                    descrColumns.add(descrType);
                    col = (short) (FIRST_DESC + descrColumns.size() - 1);

                    String title = descrType.getTitle();
                    cell = headingRow.createCell(col);
                    cell.setCellValue(new HSSFRichTextString(title));
                    if (col > LAST_DESC) {
                        LAST_DESC = col;
                    }
                }

                cell = dataRow.createCell(col);
                cell.setCellStyle(wrapText);
                cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                // Uses filterHTML instead of the presenters, and excludedDescriptionTypes is not
                // applied here.
                cell.setCellValue(new HSSFRichTextString(filterHTML(descr.getData())));
            }
            cell = dataRow.createCell((short) (rolePos + 2 - 1));
            cell.setCellValue(new HSSFRichTextString(activity.getSymbol().getType().getName()));
            cell.setCellStyle(cellStyle);
        }

        cell = headingRow.createCell((short) (rolePos + 2 - 1));
        cell.setCellValue(new HSSFRichTextString(langBundle.getString("Object_type")));

        // 7680 units are 30 characters per description column.
        for (int i = FIRST_DESC; i <= LAST_DESC; i++) {
            sheet.setColumnWidth((short) i, (short) 7680);
        }
        // Auto-sizes the empty gap column and the object-type column.
        for (int i = rolePos; i < FIRST_DESC; i++) {
            sheet.autoSizeColumn((short) i);
        }

    }

    /**
     * Maps a RACI edge type to its letter from the language bundle; only RACI edges reach it from
     * createRaciMatrix, and any other type gives "".
     */
    private String acronymFor(String edgeType) {
        if ("RACI_CONSULTANT".equals(edgeType)) {
            return langBundle.getString("C");
        } else if ("RACI_ACCOUNTABLE".equals(edgeType)) {
            return langBundle.getString("A");
        } else if ("RACI_INFORMED".equals(edgeType)) {
            return langBundle.getString("I");
        } else if ("RACI_RESPONSIBLE".equals(edgeType)) {
            return langBundle.getString("R");
        }
        return "";
    }

    /**
     * Replaces characters Excel forbids in sheet names with spaces, cuts the name to 31 characters
     * and makes it unique regardless of case. Example: a second "Sales" finds "sales" mapped to 2,
     * moves the counter to 3 and becomes "Sales (2)"; a third becomes "Sales (3)".
     */
    private String convertSheetName(String aName) {
        String fixed = aName != null ? aName : langBundle.getString("Untitled");
        fixed = fixed.replace("\\", " ");
        fixed = fixed.replace("/", " ");
        fixed = fixed.replace("*", " ");
        fixed = fixed.replace("?", " ");
        fixed = fixed.replace("[", " ");
        fixed = fixed.replace("]", " ");
        // 31 characters is Excel's limit for sheet names.
        if (fixed.length() > 31) {
            fixed = fixed.substring(0, 31);
        }

        if (mUniqueNames.containsKey(fixed.toLowerCase())) {
            do {
                int nextIndex = mUniqueNames.get(fixed.toLowerCase());
                mUniqueNames.put(fixed.toLowerCase(), nextIndex + 1);

                String extra = " (" + nextIndex + ")";
                // Shortens the base so the suffix still fits: a 30-character name plus " (2)" is
                // 34, so 3 characters are cut, leaving 27 + 4 = 31.
                if (fixed.length() + extra.length() > 31) {
                    int cut = (fixed.length() + extra.length()) - 31;
                    fixed = fixed.substring(0, fixed.length() - cut);
                }
                fixed += extra;
            } while (mUniqueNames.containsKey(fixed.toLowerCase()));
            // The new name is registered with 2, so a later duplicate of it gets " (2)".
            mUniqueNames.put(fixed.toLowerCase(), 2);
        } else {
            mUniqueNames.put(fixed.toLowerCase(), 2);
        }

        return fixed;
    }

    /**
     * Reads the whole file into an array sized to its length, one byte at a time, and adds it to
     * the workbook as a PNG. The returned picture index is what createPicture uses; the stream is
     * closed in finally.
     */
    private int loadPicture(File aImageFile) throws IOException {
        byte[] bytes = new byte[(int) aImageFile.length()];
        InputStream input = new BufferedInputStream(new FileInputStream(aImageFile));
        try {
            int offset = 0;
            int read = -1;
            while ((read = input.read()) != -1) {
                bytes[offset++] = (byte) read;
            }
        } finally {
            input.close();
        }

        return mWorkbook.addPicture(bytes, HSSFWorkbook.PICTURE_TYPE_PNG);
    }
}
