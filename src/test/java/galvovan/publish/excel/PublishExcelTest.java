/*
 * Checks the Excel workbook that PublishExcel writes, by reading the file back with Apache POI's
 * HSSF classes. A single store and repository connection, opened once before all tests in a
 * temporary home, serve both tests. Because of that, models from one test stay in the repository,
 * and each test publishes only the IDs of the models it built itself. Each test builds models and
 * symbols through the store API, joins them with typed edges, publishes to an .xls file in the
 * home directory, and then searches the sheets for the expected cells.
 */
package galvovan.publish.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestProgram;

import java.awt.Point;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The Excel export of two models of a local repository, with the extension framework started as the program
 * starts it: the summary sheet, one sheet per model with its picture, and the RACI matrix under the picture, with
 * a column for each description type.
 */
class PublishExcelTest {

    /**
     * Static, so JUnit makes one directory for the whole class; it serves as the program home and
     * also receives the published files.
     */
    @TempDir
    static Path home;

    /**
     * Shared across tests, and set only in openRepository.
     */
    private static MTStore store;
    private static MTRepositoryConnection connection;

    @BeforeAll
    static void openRepository() throws Exception {
        // The program has to be started before the repository is opened, because the store comes
        // from the start.
        store = TestProgram.start(home);
        connection = TestProgram.open("Excel");
    }

    @AfterAll
    static void closeRepository() {
        connection.close();
        TestProgram.stop();
    }

    /**
     * Creates a PROCESS_MODEL with a random UUID, titles it in the current language, and saves it
     * so that it has an ID to publish.
     */
    private static MTCompleteModel model(String title) throws Exception {
        MTCompleteModel model = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        model.setTitle(store.getCurrentLanguage(), title);
        model.save();
        return model;
    }

    /** Places a new symbol of the type in the model, as the editor does. */
    private static MTCompleteVertex place(MTCompleteModel model, String type, String title, int x, int y)
            throws Exception {
        MTLanguage lang = store.getCurrentLanguage();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                new UnknownSymbolType(type).getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(lang, title);
        symbol.save();
        // The returned vertex is what addEdge needs as an end; the symbol alone is not enough.
        return model.addSymbol(symbol, new Point(x, y));
    }

    private static String text(HSSFRow row, int column) {
        // A missing row or cell yields an empty string, so scans over sparse sheets never meet
        // null. A cell is read as rich text, so a cell of another kind would make this read fail.
        return row == null || row.getCell(column) == null ? "" : row.getCell(column).getRichStringCellValue().getString();
    }

    @Test
    void twoModelsGiveTheSummaryAndASheetEachWithItsPictureAndRaciMatrix() throws Exception {
        MTCompleteModel orders = model("Order handling");
        MTCompleteVertex receive = place(orders, "ACTIVITY", "Receive order", 20, 20);
        MTCompleteVertex ship = place(orders, "ACTIVITY", "Ship order", 220, 20);
        MTCompleteVertex clerk = place(orders, "ROLE", "Sales clerk", 20, 200);
        orders.addEdge(new UnknownEdgeType("FLOW"), receive, ship, null);
        orders.addEdge(new UnknownEdgeType("RACI_INFORMED"), clerk, receive, null);
        orders.addEdge(new UnknownEdgeType("RACI_RESPONSIBLE"), clerk, receive, null);
        orders.addEdge(new UnknownEdgeType("RACI_ACCOUNTABLE"), clerk, ship, null);
        orders.save();
        MTCompleteModel invoicing = model("Invoicing");
        place(invoicing, "ACTIVITY", "Send invoice", 20, 20);
        invoicing.save();
        Path file = home.resolve("models.xls");

        // The LinkedHashSet keeps Order handling before Invoicing, and the sheet-name assertion
        // depends on that order.
        PublishExcel excel = new PublishExcel(file.toString(), new LinkedHashSet<>(List.of(orders.getID(), invoicing.getID())),
                true, true, Set.of());
        assertTrue(excel.publish());

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file.toFile()))) {
            // The Summary sheet comes first, followed by one sheet per model named after its
            // title, in the order the IDs were given.
            assertEquals(List.of("Summary", "Order handling", "Invoicing"),
                    List.of(workbook.getSheetName(0), workbook.getSheetName(1), workbook.getSheetName(2)));
            HSSFSheet summary = workbook.getSheetAt(0);
            List<String> objects = new ArrayList<>();
            // Row 0 is skipped as a heading row. Each later row becomes "model/object" from
            // columns 0 and 1, so the expected list has the objects grouped by model in the order
            // they were placed.
            for (int r = 1; r <= summary.getLastRowNum(); r++) {
                objects.add(text(summary.getRow(r), 0) + "/" + text(summary.getRow(r), 1));
            }
            assertEquals(List.of("Order handling/Receive order", "Order handling/Ship order",
                    "Order handling/Sales clerk", "Invoicing/Send invoice"), objects);

            for (int s = 1; s <= 2; s++) {
                // Counts only picture shapes among the drawing's children, so each model sheet
                // must hold exactly one.
                assertEquals(1, workbook.getSheetAt(s).getDrawingPatriarch().getChildren().stream()
                        .filter(HSSFPicture.class::isInstance).count());
            }
            // The matrix: roles across, activities down in flow order, the letters in R-A-C-I order
            HSSFSheet sheet = workbook.getSheetAt(1);
            int heading = -1;
            // The heading row is the first row with the role name in column 1; the loop condition
            // stops at the first match.
            for (int r = 0; r <= sheet.getLastRowNum() && heading < 0; r++) {
                if ("Sales clerk".equals(text(sheet.getRow(r), 1))) {
                    heading = r;
                }
            }
            // A heading row greater than 0 means the matrix does not start at the top of the
            // sheet.
            assertTrue(heading > 0, "no RACI matrix");
            assertEquals("Receive order", text(sheet.getRow(heading + 1), 0));
            assertEquals("RI", text(sheet.getRow(heading + 1), 1));
            assertEquals("Ship order", text(sheet.getRow(heading + 2), 0));
            assertEquals("A", text(sheet.getRow(heading + 2), 1));
        }
    }

    @Test
    void descriptionsOfDifferentTypesStandUnderTheirOwnHeadings() throws Exception {
        // Sets up two description types: the default one and a "Cost" type of data type html. The
        // raw SQL inserts the Cost type once for each row of the repository table.
        store.getCurrentRepository().createDefaultDescriptionType();
        store.runUnsafeSQL("INSERT INTO attribute_type (fk_repository, uuid, title, data_type) "
                + "SELECT id, 'cost', 'Cost', 'html' FROM repository");
        MTCompleteModel billing = model("Billing");
        MTCompleteVertex check = place(billing, "ACTIVITY", "Check invoice", 20, 20);
        MTCompleteVertex pay = place(billing, "ACTIVITY", "Pay invoice", 220, 20);
        MTCompleteVertex accountant = place(billing, "ROLE", "Accountant", 20, 200);
        billing.addEdge(new UnknownEdgeType("RACI_RESPONSIBLE"), accountant, check, null);
        billing.addEdge(new UnknownEdgeType("RACI_RESPONSIBLE"), accountant, pay, null);
        billing.save();
        for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
            // The Cost value goes on Pay invoice and every other type's value goes on Check
            // invoice, so the default type's text lands on Check invoice.
            MTCompleteSymbol symbol = (type.getTitle().equals("Cost") ? pay : check).getSymbol();
            // Each value is the type title, " of ", and the symbol title, for example "Cost of Pay
            // invoice".
            symbol.getAttribute(type).setData(store.getCurrentLanguage(), type.getTitle() + " of " + symbol.getTitle());
            symbol.save();
        }
        Path file = home.resolve("billing.xls");

        // Only Billing is published, so sheet 1, right after Summary, is its sheet.
        assertTrue(new PublishExcel(file.toString(), Set.of(billing.getID()), true, false, Set.of()).publish());

        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file.toFile()))) {
            HSSFSheet sheet = workbook.getSheetAt(1);
            Map<String, String> underHeadings = new HashMap<>();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                // Below each heading row that has the role in column 1 come the two activity rows.
                // Columns from 2 onward are read as description headings, and each cell is keyed
                // "activity/heading".
                if ("Accountant".equals(text(sheet.getRow(r), 1))) {
                    for (int row = r + 1; row <= r + 2; row++) {
                        // getLastCellNum is one past the last cell index, so the strict comparison
                        // still reaches the last heading.
                        for (int c = 2; c < sheet.getRow(r).getLastCellNum(); c++) {
                            underHeadings.put(text(sheet.getRow(row), 0) + "/" + text(sheet.getRow(r), c),
                                    text(sheet.getRow(row), c));
                        }
                    }
                }
            }
            // The map's toString is the failure message supplier, so a failing run shows every
            // cell that was found.
            assertEquals("Description of Check invoice", underHeadings.get("Check invoice/Description"), underHeadings::toString);
            assertEquals("Cost of Pay invoice", underHeadings.get("Pay invoice/Cost"), underHeadings::toString);
        }
    }
}
