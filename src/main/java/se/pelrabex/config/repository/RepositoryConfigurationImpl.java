/*
 * Holds one repository configuration as mutable package-visible fields, which
 * RepositoryConfigurationFactory assigns after construction, and exposes them read-only through
 * IRepositoryConfiguration. The field initialisers are the values used for any section or
 * attribute the XML lacks. Collection getters return unmodifiable views of the live collections,
 * so callers see later changes made inside the package but cannot make changes themselves. Some
 * lookups fall back instead of returning null: symbol sizes to DEFAULT_SYMBOL_SIZE, frame sizes to
 * the symbol size, and unknown object-type pairs to an empty recommendation built on the fly.
 */
package se.pelrabex.config.repository;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The repository configuration as read by {@link RepositoryConfigurationFactory}, and written back by
 * {@link RepositoryConfigurationWriter}. The factory fills the fields; they keep the order of the XML.
 */
public class RepositoryConfigurationImpl implements IRepositoryConfiguration {

    /** The size of a symbol variant the configuration names no size for. */
    static final ISymbolSize DEFAULT_SYMBOL_SIZE = new SymbolSize(100, 60, true);

    /**
     * Set by the factory when the XML version is below CURRENT_VERSION; false for an instance
     * created any other way.
     */
    boolean updated;

    /**
     * The factory keeps these three values when the matching attributes are absent, while each
     * boolean flag is reassigned whenever a settings element exists.
     */
    String labelDefaultFont = "Dialog";
    int defaultFontSize = 10;
    int gridSize = 10;
    boolean gridForced;
    boolean referenceID;
    boolean forceModelReferenceID;
    boolean forceSymbolReferenceID;
    boolean lists;
    boolean language;
    boolean layers;
    boolean revisions;
    boolean editLockedRevisions;
    boolean centerRelations;
    boolean documentResponsible;
    boolean labelFontEditingOn;
    boolean descriptionFontEditingOn;
    boolean documentFontEditingOn;
    boolean breakdownSymbols;
    boolean copyBreakdownattributes;
    /**
     * getPatternGap returns this same Insets instance, not a copy.
     */
    Insets patternGap = new Insets(0, 0, 0, 0);

    /** Model type to the object types allowed in it. */
    final Map<String, Set<String>> modelTypes = new LinkedHashMap<>();
    /**
     * Filled from its own XML section; nothing checks it against the object types listed under
     * each model type.
     */
    final Set<String> objectTypes = new LinkedHashSet<>();
    /**
     * Only object types that name a default variant have an entry here.
     */
    final Map<String, String> defaultVariants = new LinkedHashMap<>();
    /**
     * Holds only non-empty sets; types without disabled variants are absent.
     */
    final Map<String, Set<String>> disabledVariants = new LinkedHashMap<>();
    final Set<String> relationTypes = new LinkedHashSet<>();
    /**
     * Both maps are keyed by variant name. getFrameSize falls back from frameSizes to symbolSizes.
     */
    final Map<String, ISymbolSize> symbolSizes = new LinkedHashMap<>();
    final Map<String, ISymbolSize> frameSizes = new LinkedHashMap<>();

    boolean recommendationsForced;
    /** (from, to) to the recommendation. */
    final Map<List<String>, Recommendation> recommendations = new LinkedHashMap<>();

    boolean paperLayoutEnabled;
    final List<IPaperLayout> paperLayouts = new ArrayList<>();

    boolean swimlanesEditable;
    final List<ISwimlaneSetting> swimlaneSettings = new ArrayList<>();

    boolean quickdrawOn;
    /**
     * Replaced as a whole when the XML has a quickdraw section. Otherwise it stays empty, with
     * zero distance.
     */
    QuickdrawSettings quickdrawSettings = new QuickdrawSettings(new Insets(0, 0, 0, 0), List.of(), Map.of());

    /**
     * Stays null when the XML has no exportdata element.
     */
    byte[] exportData;
    boolean createLanguagesFromExportData;

    /**
     * A single view, created at construction, that reads the fields each time it is called, so it
     * reflects whatever the factory assigns later.
     */
    private final IRecommendations recommendationsView = new IRecommendations() {
        @Override
        public boolean isForced() {
            return recommendationsForced;
        }

        @Override
        public IRecommendation getRecommendation(String fromObjectType, String toObjectType) {
            Recommendation recommendation = recommendations.get(List.of(fromObjectType, toObjectType));
            // A pair without an entry gets a fresh recommendation with no default and no
            // relations, so callers never receive null.
            return recommendation != null ? recommendation
                    : new Recommendation(fromObjectType, toObjectType, null, List.of());
        }
    };

    @Override
    public String getLabelDefaultFont() {
        return labelDefaultFont;
    }

    @Override
    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    @Override
    public int getGridSize() {
        return gridSize;
    }

    @Override
    public boolean isGridForced() {
        return gridForced;
    }

    @Override
    public boolean isReferenceID() {
        return referenceID;
    }

    @Override
    public boolean isForceModelReferenceID() {
        return forceModelReferenceID;
    }

    @Override
    public boolean isForceSymbolReferenceID() {
        return forceSymbolReferenceID;
    }

    @Override
    public boolean isLists() {
        return lists;
    }

    @Override
    public boolean isLanguage() {
        return language;
    }

    @Override
    public boolean isLayers() {
        return layers;
    }

    @Override
    public boolean isRevisions() {
        return revisions;
    }

    @Override
    public boolean isEditLockedRevisions() {
        return editLockedRevisions;
    }

    @Override
    public boolean isCenterRelations() {
        return centerRelations;
    }

    @Override
    public boolean isDocumentResponsible() {
        return documentResponsible;
    }

    @Override
    public boolean isDescriptionFontEditingOn() {
        return descriptionFontEditingOn;
    }

    @Override
    public boolean isDocumentFontEditingOn() {
        return documentFontEditingOn;
    }

    @Override
    public boolean isLabelFontEditingOn() {
        return labelFontEditingOn;
    }

    @Override
    public boolean isBreakdownSymbols() {
        return breakdownSymbols;
    }

    @Override
    public boolean isCopyBreakdownattributes() {
        return copyBreakdownattributes;
    }

    @Override
    public boolean isSwimlanesEditable() {
        return swimlanesEditable;
    }

    @Override
    public List<ISwimlaneSetting> getSwimlaneSettings() {
        // Returns a view over the live list, not a snapshot.
        return Collections.unmodifiableList(swimlaneSettings);
    }

    @Override
    public Insets getPatternGap() {
        return patternGap;
    }

    @Override
    public boolean isQuickdrawOn() {
        return quickdrawOn;
    }

    @Override
    public QuickdrawSettings getQuickdrawSettings() {
        return quickdrawSettings;
    }

    @Override
    public IRecommendations getRecommendations() {
        return recommendationsView;
    }

    @Override
    public Set<String> getAvailableModelTypes() {
        // A key-set view, so model types keep the XML order.
        return Collections.unmodifiableSet(modelTypes.keySet());
    }

    @Override
    public Set<String> getAvailableObjectTypes() {
        return Collections.unmodifiableSet(objectTypes);
    }

    @Override
    public Set<String> getAvailableObjectTypes(String modelType) {
        // An unknown model type gives an empty set, not null.
        return Collections.unmodifiableSet(modelTypes.getOrDefault(modelType, Set.of()));
    }

    @Override
    public Set<String> getAvailableRelationTypes() {
        return Collections.unmodifiableSet(relationTypes);
    }

    @Override
    public ISymbolSize getSymbolSize(String variant) {
        return symbolSizes.getOrDefault(variant, DEFAULT_SYMBOL_SIZE);
    }

    @Override
    public ISymbolSize getFrameSize(String variant) {
        ISymbolSize size = frameSizes.get(variant);
        // Falls back from frame size to symbol size to the general default. For example, a variant
        // with only a symbol size of 80×40 gets an 80×40 frame, and a variant with neither gets
        // 100×60.
        return size != null ? size : getSymbolSize(variant);
    }

    @Override
    public String getDefaultAltSymbol(String objectType) {
        return defaultVariants.get(objectType);
    }

    @Override
    public Set<String> getDisabledAltSymbols(String objectType) {
        Set<String> disabled = disabledVariants.get(objectType);
        // Keeps null distinct from empty: null means the type lists no disabled variants.
        return disabled == null ? null : Collections.unmodifiableSet(disabled);
    }

    @Override
    public boolean isPaperLayoutEnabled() {
        return paperLayoutEnabled;
    }

    @Override
    public List<IPaperLayout> getPaperLayouts() {
        return Collections.unmodifiableList(paperLayouts);
    }

    @Override
    public byte[] getExportData() {
        // Returns the stored array itself.
        return exportData;
    }

    @Override
    public boolean isCreateLanguagesFromExportData() {
        return createLanguagesFromExportData;
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    /** The relations recommended from one object type to another. */
    record Recommendation(String from, String to, String defaultRelation, List<String> relations)
            implements IRecommendation {

        /**
         * Builds a new list on each call. When requested, the default goes first; it is skipped
         * among the other relations, so it appears at most once. For example, with default "flow"
         * and relations [a, flow, b], true gives [flow, a, b] and false gives [a, b]. A default
         * missing from the relations is still added when includeDefault is true.
         */
        @Override
        public List<String> getAllowedRelations(boolean includeDefault) {
            List<String> result = new ArrayList<>();
            if (includeDefault && defaultRelation != null) {
                result.add(defaultRelation);
            }
            for (String relation : relations) {
                if (!relation.equals(defaultRelation)) {
                    result.add(relation);
                }
            }
            return result;
        }

        @Override
        public String getDefaultRelation() {
            return defaultRelation;
        }
    }

    /** A default size. */
    record SymbolSize(int width, int height, boolean editable) implements ISymbolSize {

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public boolean isEditable() {
            return editable;
        }
    }

    /** Paper margins. */
    record Margin(float left, float right, float top, float bottom) implements IMargin {

        @Override
        public float getLeft() {
            return left;
        }

        @Override
        public float getRight() {
            return right;
        }

        @Override
        public float getTop() {
            return top;
        }

        @Override
        public float getBottom() {
            return bottom;
        }
    }

    /** A named paper layout. */
    record PaperLayout(String name, boolean isDefault, String unit, IMargin margin, IPaperSize paperSize)
            implements IPaperLayout {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUnit() {
            return unit;
        }

        @Override
        public IMargin getMargin() {
            return margin;
        }

        @Override
        public IPaperSize getPaperSize() {
            return paperSize;
        }
    }

    /** The default relations of a swimlane of one object type. */
    record SwimlaneSetting(String objectType, List<ISwimlaneRelation> relations) implements ISwimlaneSetting {

        @Override
        public String getObjectType() {
            return objectType;
        }

        @Override
        public List<ISwimlaneRelation> getRelations() {
            return relations;
        }
    }

    /** One default relation of a swimlane. */
    record SwimlaneRelation(String objectType, String relationType, String relationDirection)
            implements ISwimlaneRelation {

        @Override
        public String getObjectType() {
            return objectType;
        }

        @Override
        public String getRelationType() {
            return relationType;
        }

        @Override
        public String getRelationDirection() {
            return relationDirection;
        }
    }
}
