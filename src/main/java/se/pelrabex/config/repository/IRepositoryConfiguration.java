package se.pelrabex.config.repository;

import java.awt.Insets;
import java.util.List;
import java.util.Set;

/**
 * A repository configuration: the metamodel of a repository (its model, object and relation types, the
 * recommended relations, sizes, paper layouts, swimlanes and quick-draw) and the repository's settings.
 * Types are named as in the configuration XML, in lower case (for example "processmodel", "activity", "flow").
 */
public interface IRepositoryConfiguration {

    String getLabelDefaultFont();

    int getDefaultFontSize();

    int getGridSize();

    boolean isGridForced();

    boolean isReferenceID();

    boolean isForceModelReferenceID();

    boolean isForceSymbolReferenceID();

    boolean isLists();

    boolean isLanguage();

    boolean isLayers();

    boolean isRevisions();

    boolean isEditLockedRevisions();

    boolean isCenterRelations();

    boolean isDocumentResponsible();

    boolean isDescriptionFontEditingOn();

    boolean isDocumentFontEditingOn();

    boolean isLabelFontEditingOn();

    boolean isBreakdownSymbols();

    boolean isCopyBreakdownattributes();

    boolean isSwimlanesEditable();

    List<ISwimlaneSetting> getSwimlaneSettings();

    Insets getPatternGap();

    boolean isQuickdrawOn();

    QuickdrawSettings getQuickdrawSettings();

    IRecommendations getRecommendations();

    Set<String> getAvailableModelTypes();

    /** All object types of the configuration. */
    Set<String> getAvailableObjectTypes();

    /** The object types allowed in the model type (empty for a model type the configuration lacks). */
    Set<String> getAvailableObjectTypes(String modelType);

    Set<String> getAvailableRelationTypes();

    /** The default size of a symbol variant; a general default when the configuration names none. */
    ISymbolSize getSymbolSize(String variant);

    /** The default frame size of a symbol variant; its symbol size when the configuration names none. */
    ISymbolSize getFrameSize(String variant);

    /** The default variant of the object type, or null. */
    String getDefaultAltSymbol(String objectType);

    /** The variants of the object type that may not be used, or null when there are none. */
    Set<String> getDisabledAltSymbols(String objectType);

    boolean isPaperLayoutEnabled();

    List<IPaperLayout> getPaperLayouts();

    /** The export (.bmt) data a new repository is filled from, or null. */
    byte[] getExportData();

    /** Whether a repository filled from the export data also gets its languages. */
    boolean isCreateLanguagesFromExportData();

    /** Whether loading brought the configuration up to the current format, so it should be written back. */
    boolean isUpdated();
}
