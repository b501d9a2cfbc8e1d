package se.pelrabex.extensions.importservice;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntConsumer;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * The settings of an import of a .bmt file by the {@link MTImportService}, with what the file holds.
 */
public interface MTImportConfig {

    /** Tells whether the file was written by a version of the export this application can read. */
    boolean isCompatibleVersion();

    /** Validates the XML files in the export file against their schemas. */
    void validateXMLFiles() throws IOException, SAXException;

    /** Validates the XML files in the export file, reporting the progress in percent. */
    void validateXMLFiles(IntConsumer progress) throws IOException, SAXException;

    /** Returns the number of models in the file, if the file tells. */
    Optional<Integer> getModelCount();

    /** Returns the languages of the file; the first is its main language. */
    List<MTLanguage> getImportFileLanguages();

    /** Returns the layer types of the file. */
    List<MTLayerType> getImportFileLayerTypes() throws XMLStreamException, IOException;

    /** Returns the title of the colour scheme the exported repository used, or null. */
    String getDefaultColorSchemeTitle();

    /** Sets whether existing objects are overwritten without asking. */
    void setAlwaysOverwrite(boolean alwaysOverwrite);

    /** Sets whether imported objects get new revisions. */
    void setCreateRevisions(boolean createRevisions);

    /** Sets whether objects that already exist are imported as copies. */
    void setImportCopies(boolean importCopies);

    /** Sets whether the users of the file (maintainers, owners, ...) are kept. */
    void setKeepUsersFromImportFile(boolean keepUsers);

    /** Maps the UUIDs of the file's languages to the repository languages they are imported into. */
    void setLanguageMapping(Map<String, MTLanguage> mapping);

    /** Maps the UUIDs of the file's layer types to the repository layer types they are imported into. */
    void setLayerTypeMapping(Map<String, MTLayerType> mapping);
}
