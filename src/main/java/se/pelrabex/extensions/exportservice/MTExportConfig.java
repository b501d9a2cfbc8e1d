package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTModelQuery;

/**
 * The settings of an export to a .bmt file by the {@link MTExportService}.
 */
public interface MTExportConfig {

    /** Adds the objects of the given type that the query selects to the export. */
    <T> void addContent(Class<T> type, MTModelQuery query);

    /** Sets the .bmt file to write. */
    void setExportFile(File file);

    /** Sets whether the history of removed objects is exported. */
    void setExportRemovalHistory(boolean exportRemovalHistory);

    /** Sets the languages whose texts are exported. */
    void setLanguages(List<MTLanguage> languages);
}
