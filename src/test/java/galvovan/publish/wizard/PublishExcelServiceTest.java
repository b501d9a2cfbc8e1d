package galvovan.publish.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.publish.IncompatibleProfileException;

/**
 * The Excel export's own profile has no profile file: the profiles panel saves an imported profile as a
 * mutable, stored one, which the Excel profile is not, so the service claims no .publishx file.
 */
class PublishExcelServiceTest {

    @TempDir
    Path dir;

    private final PublishExcelService service = new PublishExcelService();

    @Test
    void theExcelProfileIsNeitherExportedNorImported() throws Exception {
        PublishExcelService.ExcelProfile profile = new PublishExcelService.ExcelProfile();
        File file = dir.resolve("excel.publishx").toFile();

        assertTrue(service.isCompatible(profile));
        assertThrows(IncompatibleProfileException.class, () -> service.exportProfile(profile, file));
        assertFalse(file.exists());

        File any = Files.writeString(dir.resolve("any.publishx"), "type=2conciliate_excel").toFile();
        assertFalse(service.isImportCompatible(any));
        assertThrows(IncompatibleProfileException.class, () -> service.importProfile(any));
    }
}
