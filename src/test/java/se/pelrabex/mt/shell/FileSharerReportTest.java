/*
 * Shares a small process model as a PDF and as a Word report through FileSharer's private
 * shareReport, reached by reflection, and reads the files back with PDFBox and Apache POI. Before
 * all tests the program environment starts in a temporary home, a repository named "Reports" is
 * opened, and one model titled "Order handling" is built with one activity placed on it. Both
 * tests only read this static state; after all tests the connection is closed and the environment
 * stopped.
 */
package se.pelrabex.mt.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import galvovan.TestProgram;

import java.awt.Frame;
import java.awt.Point;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A model shared as a PDF and as a Word report, with the extension framework started as the program starts
 * it: FileSharer reads its default report profile and has the report service write the file.
 */
class FileSharerReportTest {

    @TempDir
    static Path home;

    private static MTStore store;
    private static MTRepositoryConnection connection;
    private static MTCompleteModel model;

    @BeforeAll
    static void openRepository() throws Exception {
        store = TestProgram.start(home);
        connection = TestProgram.open("Reports");
        // A random UUID gives the model an id that does not depend on earlier runs.
        model = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        model.setTitle(store.getCurrentLanguage(), "Order handling");
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                new UnknownSymbolType("ACTIVITY").getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), "Receive order");
        // The symbol is saved before it is placed at (20, 20), and the model is saved last.
        symbol.save();
        model.addSymbol(symbol, new Point(20, 20));
        model.save();
    }

    @AfterAll
    static void closeRepository() {
        connection.close();
        TestProgram.stop();
    }

    /** Shares the model as the share menu does, saving the report to the file instead of asking for one. */
    private static Path share(String contentType, String name) throws Exception {
        Path target = home.resolve(name);
        Method share = FileSharer.class.getDeclaredMethod("shareReport", MTCompleteModel.class, String.class,
                Path.class);
        share.setAccessible(true);
        // FileSharer is built with no frame and an empty list; a failure inside shareReport
        // reaches the test wrapped in an InvocationTargetException.
        share.invoke(new FileSharer((Frame) null, store.getCurrentLanguage(), List.of()), model, contentType, target);
        return target;
    }

    @Test
    void thePdfReportIsOnePageWithTheModelsPicture() throws Exception {
        try (PDDocument pdf = Loader.loadPDF(share("application/pdf", "Order handling.pdf").toFile())) {
            assertEquals(1, pdf.getNumberOfPages());
            PDResources resources = pdf.getPage(0).getResources();
            // Takes the first XObject on the page; next() throws if the page has none.
            COSName image = resources.getXObjectNames().iterator().next();
            assertInstanceOf(PDImageXObject.class, resources.getXObject(image));
        }
    }

    @Test
    void theWordReportHoldsTheModelsPicture() throws Exception {
        try (FileInputStream in = new FileInputStream(share("application/docx", "Order handling.docx").toFile());
                XWPFDocument docx = new XWPFDocument(in)) {
            // Exactly one embedded picture, and the first paragraph carries the model's title.
            assertEquals(1, docx.getAllPictures().size());
            assertEquals("Order handling", docx.getParagraphs().get(0).getText());
        }
    }
}
