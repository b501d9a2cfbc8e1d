/*
 * Turns the XML of a repository configuration into a new RepositoryConfigurationImpl, and reads
 * the configurations that ship with the program from the classpath. The int overload looks up a
 * built-in XML text through readResource and passes it, as UTF-8 bytes, to the stream overload.
 * That overload parses the document with DOM, checks the root tag, and fills the configuration
 * section by section. Small helpers read attributes with fallbacks and collect direct child
 * elements by tag name. Because an absent section yields an empty list, each section's loop simply
 * does nothing without null checks. Nothing is kept between calls, so each call returns an
 * independent configuration.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawAttachment;
import se.pelrabex.config.repository.QuickdrawSettings.QuickdrawButton;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.Margin;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.PaperLayout;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.Recommendation;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.SwimlaneRelation;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.SwimlaneSetting;
import se.pelrabex.config.repository.RepositoryConfigurationImpl.SymbolSize;

/**
 * Reads repository configurations from their XML, and gives the configurations that ship with the program:
 * the standard one (f486baf0-c231-11de-8a39-0800200c9a66) and the extended one
 * (f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d).
 */
public final class RepositoryConfigurationFactory {

    /** The version of the XML format; a configuration of an older version is marked updated when read. */
    static final int CURRENT_VERSION = 1;

    /**
     * Absolute classpath paths, because of the leading slash; readResource resolves them through
     * this class.
     */
    private static final String STANDARD_RESOURCE = "/repconfig/f486baf0-c231-11de-8a39-0800200c9a66.mtc";
    private static final String EXTENDED_RESOURCE = "/repconfig/f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d.mtc";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private RepositoryConfigurationFactory() {
    }

    /** The XML of the standard configuration. */
    public static String getStandardConfiguration() {
        // A missing resource raises IllegalStateException from readResource, not a checked
        // exception.
        return readResource(STANDARD_RESOURCE);
    }

    /** The XML of the extended configuration. */
    public static String getExtendedConfiguration() {
        return readResource(EXTENDED_RESOURCE);
    }

    /**
     * Reads a configuration that ships with the program.
     *
     * @param configuration 1 for the standard configuration, 2 for the extended one
     */
    public static RepositoryConfigurationImpl loadWritableConfiguration(int configuration)
            throws SAXException, ParserConfigurationException, IOException {
        // Any number other than 1 or 2, for example 0 or 3, is rejected with
        // IllegalArgumentException before anything is read.
        String xml = switch (configuration) {
            case 1 -> getStandardConfiguration();
            case 2 -> getExtendedConfiguration();
            default -> throw new IllegalArgumentException("No built-in repository configuration " + configuration);
        };
        // The resource text was decoded as UTF-8, so it is encoded back as UTF-8 and parsed by the
        // stream overload exactly as an external file would be.
        return loadWritableConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reads a configuration from its XML. */
    public static RepositoryConfigurationImpl loadWritableConfiguration(InputStream in)
            throws SAXException, ParserConfigurationException, IOException {
        // A null stream, such as getResourceAsStream gives for an absent resource, is reported as
        // an IOException rather than failing inside the parser.
        if (in == null) {
            throw new IOException("No repository configuration to read");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this parser feature on, a document that contains a DOCTYPE declaration makes parse
        // throw instead of being read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!root.getTagName().equals("repositoryconfiguration")) {
            // A well-formed XML document with another root element is refused here, before any
            // field of the configuration is set.
            throw new SAXException("Not a repository configuration: <" + root.getTagName() + ">");
        }
        RepositoryConfigurationImpl config = new RepositoryConfigurationImpl();
        int version = integer(root, "version", 0);
        // A missing version attribute counts as 0, so with CURRENT_VERSION 1 such a document is
        // marked updated; version="1" leaves updated false.
        config.updated = version < CURRENT_VERSION;

        Element settings = child(root, "settings");
        if (settings != null) {
            // bool reads a missing flag as false, so in a settings element without attributes
            // every one of these flags ends up false.
            config.referenceID = bool(settings, "referenceid");
            config.forceModelReferenceID = bool(settings, "forcemodelreferenceid");
            config.forceSymbolReferenceID = bool(settings, "forcesymbolreferenceid");
            config.lists = bool(settings, "lists");
            config.language = bool(settings, "language");
            config.layers = bool(settings, "layers");
            config.revisions = bool(settings, "revisions");
            config.editLockedRevisions = bool(settings, "editlockedrevisions");
            config.centerRelations = bool(settings, "centerrelations");
            config.documentResponsible = bool(settings, "documentresponsible");
            config.breakdownSymbols = bool(settings, "breakdownsymbols");
            config.copyBreakdownattributes = bool(settings, "copybreakdownattributes");
            if (settings.hasAttribute("labelfont")) {
                config.labelDefaultFont = settings.getAttribute("labelfont");
            }
            // When the attribute is absent, integer returns the value the new configuration
            // already holds, so the field keeps its initial value; gridSize below works the same
            // way.
            config.defaultFontSize = integer(settings, "labelfontsize", config.defaultFontSize);
            config.labelFontEditingOn = bool(settings, "labelfontediting");
            config.descriptionFontEditingOn = bool(settings, "descriptionfontediting");
            config.documentFontEditingOn = bool(settings, "documentfontediting");
            config.gridSize = integer(settings, "gridsize", config.gridSize);
            config.gridForced = bool(settings, "gridforced");
        }
        Element patternGap = child(root, "patterngap");
        if (patternGap != null) {
            config.patternGap = insets(patternGap);
        }

        // child gives null when there is no modeltypes element, and children then returns an empty
        // list, so this loop is skipped. The object type IDs keep their document order in the
        // LinkedHashSet.
        for (Element modelType : children(child(root, "modeltypes"), "modeltype")) {
            Set<String> objectTypes = new LinkedHashSet<>();
            for (Element objectType : children(modelType, "objecttype")) {
                objectTypes.add(objectType.getAttribute("id"));
            }
            config.modelTypes.put(modelType.getAttribute("id"), objectTypes);
        }
        for (Element objectType : children(child(root, "objecttypes"), "objecttype")) {
            String id = objectType.getAttribute("id");
            config.objectTypes.add(id);
            if (objectType.hasAttribute("defaultvariant")) {
                config.defaultVariants.put(id, objectType.getAttribute("defaultvariant"));
            }
            // disabledVariants only gets an entry for object types that list at least one
            // disabledvariant.
            List<Element> disabled = children(objectType, "disabledvariant");
            if (!disabled.isEmpty()) {
                Set<String> variants = new LinkedHashSet<>();
                for (Element variant : disabled) {
                    variants.add(variant.getAttribute("id"));
                }
                config.disabledVariants.put(id, variants);
            }
        }
        for (Element relationType : children(child(root, "relationtypes"), "relationtype")) {
            config.relationTypes.add(relationType.getAttribute("id"));
        }
        for (Element size : children(child(root, "symbolsizes"), "symbolsize")) {
            config.symbolSizes.put(size.getAttribute("type"), size(size));
        }
        for (Element size : children(child(root, "framesizes"), "framesize")) {
            config.frameSizes.put(size.getAttribute("type"), size(size));
        }

        Element recommendations = child(root, "recommendations");
        if (recommendations != null) {
            config.recommendationsForced = bool(recommendations, "forced");
            for (Element recommendation : children(recommendations, "recommendation")) {
                String from = recommendation.getAttribute("from");
                String to = recommendation.getAttribute("to");
                List<String> relations = new ArrayList<>();
                for (Element relation : children(recommendation, "relation")) {
                    relations.add(relation.getAttribute("id"));
                }
                // Recommendations are keyed by the (from, to) pair. A missing default attribute
                // becomes null through optional, and the relation list is stored as an
                // unmodifiable copy.
                config.recommendations.put(List.of(from, to),
                        new Recommendation(from, to, optional(recommendation, "default"), List.copyOf(relations)));
            }
        }

        Element paperLayouts = child(root, "paperlayouts");
        if (paperLayouts != null) {
            config.paperLayoutEnabled = bool(paperLayouts, "enabled");
            for (Element layout : children(paperLayouts, "paperlayout")) {
                Element margin = child(layout, "margin");
                Element predefined = child(layout, "predefinedsize");
                Element custom = child(layout, "customsize");
                IPaperSize paperSize;
                // A predefined size is used when present, even if a customsize element also
                // exists. A layout with neither makes the whole read fail.
                if (predefined != null) {
                    paperSize = new PredefinedPaperSize(predefined.getAttribute("id"),
                            predefined.getAttribute("orientation"));
                } else if (custom != null) {
                    paperSize = new CustomPaperSize(decimal(custom, "width"), decimal(custom, "height"));
                } else {
                    throw new SAXException("Paper layout '" + layout.getAttribute("name") + "' has no size");
                }
                // A layout without a margin element gets a margin of 0 on every side; a margin
                // with missing sides gets 0 for those sides through decimal.
                config.paperLayouts.add(new PaperLayout(layout.getAttribute("name"), bool(layout, "default"),
                        layout.getAttribute("unit"),
                        margin == null ? new Margin(0, 0, 0, 0)
                                : new Margin(decimal(margin, "left"), decimal(margin, "right"),
                                        decimal(margin, "top"), decimal(margin, "bottom")),
                        paperSize));
            }
        }

        Element swimlanes = child(root, "swimlanes");
        if (swimlanes != null) {
            config.swimlanesEditable = bool(swimlanes, "editable");
            for (Element swimlane : children(swimlanes, "swimlane")) {
                List<ISwimlaneRelation> relations = new ArrayList<>();
                for (Element relation : children(swimlane, "relation")) {
                    // The direction is optional and is stored as null when the attribute is
                    // absent.
                    relations.add(new SwimlaneRelation(relation.getAttribute("objecttype"),
                            relation.getAttribute("relationtype"), optional(relation, "direction")));
                }
                config.swimlaneSettings.add(new SwimlaneSetting(swimlane.getAttribute("objecttype"),
                        List.copyOf(relations)));
            }
        }

        Element quickdraw = child(root, "quickdraw");
        if (quickdraw != null) {
            config.quickdrawOn = bool(quickdraw, "enabled");
            Element distance = child(quickdraw, "distance");
            Map<String, List<QuickdrawAttachment>> overrides = new LinkedHashMap<>();
            for (Element override : children(quickdraw, "override")) {
                // Overrides are keyed by model type and keep document order in the LinkedHashMap.
                overrides.put(override.getAttribute("modeltype"), attachments(override));
            }
            // A missing distance element gives zero insets. A missing default element gives an
            // empty attachment list, because attachments goes through children, which accepts a
            // null parent.
            config.quickdrawSettings = new QuickdrawSettings(
                    distance == null ? new Insets(0, 0, 0, 0) : insets(distance),
                    attachments(child(quickdraw, "default")), overrides);
        }

        Element exportData = child(root, "exportdata");
        if (exportData != null) {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so Base64 text wrapped over several lines inside the element still decodes.
            config.exportData = Base64.getMimeDecoder().decode(exportData.getTextContent().trim());
            config.createLanguagesFromExportData = bool(exportData, "createlanguages");
        }
        return config;
    }

    /**
     * Builds one attachment per attachment child of the parent, or an empty list when the parent
     * is null.
     */
    private static List<QuickdrawAttachment> attachments(Element parent) {
        List<QuickdrawAttachment> result = new ArrayList<>();
        for (Element attachment : children(parent, "attachment")) {
            Map<String, List<QuickdrawButton>> sides = new LinkedHashMap<>();
            // All four sides are created up front, so each attachment gets four lists, and a side
            // with no buttons gets an empty one.
            for (String side : List.of("top", "left", "bottom", "right")) {
                sides.put(side, new ArrayList<>());
            }
            for (Element button : children(attachment, "button")) {
                List<QuickdrawButton> side = sides.get(button.getAttribute("side"));
                // A button whose side is not one of the four names, for example side="center",
                // finds no list and is dropped without an error.
                if (side != null) {
                    side.add(new QuickdrawButton(button.getAttribute("output"), button.getAttribute("edge"),
                            bool(button, "reverse")));
                }
            }
            result.add(new QuickdrawAttachment(attachment.getAttribute("source"), sides.get("top"),
                    sides.get("left"), sides.get("bottom"), sides.get("right")));
        }
        return result;
    }

    private static ISymbolSize size(Element e) {
        // A missing width or height becomes 0, and a missing editable flag becomes false.
        return new SymbolSize(integer(e, "width", 0), integer(e, "height", 0), bool(e, "editable"));
    }

    private static Insets insets(Element e) {
        // The arguments go in the order java.awt.Insets takes them: top, left, bottom, right.
        return new Insets(integer(e, "top", 0), integer(e, "left", 0), integer(e, "bottom", 0),
                integer(e, "right", 0));
    }

    private static boolean bool(Element e, String name) {
        // A missing attribute reads as an empty string, and parseBoolean accepts only "true" in
        // any letter case, so anything else, for example "yes", gives false.
        return Boolean.parseBoolean(e.getAttribute(name));
    }

    private static int integer(Element e, String name, int missing) {
        // The value is trimmed before parsing, so " 120 " gives 120. A non-numeric value throws
        // NumberFormatException, which ends the whole read.
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : missing;
    }

    private static float decimal(Element e, String name) {
        // A missing attribute gives 0; a value that is not a number throws NumberFormatException.
        return e.hasAttribute(name) ? Float.parseFloat(e.getAttribute(name).trim()) : 0f;
    }

    private static String optional(Element e, String name) {
        // Unlike getAttribute, this tells an absent attribute (null) apart from one that is
        // present.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        // When several elements share the name, only the first in document order is used and the
        // later ones are ignored.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Only direct children are examined, so an element with the same name nested deeper is not
     * found. A null parent gives an empty list.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        // The node list is walked sibling by sibling, keeping only Element nodes, so text and
        // comment nodes in between are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                result.add(element);
            }
        }
        return result;
    }

    private static String readResource(String resource) {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = RepositoryConfigurationFactory.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Read failures are rethrown unchecked, so the public getters need not declare
            // IOException.
            throw new UncheckedIOException(ex);
        }
    }
}
