package galvovan.publish.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.PublishProfile;

class PublishExcelServiceTest {

    @TempDir
    Path dir;

    private final PublishExcelService service = new PublishExcelService();

    @Test
    void anExportedProfileImportsBackAlike() throws Exception {
        File file = dir.resolve("excel.publishx").toFile();
        service.exportProfile(new PublishExcelService.ExcelProfile("Quarterly", "RACI of every process"), file);

        assertTrue(service.isImportCompatible(file));
        PublishProfile imported = service.importProfile(file);
        assertInstanceOf(PublishExcelService.ExcelProfile.class, imported);
        assertEquals("2conciliate_excel", imported.getType());
        assertEquals("Quarterly", imported.getTitle());
        assertEquals("RACI of every process", imported.getDescription());
        assertTrue(service.isCompatible(imported));
    }

    @Test
    void profilesOfOtherTypesAndOtherFilesAreRefused() throws Exception {
        File report = dir.resolve("report.publishx").toFile();
        PublishExcelService.writeProfileFile(new PublishProfile() {
            public String getTitle() {
                return "Report";
            }

            public String getDescription() {
                return null;
            }

            public String getType() {
                return "2conciliate_report_profile";
            }

            public byte[] getProfileData() {
                return new byte[]{1, 2, 3};
            }
        }, report);
        File text = Files.writeString(dir.resolve("notes.publishx"), "not a profile").toFile();

        assertFalse(service.isImportCompatible(report));
        assertFalse(service.isImportCompatible(text));
        assertThrows(IncompatibleProfileException.class, () -> service.importProfile(report));
    }
}
