package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Exports a model as an image of one format, such as PNG or SVG.
 */
public interface ModelImageExporter {

    /** Returns the file filter of the format, for the file chooser. */
    FileNameExtensionFilter getFilter();

    /** Tells whether the format is offered in the export dialog. */
    boolean isVisibleInUI();

    /** Returns the MIME type of the format, for instance "image/png". */
    String getMimeType();

    /** Writes the model in the language to the stream, with the given export properties. */
    void write(MTCompleteModel model, MTLanguage language, OutputStream to, Map<String, Object> properties)
            throws IOException;

    /** Writes the model in the language to the stream, with the given export properties. */
    void write(MTCompleteModel model, MTLanguage language, OutputStream to, Properties properties)
            throws IOException;
}
