/*
 * Builds an in-memory DOM tree from a RepositoryConfigurationImpl and serialises it to the stream.
 * createOutput fills one root element with sections in a fixed order: settings, pattern gap,
 * model, object and relation types, symbol and frame sizes, recommendations, paper layouts,
 * swimlanes, quickdraw, and export data when there is some. It then runs an identity transform
 * into the stream. The static helpers write the repeated shapes (insets, sizes, quickdraw
 * attachments and buttons), and every element is created through add, which attaches it to its
 * parent at once. Failures of the XML parser or transformer reach the caller as IOException.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawAttachment;
import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawButton;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.Recommendation;

/**
 * Writes a repository configuration as the XML that {@link RepositoryConfigurationFactory} reads, in UTF-8 and
 * in the current format version.
 */
public class RepositoryConfigurationWriter {

    /**
     * The caller owns this stream; createOutput flushes it but never closes it, so several writes
     * or a surrounding archive entry can share it.
     */
    private final OutputStream out;

    public RepositoryConfigurationWriter(OutputStream out) {
        this.out = out;
    }

    /** Writes the configuration to the stream given to the constructor; the stream is left open. */
    public void createOutput(RepositoryConfigurationImpl config) throws IOException {
        // The DOM builder is only used to make an empty Document, so a
        // ParserConfigurationException is wrapped rather than declared, keeping IOException as the
        // single failure type of createOutput.
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
        // A null parent makes add append the element to the document itself, which makes it the
        // single root; every later section hangs below it.
        Element root = add(doc, null, "repositoryconfiguration");
        // The root records the factory's current version, so a file written here is always stamped
        // as the newest format regardless of which version it was read from.
        root.setAttribute("version", Integer.toString(RepositoryConfigurationFactory.CURRENT_VERSION));

        Element settings = add(doc, root, "settings");
        settings.setAttribute("referenceid", Boolean.toString(config.referenceID));
        settings.setAttribute("forcemodelreferenceid", Boolean.toString(config.forceModelReferenceID));
        settings.setAttribute("forcesymbolreferenceid", Boolean.toString(config.forceSymbolReferenceID));
        settings.setAttribute("lists", Boolean.toString(config.lists));
        settings.setAttribute("language", Boolean.toString(config.language));
        settings.setAttribute("layers", Boolean.toString(config.layers));
        settings.setAttribute("revisions", Boolean.toString(config.revisions));
        settings.setAttribute("editlockedrevisions", Boolean.toString(config.editLockedRevisions));
        settings.setAttribute("centerrelations", Boolean.toString(config.centerRelations));
        settings.setAttribute("documentresponsible", Boolean.toString(config.documentResponsible));
        settings.setAttribute("breakdownsymbols", Boolean.toString(config.breakdownSymbols));
        settings.setAttribute("copybreakdownattributes", Boolean.toString(config.copyBreakdownattributes));
        settings.setAttribute("labelfont", config.labelDefaultFont);
        settings.setAttribute("labelfontsize", Integer.toString(config.defaultFontSize));
        settings.setAttribute("labelfontediting", Boolean.toString(config.labelFontEditingOn));
        settings.setAttribute("descriptionfontediting", Boolean.toString(config.descriptionFontEditingOn));
        settings.setAttribute("documentfontediting", Boolean.toString(config.documentFontEditingOn));
        settings.setAttribute("gridsize", Integer.toString(config.gridSize));
        settings.setAttribute("gridforced", Boolean.toString(config.gridForced));
        // The pattern gap has no attributes of its own; setInsets writes its four sides as top,
        // left, bottom and right attributes.
        setInsets(add(doc, root, "patterngap"), config.patternGap);

        Element modelTypes = add(doc, root, "modeltypes");
        // Each map key becomes one modeltype element, with one objecttype child per member of its
        // set; a key mapped to an empty set still yields a modeltype element with no children.
        for (Map.Entry<String, Set<String>> entry : config.modelTypes.entrySet()) {
            Element modelType = add(doc, modelTypes, "modeltype");
            modelType.setAttribute("id", entry.getKey());
            for (String objectType : entry.getValue()) {
                add(doc, modelType, "objecttype").setAttribute("id", objectType);
            }
        }
        Element objectTypes = add(doc, root, "objecttypes");
        for (String id : config.objectTypes) {
            Element objectType = add(doc, objectTypes, "objecttype");
            objectType.setAttribute("id", id);
            // The defaultvariant attribute is written only for object types that have an entry in
            // defaultVariants; a missing attribute means no default.
            if (config.defaultVariants.containsKey(id)) {
                objectType.setAttribute("defaultvariant", config.defaultVariants.get(id));
            }
            // getOrDefault with an empty set means object types without disabled variants get no
            // disabledvariant children, instead of failing on a missing map entry.
            for (String variant : config.disabledVariants.getOrDefault(id, Set.of())) {
                add(doc, objectType, "disabledvariant").setAttribute("id", variant);
            }
        }
        Element relationTypes = add(doc, root, "relationtypes");
        for (String id : config.relationTypes) {
            add(doc, relationTypes, "relationtype").setAttribute("id", id);
        }
        // Symbol and frame sizes share writeSizes; only the element name differs, so both lists
        // have the same type, width, height and editable attributes.
        writeSizes(doc, add(doc, root, "symbolsizes"), "symbolsize", config.symbolSizes);
        writeSizes(doc, add(doc, root, "framesizes"), "framesize", config.frameSizes);

        Element recommendations = add(doc, root, "recommendations");
        recommendations.setAttribute("forced", Boolean.toString(config.recommendationsForced));
        // Only the map's values are written; each recommendation carries its own from and to,
        // which is enough for a reader to rebuild the key.
        for (Recommendation rec : config.recommendations.values()) {
            Element recommendation = add(doc, recommendations, "recommendation");
            recommendation.setAttribute("from", rec.from());
            recommendation.setAttribute("to", rec.to());
            // A null default relation is expressed by leaving the attribute out, since
            // setAttribute can only store a string.
            if (rec.defaultRelation() != null) {
                recommendation.setAttribute("default", rec.defaultRelation());
            }
            for (String relation : rec.getAllowedRelations(false)) {
                add(doc, recommendation, "relation").setAttribute("id", relation);
            }
        }

        Element paperLayouts = add(doc, root, "paperlayouts");
        paperLayouts.setAttribute("enabled", Boolean.toString(config.paperLayoutEnabled));
        for (IPaperLayout layout : config.paperLayouts) {
            Element paperLayout = add(doc, paperLayouts, "paperlayout");
            paperLayout.setAttribute("name", layout.getName());
            // The default attribute appears only on the default layout; every other layout omits
            // it rather than writing "false".
            if (layout.isDefault()) {
                paperLayout.setAttribute("default", "true");
            }
            paperLayout.setAttribute("unit", layout.getUnit());
            Element margin = add(doc, paperLayout, "margin");
            // number drops a trailing ".0", so a margin of 10.0 is written as "10" while 12.5
            // stays "12.5".
            margin.setAttribute("left", number(layout.getMargin().getLeft()));
            margin.setAttribute("right", number(layout.getMargin().getRight()));
            margin.setAttribute("top", number(layout.getMargin().getTop()));
            margin.setAttribute("bottom", number(layout.getMargin().getBottom()));
            // A paper size is written as either a predefinedsize or a customsize child; a size
            // that is neither type produces no size child at all.
            if (layout.getPaperSize() instanceof PredefinedPaperSize predefined) {
                Element size = add(doc, paperLayout, "predefinedsize");
                size.setAttribute("id", predefined.getId());
                size.setAttribute("orientation", predefined.getOrientation());
            } else if (layout.getPaperSize() instanceof CustomPaperSize custom) {
                Element size = add(doc, paperLayout, "customsize");
                size.setAttribute("width", number(custom.getWidth()));
                size.setAttribute("height", number(custom.getHeigth()));
            }
        }

        Element swimlanes = add(doc, root, "swimlanes");
        swimlanes.setAttribute("editable", Boolean.toString(config.swimlanesEditable));
        for (ISwimlaneSetting setting : config.swimlaneSettings) {
            Element swimlane = add(doc, swimlanes, "swimlane");
            swimlane.setAttribute("objecttype", setting.getObjectType());
            for (ISwimlaneRelation rel : setting.getRelations()) {
                Element relation = add(doc, swimlane, "relation");
                relation.setAttribute("objecttype", rel.getObjectType());
                relation.setAttribute("relationtype", rel.getRelationType());
                // The direction is optional: a null direction writes no attribute, so the reader
                // has to treat its absence as the null case.
                if (rel.getRelationDirection() != null) {
                    relation.setAttribute("direction", rel.getRelationDirection());
                }
            }
        }

        Element quickdraw = add(doc, root, "quickdraw");
        quickdraw.setAttribute("enabled", Boolean.toString(config.quickdrawOn));
        QuickdrawSettings quickdrawSettings = config.quickdrawSettings;
        // The distance to a new symbol reuses the insets layout; the default attachments follow
        // it, then one override element per model type key, each holding that type's attachments.
        setInsets(add(doc, quickdraw, "distance"), quickdrawSettings.getDistanceToNewSymbol());
        writeAttachments(doc, add(doc, quickdraw, "default"), quickdrawSettings.getDefault());
        for (Map.Entry<String, List<QuickdrawAttachment>> entry : quickdrawSettings.getOverrides().entrySet()) {
            Element override = add(doc, quickdraw, "override");
            override.setAttribute("modeltype", entry.getKey());
            writeAttachments(doc, override, entry.getValue());
        }

        // Export data is optional; when present its bytes go in as Base64 text, so binary content
        // survives inside the XML text node.
        if (config.exportData != null) {
            Element exportData = add(doc, root, "exportdata");
            exportData.setAttribute("createlanguages", Boolean.toString(config.createLanguagesFromExportData));
            exportData.setTextContent(Base64.getEncoder().encodeToString(config.exportData));
        }

        try {
            // A transformer made without a stylesheet copies the DOM unchanged; the encoding and
            // indentation options only shape the serialised text, with each nesting level indented
            // by two spaces.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
        // The transformer writes to the stream directly; the flush pushes buffered output through
        // while leaving the stream open for the caller.
        out.flush();
    }

    /**
     * Each attachment becomes one element tagged with its source type; the buttons of all four
     * sides are written into that same element, top, left, bottom then right, and told apart by
     * their side attribute.
     */
    private static void writeAttachments(Document doc, Element parent, List<QuickdrawAttachment> attachments) {
        for (QuickdrawAttachment att : attachments) {
            Element attachment = add(doc, parent, "attachment");
            attachment.setAttribute("source", att.getSourceType());
            writeButtons(doc, attachment, "top", att.getTop());
            writeButtons(doc, attachment, "left", att.getLeft());
            writeButtons(doc, attachment, "bottom", att.getBottom());
            writeButtons(doc, attachment, "right", att.getRight());
        }
    }

    /**
     * reverse is written only when true, so a button without the attribute is read as not
     * reversed.
     */
    private static void writeButtons(Document doc, Element attachment, String side, List<QuickdrawButton> buttons) {
        for (QuickdrawButton b : buttons) {
            Element button = add(doc, attachment, "button");
            button.setAttribute("side", side);
            button.setAttribute("output", b.getOutputType());
            button.setAttribute("edge", b.getEdgeType());
            if (b.isReverse()) {
                button.setAttribute("reverse", "true");
            }
        }
    }

    /**
     * name is the element tag for each entry; the map key goes into the type attribute and the
     * size's width, height and editable flag follow as attributes.
     */
    private static void writeSizes(Document doc, Element parent, String name, Map<String, ISymbolSize> sizes) {
        for (Map.Entry<String, ISymbolSize> entry : sizes.entrySet()) {
            Element size = add(doc, parent, name);
            size.setAttribute("type", entry.getKey());
            size.setAttribute("width", Integer.toString(entry.getValue().getWidth()));
            size.setAttribute("height", Integer.toString(entry.getValue().getHeight()));
            size.setAttribute("editable", Boolean.toString(entry.getValue().isEditable()));
        }
    }

    /**
     * All four sides are written as plain integers, in the order top, left, bottom, right.
     */
    private static void setInsets(Element e, Insets insets) {
        e.setAttribute("top", Integer.toString(insets.top));
        e.setAttribute("left", Integer.toString(insets.left));
        e.setAttribute("bottom", Integer.toString(insets.bottom));
        e.setAttribute("right", Integer.toString(insets.right));
    }

    /** A float without a needless ".0". */
    private static String number(float value) {
        // rint returns its argument unchanged for whole values, so 3.0f passes the test and prints
        // as "3" through the int cast, while 3.25f fails it and prints as "3.25".
        return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
    }

    /**
     * Creating an element does not insert it; this helper appends it straight away, to the
     * document when parent is null and otherwise to parent, and returns it so attributes can be
     * set.
     */
    private static Element add(Document doc, Element parent, String name) {
        Element element = doc.createElement(name);
        if (parent == null) {
            doc.appendChild(element);
        } else {
            parent.appendChild(element);
        }
        return element;
    }
}
