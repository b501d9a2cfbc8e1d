package se.pelrabex.extensions.repoconfig;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * The configuration of the open repository: the metamodel and the modeling
 * settings it allows.
 */
public interface RepositoryConfiguration {

    /** Returns the name of the default label font. */
    String getDefaultLabelFontName();

    /** Returns the size of the default label font. */
    int getDefaultLabelFontSize();

    /** Returns the size of the grid. */
    int getGridSize();

    /** Tells whether objects have reference IDs. */
    boolean isReferenceIDEnabled();

    /** Tells whether models must have a reference ID. */
    boolean isModelReferenceIDForced();

    /** Tells whether symbols must have a reference ID. */
    boolean isSymbolReferenceIDForced();

    /** Tells whether lists are enabled. */
    boolean isListsEnabled();

    /** Tells whether the grid is forced on. */
    boolean isGridForced();

    /** Tells whether several content languages are enabled. */
    boolean isLanguagesEnabled();

    /** Tells whether layers are enabled. */
    boolean isLayersEnabled();

    /** Tells whether revisions are enabled. */
    boolean isRevisionsEnabled();

    /** Tells whether approved (revision locked) objects may be edited. */
    boolean isEditLockedRevisionsEnabled();

    /** Tells whether centre-to-centre relations are enabled. */
    boolean isCenterCenterRelationsEnabled();

    /** Tells whether documents have a responsible. */
    boolean isDocumentResponsibleEnabled();

    /** Tells whether the fonts of descriptions may be edited. */
    boolean isDescriptionFontsEditable();

    /** Tells whether the fonts of documents may be edited. */
    boolean isDocumentFontsEditable();

    /** Tells whether the fonts of labels may be edited. */
    boolean isLabelFontsEditable();

    /** Returns the identifiers of the model types available in the repository. */
    Set<String> getAvailableModelTypes();

    /** Returns the identifiers of the edge types available in the repository. */
    Set<String> getAvailableEdgeTypes();

    /** Returns the identifiers of the symbol types available in the repository. */
    Set<String> getAvailableSymbolTypes();

    /** Returns the identifiers of the symbol types available in models of the given type. */
    Set<String> getAvailableSymbolTypes(String modelType);

    /** Returns the identifiers of the edge types recommended between the two symbol types. */
    List<String> getRecommendedEdgeTypes(String fromType, String toType);

    /** Returns the identifier of the default edge type between the two symbol types. */
    String getDefaultEdgeType(String fromType, String toType);

    /** Tells whether only recommended edge types may be drawn. */
    boolean isEdgeRecommendationsForced();

    /** Returns the default size of symbols of the variant. */
    Dimension getDefaultSize(String symbolVariant);

    /** Tells whether the size of symbols of the variant may be changed. */
    boolean isSizeEditable(String symbolVariant);

    /** Returns the default frame size of symbols of the variant. */
    Dimension getDefaultFrameSize(String symbolVariant);

    /** Tells whether the frame size of symbols of the variant may be changed. */
    boolean isFrameSizeEditable(String symbolVariant);

    /** Returns the identifier of the default variant of the symbol type. */
    String getDefaultVariant(String symbolType);

    /** Returns the identifiers of the disabled variants of the symbol type. */
    Set<String> getDisabledVariants(String symbolType);

    /** Tells whether the swimlane settings may be edited. */
    boolean isSwimlaneSettingsEditable();

    /** Returns the default swimlane relations: lane symbol type to symbol type to edge type and direction. */
    Map<String, Map<String, EdgeTypeWithDirection>> getDefaultSwimlaneSettings();

    /** Returns the gap between a symbol and a symbol added by method support. */
    Insets getMethodSupportGap();

    /** Returns the gap between the symbols of a pattern. */
    Insets getPatternGap();

    /** Returns the preferred outputs of method support for a source symbol type in a model type, on the side. */
    List<PreferredOutput> getMethodSupport(ModelType inModelType, SymbolType sourceType,
            MethodSupport.Direction direction);
}
