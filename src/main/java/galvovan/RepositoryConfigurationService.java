/*
 * Adapts a repository configuration to the RepositoryConfiguration extension interface. The
 * constructor reads everything once, and later queries are answered from final fields and maps.
 * Configuration names such as "businessobject" are turned into type IDs such as BUSINESS_OBJECT by
 * asTypeID, which falls back to asVariantID for symbol variants, and the lookup maps are keyed by
 * those IDs. typeIDToConfigID keeps the reverse direction for the quickdraw lookups in
 * getMethodSupport. The maps are filled only during construction; getDefaultSwimlaneSettings
 * instead builds its result on each call from RepositoryConfigurationDudemeister.
 */
package galvovan;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.config.repository.IRecommendation;
import se.pelrabex.config.repository.IRecommendations;
import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.ISymbolSize;
import se.pelrabex.config.repository.QuickdrawSettings;
import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extensions.repoconfig.EdgeTypeWithDirection;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.mt.server.Pair;

/**
 * Implementation of the extension, using the {@link IRepositoryConfiguration}
 * as the source of the information.
 */
public class RepositoryConfigurationService implements RepositoryConfiguration
{
    /**
     * Model type IDs after asTypeID conversion, so a configured "processmodel" appears here as
     * PROCESS_MODEL.
     */
    private final Set<String> availableModelTypes;

    /**
     * Symbol type IDs from the configured object types, where "procedure" contributes both
     * ACTIVITY and PROCESS.
     */
    private final Set<String> availableSymbolTypes;
    /**
     * Model type ID to the symbol type IDs allowed in that model; a model missing here makes
     * getAvailableSymbolTypes(String) fall back to all symbol types.
     */
    private final Map<String, Set<String>> availableSymbolTypesPerModel = new HashMap<String, Set<String>>();

    private final Set<String> availableEdgeTypes;

    /**
     * Keyed by variant ID (for example MAN or GAUGE), not by configuration name, because one
     * configured size can cover several variants.
     */
    private final Map<String, SymbolSize> symbolSizes = new HashMap<String, SymbolSize>();

    /**
     * Same keying as symbolSizes, but filled from the configuration's frame sizes.
     */
    private final Map<String, SymbolSize> frameSizes = new HashMap<String, SymbolSize>();

    /**
     * Symbol type ID to the ID of its default variant; types without a configured default have no
     * entry.
     */
    private final Map<String, String> defaultVariants = new HashMap<String, String>();

    /**
     * Symbol type ID to the variant IDs switched off for it; types for which the configuration
     * returns null have no entry.
     */
    private final Map<String, Set<String>> disabledVariants = new HashMap<String, Set<String>>();

    // <(from, to), List<typeID>>
    private final Map<Pair<String, String>, List<String>> recommendedEdgeTypes = new HashMap<Pair<String, String>, List<String>>();

    // <(from, to), typeID>
    private final Map<Pair<String, String>, String> defaultEdgeTypes = new HashMap<Pair<String, String>, String>();

    /**
     * Every value from here to isEditLockedRevisions is copied once from the configuration, so
     * later changes to that configuration are not seen.
     */
    private final String labelDefaultFont;

    private final int defaultFontSize;

    private final int gridSize;

    private final boolean isReferenceID;

    private final boolean isForceModelReferenceID;

    private final boolean isForceSymbolReferenceID;

    private final boolean isLists;

    private final boolean isGridForced;

    private final boolean isLanguage;

    private final boolean isLayers;

    private final boolean isRevisions;

    private final boolean isCenterRelations;

    private final boolean isDocumentResponsible;

    private final boolean isDescriptionFontEditingOn;

    private final boolean isDocumentFontEditingOn;

    private final boolean isLabelFontEditingOn;

    private final boolean isEdgeRecommendationsForced;

    private final boolean isSwimlaneSettingsEditable;

    private final boolean isEditLockedRevisions;

    /**
     * Holds a clone, so the Insets is separate from the one the quickdraw settings return; the
     * getter hands out this same instance on every call.
     */
    private final Insets methodSupportGap;

    private final Insets patternGap;

    /**
     * Unlike the gap fields, the settings object itself is kept and queried on each
     * getMethodSupport call.
     */
    private final QuickdrawSettings quickdrawSettings;

    /**
     * Reverse of asTypeID for model, object and relation names, used to find quickdraw entries,
     * which use configuration names. When two names map to the same type ID, the later put
     * replaces the earlier one.
     */
    private final Map<String, String> typeIDToConfigID;

    /**
     * Used only to resolve symbol and edge type IDs into type objects when building preferred
     * outputs.
     */
    private final ExtensionsHelper helper;

    public RepositoryConfigurationService(final IRepositoryConfiguration config,
        final ExtensionsHelper helper)
    {
        // Each query on config is made here, so the configuration must be fully loaded before this
        // service is built.
        this.helper = helper;
        labelDefaultFont = config.getLabelDefaultFont();
        defaultFontSize = config.getDefaultFontSize();
        gridSize = config.getGridSize();
        isReferenceID = config.isReferenceID();
        isForceModelReferenceID = config.isForceModelReferenceID();
        isForceSymbolReferenceID = config.isForceSymbolReferenceID();
        isLists = config.isLists();
        isGridForced = config.isGridForced();
        isLanguage = config.isLanguage();
        isLayers = config.isLayers();
        isRevisions = config.isRevisions();
        isCenterRelations = config.isCenterRelations();
        isDocumentResponsible = config.isDocumentResponsible();
        isDescriptionFontEditingOn = config.isDescriptionFontEditingOn();
        isDocumentFontEditingOn = config.isDocumentFontEditingOn();
        isLabelFontEditingOn = config.isLabelFontEditingOn();
        isEdgeRecommendationsForced = config.getRecommendations().isForced();
        isSwimlaneSettingsEditable = config.isSwimlanesEditable();
        isEditLockedRevisions = config.isEditLockedRevisions();
        // Cloned so that changes made through getMethodSupportGap do not reach the quickdraw
        // settings object.
        methodSupportGap = (Insets)config.getQuickdrawSettings().getDistanceToNewSymbol().clone();
        patternGap = (Insets)config.getPatternGap().clone();
        quickdrawSettings = config.getQuickdrawSettings();

        typeIDToConfigID = new HashMap<String, String>();
        // Builds the reverse lookup first; the later steps only use asTypeID, which throws
        // IllegalArgumentException on any name it does not know, so one unknown name aborts
        // construction.
        for(final String configID : config.getAvailableModelTypes())
        {
            final String typeID;
            // This check is case-sensitive and catches only the exact uppercase "PROCEDURE", whose
            // type ID is taken from "activity". Any other name goes through asTypeID, which is
            // also case-sensitive.
            if(configID.equals("PROCEDURE"))
            {
                typeID = asTypeID("activity");
            }
            else
            {
                typeID = asTypeID(configID);
            }
            typeIDToConfigID.put(typeID, configID);
        }
        for(final String configID : config.getAvailableObjectTypes())
        {
            typeIDToConfigID.put(asTypeID(configID), configID);
        }
        for(final String configID : config.getAvailableRelationTypes())
        {
            typeIDToConfigID.put(asTypeID(configID), configID);
        }

        // add the accepted types to the lists
        availableModelTypes = asTypeIDSet(config.getAvailableModelTypes());
        availableSymbolTypes = asTypeIDSet(config.getAvailableObjectTypes());
        availableEdgeTypes = asTypeIDSet(config.getAvailableRelationTypes());

        // Builds one set per model, registered in the map before it is filled; a "procedure" entry
        // adds both ACTIVITY and PROCESS, in line with asTypeIDSet.
        for(final String modelType : config.getAvailableModelTypes())
        {
            final Set<String> types = new HashSet<String>();
            this.availableSymbolTypesPerModel.put(asTypeID(modelType), types);
            for(final String symbolType : config.getAvailableObjectTypes(modelType))
            {
                if(symbolType.equalsIgnoreCase("procedure"))
                {
                    types.add(asTypeID("activity"));
                    types.add(asTypeID("process"));
                }
                else
                {
                    types.add(asTypeID(symbolType));
                }
            }
        }

        // load sizes
        final Map<String, List<String>> variantMap = this.getConfigurationFrameworkVariantTypes();
        for(final String configVariant : variantMap.keySet())
        {
            // The result is used without a null check, so the configuration must give a size for
            // every key in the variant table.
            final ISymbolSize size = config.getSymbolSize(configVariant);
            for(final String actualVariant : variantMap.get(configVariant))
            {
                // Each variant gets its own SymbolSize, built from the same width, height and
                // editable flag.
                symbolSizes.put(actualVariant,
                    new SymbolSize(size.getWidth(), size.getHeight(), size.isEditable()));
            }
        }

        // load frame sizes
        for(final String configVariant : variantMap.keySet())
        {
            final ISymbolSize size = config.getFrameSize(configVariant);
            for(final String actualVariant : variantMap.get(configVariant))
            {
                frameSizes.put(actualVariant,
                    new SymbolSize(size.getWidth(), size.getHeight(), size.isEditable()));
            }
        }

        // add default variants
        for(final String symbolType : config.getAvailableObjectTypes())
        {
            // Skipped here because "procedure" stands for both ACTIVITY and PROCESS, so no single
            // default entry applies.
            if(symbolType.equalsIgnoreCase("procedure"))
            {
                continue;
            }
            final String variant = config.getDefaultAltSymbol(symbolType);
            if(variant != null)
            {
                // The variant name goes through asTypeID, so variant names like "man" reach the
                // asVariantID fallback and become MAN.
                defaultVariants.put(asTypeID(symbolType), asTypeID(variant));
            }
        }

        // add disabled variants
        for(final String symbolType : config.getAvailableObjectTypes())
        {
            // Unlike the default-variant loop, "procedure" is not skipped here; asTypeID turns it
            // into PROCESS.
            final Set<String> disabledInConfig = config.getDisabledAltSymbols(symbolType);
            if(disabledInConfig != null)
            {
                final Set<String> disabled = new HashSet<String>();
                for(final String configVariant : disabledInConfig)
                {
                    disabled.add(asTypeID(configVariant));
                }
                disabledVariants.put(asTypeID(symbolType), disabled);
            }
        }

        {
            // recommended edge types
            final IRecommendations recs = config.getRecommendations();
            final Set<String> allObjectTypes = config.getAvailableObjectTypes();
            // Visits every ordered pair of object types, self-pairs included, so n configured
            // types mean n*n recommendation lookups; the recommendation is used without a null
            // check.
            for(final String from : allObjectTypes)
            {
                for(final String to : allObjectTypes)
                {
                    final IRecommendation rec = recs.getRecommendation(from, to);
                    final List<String> allowed = rec.getAllowedRelations(true);
                    final String defaultRelation = rec.getDefaultRelation();
                    // A pair with no default relation gets no entry in either map, even if it has
                    // allowed relations; both maps therefore hold the same set of keys.
                    if(defaultRelation != null)
                    {
                        // One key object is shared by both maps, built from type IDs, so callers
                        // must query with type IDs and not configuration names.
                        final Pair<String, String> entry = new Pair<String, String>(asTypeID(from), asTypeID(to));
                        this.defaultEdgeTypes.put(entry, asTypeID(defaultRelation));
                        final List<String> edgeTypes = new ArrayList<String>();
                        for(final String id : allowed)
                        {
                            edgeTypes.add(asTypeID(id));
                        }
                        this.recommendedEdgeTypes.put(entry, edgeTypes);
                    }
                }
            }
        }
    }

    @Override
    public String getDefaultLabelFontName()
    {
        return this.labelDefaultFont;
    }

    @Override
    public int getDefaultLabelFontSize()
    {
        return this.defaultFontSize;
    }

    @Override
    public int getGridSize()
    {
        return this.gridSize;
    }

    @Override
    public boolean isReferenceIDEnabled()
    {
        return this.isReferenceID;
    }

    @Override
    public boolean isModelReferenceIDForced()
    {
        return this.isForceModelReferenceID;
    }

    @Override
    public boolean isSymbolReferenceIDForced()
    {
        return this.isForceSymbolReferenceID;
    }

    @Override
    public boolean isListsEnabled()
    {
        return this.isLists;
    }

    @Override
    public boolean isGridForced()
    {
        return this.isGridForced;
    }

    @Override
    public boolean isLanguagesEnabled()
    {
        return this.isLanguage;
    }

    @Override
    public boolean isLayersEnabled()
    {
        return this.isLayers;
    }

    @Override
    public boolean isRevisionsEnabled()
    {
        return this.isRevisions;
    }

    @Override
    public boolean isEditLockedRevisionsEnabled() {
        return this.isEditLockedRevisions;
    }

    @Override
    public boolean isCenterCenterRelationsEnabled()
    {
        return this.isCenterRelations;
    }

    @Override
    public boolean isDocumentResponsibleEnabled()
    {
        return this.isDocumentResponsible;
    }

    @Override
    public boolean isDescriptionFontsEditable()
    {
        return this.isDescriptionFontEditingOn;
    }

    @Override
    public boolean isDocumentFontsEditable()
    {
        return this.isDocumentFontEditingOn;
    }

    @Override
    public boolean isLabelFontsEditable()
    {
        return this.isLabelFontEditingOn;
    }

    @Override
    public Set<String> getAvailableModelTypes()
    {
        // Read-only view of the set built in the constructor; the set is never changed afterwards.
        return Collections.unmodifiableSet(this.availableModelTypes);
    }

    @Override
    public Set<String> getAvailableEdgeTypes()
    {
        return Collections.unmodifiableSet(this.availableEdgeTypes);
    }

    @Override
    public Set<String> getAvailableSymbolTypes()
    {
        return Collections.unmodifiableSet(this.availableSymbolTypes);
    }

    @Override
    public Set<String> getAvailableSymbolTypes(final String modelType)
    {
        // Expects a model type ID such as PROCESS_MODEL; an unknown or configuration-style name
        // silently yields all symbol types rather than an empty set.
        final Set<String> set = availableSymbolTypesPerModel.get(modelType);
        return set == null ? getAvailableSymbolTypes() : Collections.unmodifiableSet(set);
    }

    @Override
    public List<String> getRecommendedEdgeTypes(final String fromType, final String toType)
    {
        // Arguments must be type IDs, the form the constructor used for the keys.
        final List<String> result = recommendedEdgeTypes.get(new Pair<String, String>(fromType, toType));
        // A miss returns a new, modifiable empty list, while a hit returns a read-only view of the
        // stored list.
        return result == null ? new ArrayList<String>() : Collections.unmodifiableList(result);
    }

    @Override
    public String getDefaultEdgeType(final String fromType, final String toType)
    {
        // Returns null for a pair with no configured default relation; getRecommendedEdgeTypes
        // returns an empty list for the same pair.
        return defaultEdgeTypes.get(new Pair<String, String>(fromType, toType));
    }

    @Override
    public boolean isEdgeRecommendationsForced()
    {
        return isEdgeRecommendationsForced;
    }

    @Override
    public Dimension getDefaultSize(final String symbolVariant)
    {
        // Takes a variant ID such as FIGURE_FULL; a symbol type name that is not also a variant ID
        // returns null.
        final SymbolSize size = symbolSizes.get(symbolVariant);
        if(size == null)
        {
            return null;
        }
        // A new Dimension per call, so callers can change it without affecting the stored size.
        return new Dimension(size.width, size.height);
    }

    @Override
    public boolean isSizeEditable(final String symbolVariant)
    {
        final SymbolSize size = symbolSizes.get(symbolVariant);
        // A variant with no configured size counts as editable.
        return size == null || size.editable;
    }

    @Override
    public Dimension getDefaultFrameSize(final String symbolVariant)
    {
        final SymbolSize size = frameSizes.get(symbolVariant);
        if(size == null)
        {
            return null;
        }
        return new Dimension(size.width, size.height);
    }

    @Override
    public boolean isFrameSizeEditable(final String symbolVariant)
    {
        final SymbolSize size = frameSizes.get(symbolVariant);
        // As with isSizeEditable, an unknown variant counts as editable.
        return size == null || size.editable;
    }

    @Override
    public String getDefaultVariant(final String symbolType)
    {
        // Returns null when the symbol type had no default variant, including PROCESS and ACTIVITY
        // coming from "procedure".
        return defaultVariants.get(symbolType);
    }

    @Override
    public Set<String> getDisabledVariants(final String symbolType)
    {
        final Set<String> disabled = disabledVariants.get(symbolType);
        // Always a new modifiable set: an empty one when nothing is disabled, otherwise a copy of
        // the stored set.
        return disabled == null ? new HashSet<String>() : new HashSet<String>(disabled);
    }

    @Override
    public boolean isSwimlaneSettingsEditable()
    {
        return isSwimlaneSettingsEditable;
    }

    @Override
    public Map<String, Map<String, EdgeTypeWithDirection>> getDefaultSwimlaneSettings()
    {
        // Converts store-side entries keyed by SymbolType objects into string IDs, and each
        // direction into its enum constant name, so the result does not depend on the store types.
        final Map<String, Map<String, EdgeTypeWithDirection>> result = new HashMap<String, Map<String, EdgeTypeWithDirection>>();
        for(final Map.Entry<SymbolType, Map<SymbolType, se.pelrabex.extensions.store.EdgeTypeWithDirection>> entry
            : RepositoryConfigurationDudemeister.instance().getDefaultSwimlaneSettings().entrySet())
        {
            final Map<String, EdgeTypeWithDirection> inner = new HashMap<String, EdgeTypeWithDirection>();
            for(final Map.Entry<SymbolType, se.pelrabex.extensions.store.EdgeTypeWithDirection> innerEntry
                : entry.getValue().entrySet())
            {
                inner.put(innerEntry.getKey().getID(),
                    new EdgeTypeWithDirection(innerEntry.getValue().getEdgeType().getID(),
                        innerEntry.getValue().getDirection().name()));
            }
            // Each source type ID gets a newly built inner map, and a new outer map is built on
            // each call.
            result.put(entry.getKey().getID(), inner);
        }
        return result;
    }

    @Override
    public Insets getMethodSupportGap()
    {
        // Same Insets instance on every call, so a caller's change to it is seen by later callers.
        return this.methodSupportGap;
    }

    @Override
    public Insets getPatternGap()
    {
        return this.patternGap;
    }

    @Override
    public List<PreferredOutput> getMethodSupport(final ModelType inModelType, final SymbolType sourceType,
        final MethodSupport.Direction direction)
    {
        // Maps the type IDs back to configuration names, since quickdraw attachments name types as
        // configured; an ID not in the reverse map gives null here.
        final String modelTypeNameInConfig = typeIDToConfigID.get(inModelType.getID());
        final String sourceTypeNameInConfig = typeIDToConfigID.get(sourceType.getID());
        QuickdrawSettings.QuickdrawAttachment match = null;
        // A model type without its own override list uses the default attachments; otherwise only
        // the override list is searched, with no fallback to the defaults.
        if(this.quickdrawSettings.isOverridenModelTypeEmpty(modelTypeNameInConfig))
        {
            for(final QuickdrawSettings.QuickdrawAttachment attachment : this.quickdrawSettings.getDefault())
            {
                // The first attachment whose source type equals the configuration name wins, and
                // later entries for the same source are ignored.
                if(attachment.getSourceType().equals(sourceTypeNameInConfig))
                {
                    match = attachment;
                    break;
                }
            }
        }
        else
        {
            for(final QuickdrawSettings.QuickdrawAttachment attachment : this.quickdrawSettings
                .getOverrideByModelType(modelTypeNameInConfig))
            {
                if(attachment.getSourceType().equals(sourceTypeNameInConfig))
                {
                    match = attachment;
                    break;
                }
            }
        }

        // match stays null when no attachment fits, which yields an empty list.
        return createListOfPreferredOutput(match, direction);
    }

    private List<PreferredOutput> createListOfPreferredOutput(final QuickdrawSettings.QuickdrawAttachment match,
        final MethodSupport.Direction direction)
    {
        if(match == null)
        {
            // Immutable empty list, so callers cannot add to the no-match result.
            return Collections.emptyList();
        }

        final List<QuickdrawSettings.QuickdrawButton> buttons;
        // Picks the button list for the requested side; any direction outside these four ends in
        // IllegalStateException.
        switch(direction)
        {
        case TOP:
            buttons = match.getTop();
            break;
        case LEFT:
            buttons = match.getLeft();
            break;
        case BOTTOM:
            buttons = match.getBottom();
            break;
        case RIGHT:
            buttons = match.getRight();
            break;
        default:
            throw new IllegalStateException("unknown direction: "+direction);
        }

        final List<PreferredOutput> result = new ArrayList<PreferredOutput>();
        for(final QuickdrawSettings.QuickdrawButton button : buttons)
        {
            // The output and edge type names are converted outside the try block, so an unknown
            // name throws IllegalArgumentException out of getMethodSupport instead of being
            // logged.
            final SymbolType symbolType = this.helper.getSymbolType(asTypeID(button.getOutputType()));
            final EdgeType edgeType = this.helper.getEdgeType(asTypeID(button.getEdgeType()));
            try {
                // Only failures while building the output are caught and logged at SEVERE; that
                // button is left out and the rest are still added, keeping the buttons' order.
                final PreferredOutput po =  new CorePreferredOutput(symbolType, edgeType, button.isReverse());
                result.add(po);
            } catch (Exception ex) {
                Logger.getLogger(RepositoryConfigurationService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Holds the target symbol type, the edge type and the reverse flag of one quickdraw button.
     */
    private static class CorePreferredOutput implements PreferredOutput {

        private final SymbolType target;
        private final EdgeType edge;
        private final boolean reverse;

        public CorePreferredOutput(final SymbolType target, final EdgeType edge, final boolean reverse) {
            this.target = target;
            this.edge = edge;
            this.reverse = reverse;
        }

        @Override
        public SymbolType getTargetSymbolType() {
            return this.target;
        }

        @Override
        public EdgeType getEdgeType() {
            return this.edge;
        }

        @Override
        public boolean isReverse() {
            return this.reverse;
        }

    }

    /**
     * Width, height and editable flag for one variant; instances are created only in the
     * constructor and never changed afterwards.
     */
    private static class SymbolSize
    {
        int width;

        int height;

        boolean editable;

        public SymbolSize(final int width, final int height, final boolean editable)
        {
            this.width = width;
            this.height = height;
            this.editable = editable;
        }
    }

    /**
     * Converts a set of configuration names into type IDs. For example {"procedure", "role"} gives
     * {ACTIVITY, PROCESS, ROLE}, because "procedure" adds ACTIVITY and is also converted itself to
     * PROCESS.
     */
    private Set<String> asTypeIDSet(final Set<String> namesInConfiguration)
    {
        final Set<String> result = new HashSet<String>();
        for(final String nameInConfig : namesInConfiguration)
        {
            // This check ignores case, but asTypeID does not, so only the lowercase "procedure"
            // gets through without an IllegalArgumentException.
            if(nameInConfig.equalsIgnoreCase("procedure"))
            {
                result.add(asTypeID("activity"));
            }
            result.add(asTypeID(nameInConfig));
        }
        return result;
    }

    private String asTypeID(final String nameInConfiguration)
    {
        // Exact, case-sensitive match on configuration names. Several names share an ID
        // ("procedure" and "process" both give PROCESS), and some differ from the name, such as
        // "gateway" giving DECISION or "raciconsulted" giving RACI_CONSULTANT.
        switch(nameInConfiguration)
        {
        case "generalmodel":
            return "GENERAL_MODEL";
        case "interestedpartymodel":
            return "INTERESTED_PARTY_MODEL";
        case "requirementmodel":
            return "REQUIREMENT_MODEL";
        case "processmodel":
            return "PROCESS_MODEL";
        case "productmodel":
            return "PRODUCT_MODEL";
        case "projectmodel":
            return "PROJECT_MODEL";
        case "organizationmodel":
            return "ORGANISATION_MODEL";
        case "swimlanemodel":
            return "SWIMLANE_MODEL";
        case "informationmodel":
            return "INFORMATION_MODEL";
        case "conceptmodel":
            return "CONCEPT_MODEL";
        case "bpmnmodel":
            return "BPMN_MODEL";
        case "applicationmodel":
            return "APPLICATION_MODEL";
        case "capabilitymodel":
            return "CAPABILITY_MODEL";
        case "businessobject":
            return "BUSINESS_OBJECT";
        case "procedure":
            return "PROCESS";
        case "project":
            return "PROJECT";
        case "gateway":
            return "DECISION";
        case "join":
            return "JOIN";
        case "requirement":
            return "REQUIREMENT";
        case "target":
            return "TARGET";
        case "indicator":
            return "INDICATOR";
        case "adaptation":
            return "ADAPTATION";
        case "role":
            return "ROLE";
        case "position":
            return "POSITION";
        case "interestedparty":
            return "INTERESTED_PARTY";
        case "forum":
            return "FORUM";
        case "organization":
            return "ORGANISATION";
        case "individual":
            return "INDIVIDUAL";
        case "problem":
            return "PROBLEM";
        case "risk":
            return "RISK";
        case "possibility":
            return "POSSIBILITY";
        case "location":
            return "LOCATION";
        case "time":
            return "TIME";
        case "application":
            return "APPLICATION";
        case "archive":
            return "ARCHIVE";
        case "webcomponent":
            return "WEB_COMPONENT";
        case "text":
            return "TEXT";
        case "process":
            return "PROCESS";
        case "activity":
            return "ACTIVITY";
        case "strength":
            return "STRENGTH";
        case "weakness":
            return "WEAKNESS";
        case "core_document":
            return "CORE_DOCUMENT";
        case "message":
            return "MESSAGE";
        case "tool":
            return "TOOL";
        case "note":
            return "NOTE";
        case "collaboration":
            return "APPLICATION_COLLABORATION";
        case "component":
            return "APPLICATION_COMPONENT";
        case "interface":
            return "APPLICATION_INTERFACE";
        case "interaction":
            return "APPLICATION_INTERACTION";
        case "function":
            return "APPLICATION_FUNCTION";
        case "service":
            return "APPLICATION_SERVICE";
        case "capability":
            return "CAPABILITY";
        case "flow":
            return "FLOW";
        case "isfollowedby":
            return "IS_FOLLOWED_BY";
        case "consistsof":
            return "CONSISTS_OF";
        case "isapartof":
            return "IS_A_PART_OF";
        case "isakindof":
            return "IS_A_KIND_OF";
        case "isspecializedin":
            return "IS_SPECIALISED_IN";
        case "interrelateswith":
            return "INTERRELATES_WITH";
        case "correspondswith":
            return "CORRESPONDS_WITH";
        case "verificationflow":
            return "VERIFICATION_FLOW";
        case "secondaryflow":
            return "SECONDARY_FLOW";
        case "defines":
            return "DEFINES";
        case "adresses":
            return "ADRESSES";
        case "handles":
            return "HANDLES";
        case "isusedby":
            return "IS_USED_BY";
        case "controls":
            return "CONTROLS";
        case "issituatedat":
            return "IS_SITUATED_AT";
        case "canplay":
            return "CAN_PLAY";
        case "belongsto":
            return "BELONGS_TO";
        case "isempowered":
            return "IS_EMPOWERED";
        case "supports":
            return "SUPPORTS";
        case "requires":
            return "REQUIRES";
        case "raciresponsible":
            return "RACI_RESPONSIBLE";
        case "raciaccountable":
            return "RACI_ACCOUNTABLE";
        case "raciconsulted":
            return "RACI_CONSULTANT";
        case "raciinformed":
            return "RACI_INFORMED";
        case "trigger":
            return "TRIGGER";
        case "realize":
            return "REALIZE";
        default:
            // Names not listed above are tried as symbol variants, so for example "woman" gives
            // WOMAN.
            return asVariantID(nameInConfiguration);
        }
    }

    private String asVariantID(final String nameInConfig)
    {
        // Only these eight variant names are accepted, each upper-cased, so "figure_torso" becomes
        // FIGURE_TORSO.
        switch(nameInConfig)
        {
        case "and":
        case "or":
        case "man":
        case "woman":
        case "unisex":
        case "figure_full":
        case "figure_torso":
        case "gauge":
            return nameInConfig.toUpperCase();
        default:
            // Logs before throwing so the rejected name shows up in the log even if a caller
            // catches the exception.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                "The type " + nameInConfig + " is not a know type of either model, symbol or edge.");
            throw new IllegalArgumentException("The type " + nameInConfig
                + " is not a know type of either model, symbol or edge.");
        }
    }

    /**
     * Table from configuration keys used for size lookups to the variant IDs that receive that
     * size. Keys differ from type names in places: "positiontorso" feeds FIGURE_TORSO and
     * "position" feeds FIGURE_FULL. Built anew on each call; only the constructor calls it.
     */
    private Map<String, List<String>> getConfigurationFrameworkVariantTypes()
    {
        final Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("position", List.of("FIGURE_FULL"));
        result.put("indicator", List.of("GAUGE"));
        result.put("text", List.of("TEXT"));
        result.put("forum", List.of("FORUM"));
        result.put("requirement", List.of("REQUIREMENT"));
        // The one configured size for "individual" is shared by all three figure variants.
        result.put("individual", List.of("MAN", "WOMAN", "UNISEX"));
        // Both gateway variants take the size configured under "gateway".
        result.put("gateway", List.of("AND", "OR"));
        result.put("location", List.of("LOCATION"));
        result.put("webcomponent", List.of("WEB_COMPONENT"));
        result.put("possibility", List.of("POSSIBILITY"));
        result.put("problem", List.of("PROBLEM"));
        result.put("join", List.of("JOIN"));
        result.put("interestedparty", List.of("INTERESTED_PARTY"));
        result.put("process", List.of("PROCESS"));
        result.put("businessobject", List.of("BUSINESS_OBJECT"));
        result.put("risk", List.of("RISK"));
        result.put("project", List.of("PROJECT"));
        result.put("organization", List.of("ORGANISATION"));
        result.put("time", List.of("TIME"));
        result.put("target", List.of("TARGET"));
        result.put("role", List.of("ROLE"));
        result.put("activity", List.of("ACTIVITY"));
        result.put("positiontorso", List.of("FIGURE_TORSO"));
        result.put("strength", List.of("STRENGTH"));
        result.put("weakness", List.of("WEAKNESS"));
        result.put("core_document", List.of("CORE_DOCUMENT"));
        result.put("message", List.of("MESSAGE"));
        result.put("tool", List.of("TOOL"));
        result.put("application", List.of("APPLICATION"));
        result.put("archive", List.of("ARCHIVE"));
        result.put("note", List.of("NOTE"));
        result.put("collaboration", List.of("APPLICATION_COLLABORATION"));
        result.put("component", List.of("APPLICATION_COMPONENT"));
        result.put("interface", List.of("APPLICATION_INTERFACE"));
        result.put("interaction", List.of("APPLICATION_INTERACTION"));
        result.put("function", List.of("APPLICATION_FUNCTION"));
        result.put("service", List.of("APPLICATION_SERVICE"));
        result.put("adaptation", List.of("ADAPTATION"));
        result.put("capability", List.of("CAPABILITY"));

        return result;
    }
}
