/*
 * Writes a ".bmt" zip in one pass. runExport runs the queries gathered in a Config, loads each
 * model once per UUID, picks the languages to include, then writes the workspace configuration as
 * "config.xml" and calls writeData for "export.xml". writeData emits, in order, languages, layer
 * types, attribute types, the symbols used by the models' vertices, then each model with its
 * layers, vertices and edges. Content in a language that was not selected is left out, because
 * languageUuids holds only the chosen languages and every per-language element looks its language
 * up there.
 */
package se.pelrabex.store;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;

/**
 * Exports models of the open local repository, with their symbols, to a ".bmt" file: a zip holding
 * "config.xml" (the workspace's repository configuration) and "export.xml" (the content).
 */
public class ExportServiceImpl implements MTExportService {

    /** The version of the export format written; {@link ImportServiceImpl} reads it back. */
    static final int FORMAT_VERSION = 1;
    /**
     * Name of the zip entry holding the workspace configuration.
     */
    static final String CONFIG_ENTRY = "config.xml";
    /**
     * Name of the zip entry holding the exported content.
     */
    static final String DATA_ENTRY = "export.xml";

    private final StoreImpl store;

    public ExportServiceImpl(StoreImpl store) {
        this.store = store;
    }

    @Override
    public MTExportConfig createConfig() {
        return new Config();
    }

    /**
     * The only config runExport accepts, since it casts to this class; get one from createConfig.
     */
    private static final class Config implements MTExportConfig {

        private final List<MTModelQuery> queries = new ArrayList<>();
        private File file;
        private List<MTLanguage> languages;

        @Override
        public <T> void addContent(Class<T> type, MTModelQuery query) {
            // The type is ignored; every query is run for model headers.
            queries.add(query);
        }

        @Override
        public void setExportFile(File file) {
            this.file = file;
        }

        /** A local repository keeps no history of removals, so there is none to export. */
        @Override
        public void setExportRemovalHistory(boolean exportRemovalHistory) {
        }

        @Override
        public void setLanguages(List<MTLanguage> languages) {
            // Null means every language of the repository is exported.
            this.languages = languages;
        }
    }

    @Override
    public void runExport(MTExportConfig exportConfig) throws IOException {
        // A config not made by createConfig fails here with a ClassCastException.
        Config config = (Config) exportConfig;
        LocalRepositoryConnection c = store.local();
        Map<String, ModelImpl> models = new LinkedHashMap<>();
        for (MTModelQuery query : config.queries) {
            for (MTModelHeader header : query.execute().getIterator(MTModelHeader.class)) {
                ModelImpl m = (ModelImpl) header.load();
                // A model returned by several queries is kept once, at the place of its first hit.
                models.putIfAbsent(m.getUUID(), m);
            }
        }
        List<LanguageImpl> languages = new ArrayList<>();
        for (LanguageImpl l : LanguageImpl.findAll(c)) {
            // Languages are matched by id; a null selection keeps them all.
            if (config.languages == null || config.languages.stream().anyMatch(x -> x.getID() == l.getID())) {
                languages.add(l);
            }
        }
        // Resources close in reverse order, so the zip is finished before the file stream closes.
        try (OutputStream out = Files.newOutputStream(config.file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(CONFIG_ENTRY));
            String configuration = store.getCurrentWorkspace().getConfiguration();
            // A workspace without configuration gives an empty "config.xml" entry rather than no
            // entry.
            zip.write((configuration == null ? "" : configuration).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(DATA_ENTRY));
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(zip, "UTF-8");
            writeData(w, c, new ArrayList<>(models.values()), languages);
            // Flushing before closeEntry puts the XML still buffered in the writer into the
            // "export.xml" entry.
            w.flush();
            zip.closeEntry();
        } catch (XMLStreamException ex) {
            throw new IOException("Could not write " + config.file, ex);
        }
    }

    private void writeData(XMLStreamWriter w, LocalRepositoryConnection c, List<ModelImpl> models, List<LanguageImpl> languages)
            throws XMLStreamException {
        // Filled while writing languages; every later title, attribute and label looks its
        // language up here and is skipped when absent.
        Map<Long, String> languageUuids = new LinkedHashMap<>();
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("export");
        w.writeAttribute("version", String.valueOf(FORMAT_VERSION));
        w.writeAttribute("repository", store.getCurrentRepository().getUUID());
        // The scheme is named by its title, not its id; the attribute is left out when the
        // repository has no scheme.
        if (store.getCurrentRepository().findColorScheme() != null) {
            w.writeAttribute("colorScheme", store.getCurrentRepository().findColorScheme().getTitle());
        }
        w.writeStartElement("languages");
        for (LanguageImpl l : languages) {
            languageUuids.put(l.getID(), l.getUUID());
            w.writeEmptyElement("language");
            w.writeAttribute("uuid", l.getUUID());
            w.writeAttribute("title", l.getTitle());
            w.writeAttribute("language", l.getLocale().getLanguageISOCode());
            w.writeAttribute("country", l.getLocale().getCountryISOCode());
            attr(w, "hyphenation", l.getHyphenationDictionary());
            w.writeAttribute("default", String.valueOf(l.isDefaultLanguage()));
        }
        w.writeEndElement();
        w.writeStartElement("layerTypes");
        // Every layer type is written, not only those the exported models use.
        for (Object[] r : c.db().query("SELECT uuid, title, model_type_id, symbol_type_ids, z_order FROM layer_type ORDER BY id")) {
            w.writeEmptyElement("layerType");
            w.writeAttribute("uuid", (String) r[0]);
            w.writeAttribute("title", (String) r[1]);
            attr(w, "modelType", r[2]);
            attr(w, "symbolTypes", r[3]);
            w.writeAttribute("zOrder", String.valueOf(r[4]));
        }
        w.writeEndElement();
        w.writeStartElement("attributeTypes");
        for (Object[] r : c.db().query("SELECT uuid, title, data_type, refinement, symbol_type_ids FROM attribute_type ORDER BY id")) {
            w.writeEmptyElement("attributeType");
            w.writeAttribute("uuid", (String) r[0]);
            w.writeAttribute("title", (String) r[1]);
            w.writeAttribute("dataType", (String) r[2]);
            attr(w, "refinement", r[3]);
            attr(w, "symbolTypes", r[4]);
        }
        w.writeEndElement();
        // Only symbols placed by a vertex of an exported model are included, each once per symbol
        // id even when several vertices show it.
        Map<Long, SymbolImpl> symbols = new LinkedHashMap<>();
        for (ModelImpl m : models) {
            for (VertexImpl v : m.vertices()) {
                symbols.putIfAbsent(v.symbolId(), (SymbolImpl) v.getSymbol());
            }
        }
        w.writeStartElement("symbols");
        for (SymbolImpl s : symbols.values()) {
            w.writeStartElement("symbol");
            w.writeAttribute("uuid", s.getUUID());
            w.writeAttribute("type", s.getTypeID());
            // The variant is read straight from the symbol row and omitted when null.
            attr(w, "variant", c.db().one("SELECT variant_id FROM symbol WHERE id = ?", s.getID())[0]);
            attr(w, "prefix", s.getPrefix());
            attr(w, "referenceId", s.getReferenceID());
            writeTitles(w, s.titles(), languageUuids);
            for (Object[] r : c.db().query("SELECT t.uuid, a.fk_language, a.data FROM attribute a JOIN attribute_type t "
                    + "ON t.id = a.fk_attribute_type WHERE a.fk_symbol = ?", s.getID())) {
                String lang = languageUuids.get(Db.id(r[1]));
                // Attributes in unselected languages or without data are skipped.
                if (lang != null && r[2] != null) {
                    w.writeStartElement("attribute");
                    w.writeAttribute("type", (String) r[0]);
                    w.writeAttribute("lang", lang);
                    w.writeCharacters((String) r[2]);
                    w.writeEndElement();
                }
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeStartElement("models");
        for (ModelImpl m : models) {
            w.writeStartElement("model");
            w.writeAttribute("uuid", m.getUUID());
            w.writeAttribute("type", m.getTypeID());
            attr(w, "prefix", m.getPrefix());
            attr(w, "referenceId", m.referenceId);
            // The workflow state is written by its enum name.
            w.writeAttribute("workflowState", m.getWorkflowState().name());
            // The creator is written as a user id string and omitted when unknown.
            attr(w, "createdBy", m.getCreatedBy() == null ? null : m.getCreatedBy().getUserId());
            writeTitles(w, m.titles(), languageUuids);
            for (var layer : m.getLayers()) {
                // Background layers are not exported.
                if (layer.isBackgroundLayer()) {
                    continue;
                }
                w.writeEmptyElement("layer");
                // A layer is referenced by the UUID of its layer type.
                w.writeAttribute("uuid", layer.getLayerType().getUUID());
            }
            for (VertexImpl v : m.vertices()) {
                writeVertex(w, c, v, languageUuids);
            }
            for (EdgeImpl e : m.edges()) {
                w.writeStartElement("edge");
                w.writeAttribute("uuid", e.uuid());
                w.writeAttribute("type", e.getTypeID());
                Object[] r = c.db().one("SELECT router_id, path, label_x, label_y, label_width, label_height FROM edge WHERE id = ?",
                        e.id());
                attr(w, "router", r[0]);
                attr(w, "path", r[1]);
                // The label box is written only when label_x is set, as "x,y,width,height", for
                // example "10,20,80,16".
                if (r[2] != null) {
                    w.writeAttribute("label", r[2] + "," + r[3] + "," + r[4] + "," + r[5]);
                }
                // The ends refer to vertex UUIDs, which the vertex elements of the same model
                // carry.
                w.writeAttribute("from", e.getFrom().getUUID());
                w.writeAttribute("to", e.getTo().getUUID());
                w.writeAttribute("hideArrows", String.valueOf(e.isHideArrows()));
                w.writeAttribute("labelAlongLine", String.valueOf(e.isLabelAlongLine()));
                writeTitles(w, e.titles(), languageUuids);
                writeProperties(w, c.db().query("SELECT provider, pkey, pvalue FROM edge_property WHERE fk_edge = ?", e.id()));
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        // Closes "models", then the root "export" element.
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndDocument();
    }

    private static void writeVertex(XMLStreamWriter w, LocalRepositoryConnection c, VertexImpl v, Map<Long, String> languageUuids)
            throws XMLStreamException {
        // The LEFT JOIN keeps vertices that have no layer type; their layer UUID is null and attr
        // then omits it.
        Object[] r = c.db().one("SELECT s.uuid, l.uuid, v.x, v.y, v.width, v.height, v.z_order, v.owning FROM vertex v "
                + "JOIN symbol s ON s.id = v.fk_symbol LEFT JOIN layer_type l ON l.id = v.fk_layer_type WHERE v.id = ?", v.id());
        w.writeStartElement("vertex");
        w.writeAttribute("uuid", v.getUUID());
        w.writeAttribute("symbol", (String) r[0]);
        attr(w, "layer", r[1]);
        // Bounds as "x,y,width,height", for example "0,0,120,60".
        w.writeAttribute("bounds", r[2] + "," + r[3] + "," + r[4] + "," + r[5]);
        w.writeAttribute("zOrder", String.valueOf(r[6]));
        // Db.bool turns the stored number into true or false.
        w.writeAttribute("owning", String.valueOf(Db.bool(r[7])));
        for (Object[] l : c.db().query("SELECT fk_language, x, y, width, height FROM vertex_label WHERE fk_vertex = ?", v.id())) {
            String lang = languageUuids.get(Db.id(l[0]));
            if (lang != null) {
                w.writeEmptyElement("label");
                w.writeAttribute("lang", lang);
                w.writeAttribute("bounds", l[1] + "," + l[2] + "," + l[3] + "," + l[4]);
            }
        }
        writeProperties(w, c.db().query("SELECT provider, pkey, pvalue FROM vertex_property WHERE fk_vertex = ?", v.id()));
        w.writeEndElement();
    }

    private static void writeProperties(XMLStreamWriter w, List<Object[]> rows) throws XMLStreamException {
        for (Object[] p : rows) {
            w.writeStartElement("property");
            w.writeAttribute("provider", (String) p[0]);
            w.writeAttribute("key", (String) p[1]);
            // A null value is written as empty text.
            w.writeCharacters(p[2] == null ? "" : (String) p[2]);
            w.writeEndElement();
        }
    }

    private static void writeTitles(XMLStreamWriter w, Map<Long, String> titles, Map<Long, String> languageUuids)
            throws XMLStreamException {
        for (Map.Entry<Long, String> t : titles.entrySet()) {
            String lang = languageUuids.get(t.getKey());
            // Titles in unselected languages and null titles are skipped.
            if (lang != null && t.getValue() != null) {
                w.writeStartElement("title");
                w.writeAttribute("lang", lang);
                w.writeCharacters(t.getValue());
                w.writeEndElement();
            }
        }
    }

    private static void attr(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        // A null value leaves the attribute out instead of writing "null".
        if (value != null) {
            w.writeAttribute(name, value.toString());
        }
    }
}
