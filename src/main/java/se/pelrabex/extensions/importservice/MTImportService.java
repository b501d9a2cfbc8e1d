package se.pelrabex.extensions.importservice;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Service that imports a .bmt export file (a zip holding config.xml and the data) into the current workspace.
 */
public interface MTImportService {

    /** Reads the export file and returns import settings for it, its XML validated. */
    MTImportConfig createConfig(File file) throws IOException, XMLStreamException, SAXException;

    /** Reads the export file and returns import settings for it, its XML validated only if asked. */
    MTImportConfig createConfig(File file, boolean validate) throws IOException, XMLStreamException, SAXException;

    /** Runs the import described by the settings, reporting to the callback. */
    void runImport(MTImportConfig config, MTImportCallback callback) throws IOException, XMLStreamException, SAXException;
}
