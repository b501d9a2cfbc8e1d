/*
 * Reads the data entry of an export zip as an XML DOM and copies its content into the current
 * workspace of the local repository. createConfig checks that the entry exists and, by default,
 * parses it. The returned Config exposes the file's languages, layer types and model count, so the
 * caller can set mappings and options before runImport. runImport works in a fixed order of
 * languages, layer types, attribute types, symbols and then models, because each later step looks
 * up the earlier steps' results by the UUIDs used in the file. Progress goes to the callback, with
 * symbols taking 0 to 50 percent and models 50 to 100.
 */
package se.pelrabex.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * Imports ".bmt" export files (see {@link ExportServiceImpl}) into the workspace of the open local
 * repository. Models and symbols already there (same UUID) are overwritten when asked, else kept; as
 * copies they get new UUIDs.
 */
public class ImportServiceImpl implements MTImportService {

    private final StoreImpl store;

    public ImportServiceImpl(StoreImpl store) {
        this.store = store;
    }

    @Override
    public MTImportConfig createConfig(File file) throws IOException, XMLStreamException, SAXException {
        // The one-argument form always validates, which parses the whole data entry at once.
        return createConfig(file, true);
    }

    @Override
    public MTImportConfig createConfig(File file, boolean validate) throws IOException, XMLStreamException, SAXException {
        Config config = new Config(file);
        if (validate) {
            config.validateXMLFiles();
        }
        return config;
    }

    /**
     * Holds the zip file, the parsed document once read, and the choices made before import;
     * runImport reads these fields directly.
     */
    private static final class Config implements MTImportConfig {

        private final File file;
        /**
         * Null until data() parses the entry; after that the same Document is reused.
         */
        private Document data;
        private boolean alwaysOverwrite;
        private boolean createRevisions;
        private boolean importCopies;
        private boolean keepUsers;
        private Map<String, MTLanguage> languageMapping = new HashMap<>();
        private Map<String, MTLayerType> layerTypeMapping = new HashMap<>();

        Config(File file) throws IOException {
            this.file = file;
            // This only checks that the entry exists; the zip is closed again and the entry is
            // parsed later by data().
            try (ZipFile zip = new ZipFile(file)) {
                if (zip.getEntry(ExportServiceImpl.DATA_ENTRY) == null) {
                    throw new IOException(file + " holds no " + ExportServiceImpl.DATA_ENTRY);
                }
            }
        }

        /**
         * Synchronized so that concurrent callers parse the entry only once; the zip is reopened
         * for that single read.
         */
        private synchronized Document data() throws IOException, SAXException {
            if (data == null) {
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry entry = zip.getEntry(ExportServiceImpl.DATA_ENTRY);
                    try (InputStream in = zip.getInputStream(entry)) {
                        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                        // Any DOCTYPE declaration makes the parse fail with a SAXException instead
                        // of being processed.
                        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        data = f.newDocumentBuilder().parse(in);
                    }
                } catch (ParserConfigurationException ex) {
                    throw new IOException(ex);
                }
            }
            return data;
        }

        /**
         * Turns read failures into IllegalStateException for the accessors here that declare no
         * checked exceptions.
         */
        private Document dataUnchecked() {
            try {
                return data();
            } catch (IOException | SAXException ex) {
                throw new IllegalStateException("Could not read " + file, ex);
            }
        }

        @Override
        public boolean isCompatibleVersion() {
            // A missing or non-numeric version fails parseInt and gives false. For example,
            // version 3 is compatible when FORMAT_VERSION is 3 or more.
            String version = dataUnchecked().getDocumentElement().getAttribute("version");
            try {
                return Integer.parseInt(version) <= ExportServiceImpl.FORMAT_VERSION;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        @Override
        public void validateXMLFiles() throws IOException, SAXException {
            validateXMLFiles(p -> { });
        }

        /** Reads the content of the file, which checks that it is well-formed, and reports 0 and 100 percent. */
        @Override
        public void validateXMLFiles(IntConsumer progress) throws IOException, SAXException {
            progress.accept(0);
            // Parsing already proves the entry is well-formed; the root tag must also be export.
            if (!"export".equals(data().getDocumentElement().getTagName())) {
                throw new SAXException(file + " is not an export file");
            }
            progress.accept(100);
        }

        @Override
        public Optional<Integer> getModelCount() {
            // Counts every model element at any depth, not only direct children of the root.
            return Optional.of(dataUnchecked().getElementsByTagName("model").getLength());
        }

        @Override
        public List<MTLanguage> getImportFileLanguages() {
            List<MTLanguage> list = new ArrayList<>();
            for (Element e : elements(dataUnchecked().getDocumentElement(), "language")) {
                // Builds unstored language objects from the file's attributes alone; an absent
                // hyphenation attribute becomes null through attr.
                list.add(LanguageImpl.detached(e.getAttribute("uuid"), e.getAttribute("title"),
                        new MTLocale(e.getAttribute("language"), e.getAttribute("country")), attr(e, "hyphenation"),
                        Boolean.parseBoolean(e.getAttribute("default"))));
            }
            return list;
        }

        @Override
        public List<MTLayerType> getImportFileLayerTypes() throws XMLStreamException, IOException {
            List<MTLayerType> list = new ArrayList<>();
            for (Element e : elements(dataUnchecked().getDocumentElement(), "layerType")) {
                // parseInt throws NumberFormatException when a layer type has no numeric zOrder.
                list.add(LayerTypeImpl.detached(e.getAttribute("uuid"), e.getAttribute("title"), attr(e, "modelType"),
                        attr(e, "symbolTypes"), Integer.parseInt(e.getAttribute("zOrder"))));
            }
            return list;
        }

        @Override
        public String getDefaultColorSchemeTitle() {
            return attr(dataUnchecked().getDocumentElement(), "colorScheme");
        }

        @Override
        public void setAlwaysOverwrite(boolean alwaysOverwrite) {
            this.alwaysOverwrite = alwaysOverwrite;
        }

        @Override
        public void setCreateRevisions(boolean createRevisions) {
            this.createRevisions = createRevisions;
        }

        @Override
        public void setImportCopies(boolean importCopies) {
            this.importCopies = importCopies;
        }

        /** Keeps the creator a model has in the import file, when that user is known here. */
        @Override
        public void setKeepUsersFromImportFile(boolean keepUsers) {
            this.keepUsers = keepUsers;
        }

        @Override
        public void setLanguageMapping(Map<String, MTLanguage> mapping) {
            // The map is copied, so later changes to the caller's map do not affect the import.
            this.languageMapping = new HashMap<>(mapping);
        }

        @Override
        public void setLayerTypeMapping(Map<String, MTLayerType> mapping) {
            this.layerTypeMapping = new HashMap<>(mapping);
        }
    }

    @Override
    public void runImport(MTImportConfig importConfig, MTImportCallback callback) throws IOException, XMLStreamException,
            SAXException {
        Config config = (Config) importConfig;
        // If validation was skipped, the entry is parsed here.
        Element root = config.data().getDocumentElement();
        LocalRepositoryConnection c = store.local();
        WorkspaceImpl workspace = (WorkspaceImpl) store.getCurrentWorkspace();

        callback.update("Languages", true, 0);
        Map<String, LanguageImpl> languages = new HashMap<>();
        for (Element e : elements(root, "language")) {
            String uuid = e.getAttribute("uuid");
            MTLanguage mapped = config.languageMapping.get(uuid);
            // A mapping is used only when it is a bound LanguageImpl; one with ID 0 is saved first
            // so it gets a row.
            LanguageImpl target = mapped instanceof LanguageImpl l && l.isBound() ? l : null;
            if (target != null && target.getID() == 0) {
                target.save();
            }
            // With no mapping at all, a local language with the same UUID is used. A mapping to
            // any other object leaves the language unresolved, so titles and attributes in that
            // language are skipped.
            if (target == null && mapped == null) {
                target = LanguageImpl.findAll(c).stream().filter(x -> x.getUUID().equals(uuid)).findFirst().orElse(null);
            }
            if (target != null) {
                languages.put(uuid, target);
            }
        }

        Map<String, LayerTypeImpl> layerTypes = new HashMap<>();
        for (Element e : elements(root, "layerType")) {
            String uuid = e.getAttribute("uuid");
            MTLayerType mapped = config.layerTypeMapping.get(uuid);
            // Layer types without a mapping are skipped, and model layers or vertices that name
            // them get no layer.
            if (mapped == null) {
                continue;
            }
            // The mapped type is looked up locally by its own UUID, and a saved copy is made when
            // it is absent. The cast requires the mapped object to be a LayerTypeImpl.
            LayerTypeImpl target = LayerTypeImpl.findByUuid(c, mapped.getUUID());
            if (target == null) {
                target = ((LayerTypeImpl) mapped).copyTo(c);
                target.save();
            }
            layerTypes.put(uuid, target);
        }

        Map<String, AttributeTypeImpl> attributeTypes = new HashMap<>();
        for (Element e : elements(root, "attributeType")) {
            String uuid = e.getAttribute("uuid");
            // Attribute types need no mapping: they are matched by UUID and created, with an added
            // event, when missing.
            AttributeTypeImpl type = AttributeTypeImpl.findAll(c).stream().filter(t -> t.getUUID().equals(uuid)).findFirst()
                    .orElse(null);
            if (type == null) {
                type = AttributeTypeImpl.create(c, uuid, e.getAttribute("title"), e.getAttribute("dataType"), attr(e, "refinement"));
                c.store().fireAttributeTypeAdded(type);
            }
            attributeTypes.put(uuid, type);
        }

        List<Element> symbolElements = elements(root, "symbol");
        Map<String, SymbolImpl> symbols = new HashMap<>();
        int done = 0;
        for (Element e : symbolElements) {
            // For example, with 4 symbols the updates are 0, 12, 25 and 37 after integer division.
            callback.update("Symbols", false, 50 * done++ / Math.max(1, symbolElements.size()));
            String uuid = e.getAttribute("uuid");
            // With importCopies no existing symbol is looked up, so every symbol is created under
            // a random UUID. The map key stays the file's UUID so that vertices still find it.
            SymbolImpl existing = config.importCopies ? null : SymbolImpl.find(c, "uuid = ? AND fk_workspace = ?", uuid, workspace.getID())
                    .stream().findFirst().orElse(null);
            // Existing symbols that are not overwritten still go into the map so that models can
            // place them.
            if (existing != null && !config.alwaysOverwrite) {
                symbols.put(uuid, existing);
                continue;
            }
            // An overwritten symbol keeps its object and UUID; only its fields, titles and
            // attributes are set again from the file.
            SymbolImpl s = existing != null ? existing : (SymbolImpl) workspace.createSymbol(
                    Types.variant(e.getAttribute("type"), attr(e, "variant")), config.importCopies ? UUID.randomUUID().toString() : uuid);
            // Attributes absent in the file set these fields to null, including on an overwritten
            // symbol.
            s.prefix = attr(e, "prefix");
            s.referenceId = attr(e, "referenceId");
            for (Element t : elements(e, "title")) {
                LanguageImpl l = languages.get(t.getAttribute("lang"));
                if (l != null) {
                    s.setTitle(l, t.getTextContent());
                }
            }
            for (Element a : elements(e, "attribute")) {
                LanguageImpl l = languages.get(a.getAttribute("lang"));
                AttributeTypeImpl type = attributeTypes.get(a.getAttribute("type"));
                if (l != null && type != null) {
                    s.getAttribute(type).setData(l, a.getTextContent());
                }
            }
            // New symbols are reported through entityCreated; overwritten ones get an Import
            // revision only when createRevisions is set.
            s.save();
            if (existing == null) {
                callback.entityCreated(MTSymbol.class, s);
            } else if (config.createRevisions) {
                s.createRevision().performOperation("Import");
            }
            symbols.put(uuid, s);
        }

        List<Element> modelElements = elements(root, "model");
        done = 0;
        for (Element e : modelElements) {
            // For example, with 4 models the updates are 50, 62, 75 and 87, followed by 100 for
            // Done.
            callback.update("Models", false, 50 + 50 * done++ / Math.max(1, modelElements.size()));
            importModel(c, workspace, config, e, languages, layerTypes, symbols, callback);
        }
        callback.update("Done", false, 100);
    }

    private void importModel(LocalRepositoryConnection c, WorkspaceImpl workspace, Config config, Element e,
            Map<String, LanguageImpl> languages, Map<String, LayerTypeImpl> layerTypes, Map<String, SymbolImpl> symbols,
            MTImportCallback callback) {
        String uuid = e.getAttribute("uuid");
        // The lookup and the copy handling follow the same rules as for symbols.
        ModelImpl existing = config.importCopies ? null : ModelImpl.findOne(c, "uuid = ? AND fk_workspace = ?", uuid, workspace.getID());
        // An existing model that is not overwritten is left untouched, and none of its vertices or
        // edges are changed.
        if (existing != null && !config.alwaysOverwrite) {
            return;
        }
        ModelImpl m = existing != null ? existing : (ModelImpl) workspace.createModel(Types.modelType(e.getAttribute("type")),
                config.importCopies ? UUID.randomUUID().toString() : uuid);
        m.setPrefix(attr(e, "prefix"));
        m.setReferenceID(attr(e, "referenceId"));
        // valueOf throws when workflowState is missing or names no WorkflowState constant.
        m.setWorkflowState(WorkflowState.valueOf(e.getAttribute("workflowState")));
        // The creator is replaced only when keepUsers is set and an mt_user row matches the file's
        // createdBy value; otherwise the value from createModel stays.
        Object[] creator = config.keepUsers
                ? c.db().one("SELECT id FROM mt_user WHERE user_id = ?", e.getAttribute("createdBy")) : null;
        m.createdBy = creator == null ? m.createdBy : Db.idOrNull(creator[0]);
        for (Element t : elements(e, "title")) {
            LanguageImpl l = languages.get(t.getAttribute("lang"));
            if (l != null) {
                m.setTitle(l, t.getTextContent());
            }
        }
        for (Element l : elements(e, "layer")) {
            LayerTypeImpl type = layerTypes.get(l.getAttribute("uuid"));
            if (type != null) {
                m.addLayerType(type);
            }
        }
        // The model is saved here and again after its vertices and edges are added.
        m.save();
        // An overwritten model loses all its vertices before the file's ones are added. The loop
        // runs over a copy, so removeVertex does not change the list being iterated.
        if (existing != null) {
            for (VertexImpl v : new ArrayList<>(m.vertices())) {
                m.removeVertex(v);
            }
        }
        Map<String, VertexImpl> vertices = new HashMap<>();
        for (Element v : elements(e, "vertex")) {
            // Vertices whose symbol was not imported are skipped, and so are edges that touch
            // them.
            SymbolImpl symbol = symbols.get(v.getAttribute("symbol"));
            if (symbol == null) {
                continue;
            }
            // Bounds are "x,y,width,height"; for example, "10,20,100,40" gives a 100 by 40
            // rectangle at (10,20).
            Rectangle bounds = rect(v.getAttribute("bounds"));
            // The vertex is placed at the bounds' origin and then given the full bounds.
            VertexImpl vertex = (VertexImpl) m.addSymbol(symbol, new Point(bounds.x, bounds.y));
            vertex.setBounds(bounds);
            vertex.setZOrder(Integer.parseInt(v.getAttribute("zOrder")));
            LayerTypeImpl layer = layerTypes.get(attr(v, "layer"));
            if (layer != null) {
                m.moveVertexToLayerType(vertex, layer);
            }
            for (Element l : elements(v, "label")) {
                LanguageImpl language = languages.get(l.getAttribute("lang"));
                if (language != null) {
                    vertex.setLabelBounds(language, rect(l.getAttribute("bounds")));
                }
            }
            for (Element p : elements(v, "property")) {
                vertex.setProperty(p.getAttribute("provider"), p.getAttribute("key"), p.getTextContent());
            }
            vertex.save();
            // Keyed by the vertex UUID from the file so that the edge loop below can resolve from
            // and to.
            vertices.put(v.getAttribute("uuid"), vertex);
        }
        for (Element x : elements(e, "edge")) {
            VertexImpl from = vertices.get(x.getAttribute("from"));
            VertexImpl to = vertices.get(x.getAttribute("to"));
            if (from == null || to == null) {
                continue;
            }
            EdgeImpl edge = (EdgeImpl) m.addEdge(Types.edgeType(x.getAttribute("type")), from, to,
                    EdgeImpl.parsePath(attr(x, "path")));
            edge.setRouterId(attr(x, "router"));
            for (Element t : elements(x, "title")) {
                LanguageImpl l = languages.get(t.getAttribute("lang"));
                if (l != null) {
                    edge.setTitle(l, t.getTextContent());
                }
            }
            for (Element p : elements(x, "property")) {
                edge.setProperty(p.getAttribute("provider"), p.getAttribute("key"), p.getTextContent());
            }
            // Label bounds are set only when the label attribute exists. Missing hideArrows or
            // labelAlongLine attributes parse as false.
            edge.setLabel(attr(x, "label") == null ? null : rect(x.getAttribute("label")),
                    Boolean.parseBoolean(x.getAttribute("hideArrows")), Boolean.parseBoolean(x.getAttribute("labelAlongLine")));
            edge.save();
        }
        m.save();
        if (existing == null) {
            callback.entityCreated(MTModel.class, m);
        } else if (config.createRevisions) {
            m.createRevision().performOperation("Import");
        }
    }

    private static Rectangle rect(String text) {
        // Throws when the text has fewer than four parts or a part is not an integer.
        String[] v = text.split(",");
        return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** Returns the descendants of the element with the given tag, in document order. */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // For title, label, attribute and property only direct children are kept, so an edge's
            // titles are not applied to its model. Other tags such as vertex and edge match at any
            // depth.
            if (n.getParentNode() == parent || !"title".equals(tag) && !"label".equals(tag) && !"attribute".equals(tag)
                    && !"property".equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
