package se.pelrabex.features;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The features of the running product, as its licence and product variant allow them. Registered as an OSGi
 * service by the extension framework.
 */
public interface Features {

    /** Whether the program runs on the demo licence, with its limits in force. */
    boolean isDemoLicense();

    /** The most repositories the demo licence allows. */
    int getRepositoryLimits();

    /** The most models a repository may hold on the demo licence. */
    int getModelLimits();

    /** The most symbols a repository may hold on the demo licence. */
    int getSymbolLimits();

    /** The product's name and version, for window titles. */
    String getProductTitle();

    HiDpiIcon getProductVariantLogo();

    boolean isMultipleLocalReposEnabled();

    boolean isRemoteReposEnabled();

    boolean isAcceptDraftsEnabled();

    boolean isAdminToolEnabled();

    boolean isBrowserEnabled();

    boolean isPublishEnabled();

    boolean isValidateEnabled();

    boolean isTableEnabled();

    boolean isModelTreeEnabled();

    boolean isMultipleImportExportEnabled();

    boolean isEditLanguagesEnabled();

    boolean isEditColorProfilesEnabled();

    boolean isEditLayersEnabled();

    boolean isIdAndPermissionsEnabled();

    boolean isHomeModelEnabled();

    boolean isReuseInLocalRepoEnabled();

    boolean isGridEnabled();

    boolean isShowLabelEnabled();

    boolean isConstrainProportionsEnabled();
}
