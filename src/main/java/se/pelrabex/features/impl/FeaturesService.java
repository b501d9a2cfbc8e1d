package se.pelrabex.features.impl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The features of the running product, built from the claims of the product ticket and the product variant
 * chosen at start. The variant decides which features are enabled. Without the licence claim in the ticket
 * the program runs on the demo licence, whose limits are then in force.
 */
public class FeaturesService implements Features {

    /** The claim of a licensed product; a ticket without it means the demo licence. */
    public static final String LICENSE_CLAIM = "LICENSE";

    static final int DEMO_REPOSITORY_LIMIT = 3;
    static final int DEMO_MODEL_LIMIT = 10;
    public static final int DEMO_SYMBOL_LIMIT = 100;

    private static final String LOGO = "/images/logo_5.png";

    private final ProductVariant productVariant;
    private final String versionName;
    private final boolean demoLicense;

    /**
     * @param claims         the claims of the product ticket
     * @param productVariant the variant to run
     * @param versionName    the program's version, for the product title
     */
    public FeaturesService(Map<String, Object> claims, ProductVariant productVariant, String versionName) {
        this.productVariant = productVariant;
        this.versionName = versionName;
        this.demoLicense = !claims.containsKey(LICENSE_CLAIM);
    }

    public ProductVariant getProductVariant() {
        return productVariant;
    }

    /** The features the product variant enables. */
    public Set<FeaturesEnum> getEnabledFeatures() {
        return Collections.unmodifiableSet(productVariant.features);
    }

    /** The client mode the variant runs in: the variant's name. */
    public String getClientModeForProductVariant() {
        return productVariant.name();
    }

    private boolean isEnabled(FeaturesEnum feature) {
        return productVariant.features.contains(feature);
    }

    @Override
    public boolean isDemoLicense() {
        return demoLicense;
    }

    @Override
    public int getRepositoryLimits() {
        return demoLicense ? DEMO_REPOSITORY_LIMIT : Integer.MAX_VALUE;
    }

    @Override
    public int getModelLimits() {
        return demoLicense ? DEMO_MODEL_LIMIT : Integer.MAX_VALUE;
    }

    @Override
    public int getSymbolLimits() {
        return demoLicense ? DEMO_SYMBOL_LIMIT : Integer.MAX_VALUE;
    }

    @Override
    public String getProductTitle() {
        return productVariant.getTitle() + " " + versionName;
    }

    @Override
    public HiDpiIcon getProductVariantLogo() {
        return new HiDpiIcon(FeaturesService.class.getResource(LOGO));
    }

    @Override
    public boolean isMultipleLocalReposEnabled() {
        return isEnabled(FeaturesEnum.MULTIPLE_LOCAL_REPOS);
    }

    @Override
    public boolean isRemoteReposEnabled() {
        return isEnabled(FeaturesEnum.REMOTE_REPOS);
    }

    @Override
    public boolean isAcceptDraftsEnabled() {
        return isEnabled(FeaturesEnum.ACCEPT_DRAFTS);
    }

    @Override
    public boolean isAdminToolEnabled() {
        return isEnabled(FeaturesEnum.ADMIN_TOOL);
    }

    @Override
    public boolean isBrowserEnabled() {
        return isEnabled(FeaturesEnum.BROWSER);
    }

    @Override
    public boolean isPublishEnabled() {
        return isEnabled(FeaturesEnum.PUBLISH);
    }

    @Override
    public boolean isValidateEnabled() {
        return isEnabled(FeaturesEnum.VALIDATE);
    }

    @Override
    public boolean isTableEnabled() {
        return isEnabled(FeaturesEnum.TABLE);
    }

    @Override
    public boolean isModelTreeEnabled() {
        return isEnabled(FeaturesEnum.MODEL_TREE);
    }

    @Override
    public boolean isMultipleImportExportEnabled() {
        return isEnabled(FeaturesEnum.MULTIPLE_IMPORT_EXPORT);
    }

    @Override
    public boolean isEditLanguagesEnabled() {
        return isEnabled(FeaturesEnum.EDIT_LANGUAGES);
    }

    @Override
    public boolean isEditColorProfilesEnabled() {
        return isEnabled(FeaturesEnum.EDIT_COLOR_PROFILES);
    }

    @Override
    public boolean isEditLayersEnabled() {
        return isEnabled(FeaturesEnum.EDIT_LAYERS);
    }

    @Override
    public boolean isIdAndPermissionsEnabled() {
        return isEnabled(FeaturesEnum.ID_AND_PERMISSIONS);
    }

    @Override
    public boolean isHomeModelEnabled() {
        return isEnabled(FeaturesEnum.HOME_MODEL);
    }

    @Override
    public boolean isReuseInLocalRepoEnabled() {
        return isEnabled(FeaturesEnum.REUSE_IN_LOCAL_REPO);
    }

    @Override
    public boolean isGridEnabled() {
        return isEnabled(FeaturesEnum.GRID);
    }

    @Override
    public boolean isShowLabelEnabled() {
        return isEnabled(FeaturesEnum.SHOW_LABEL);
    }

    @Override
    public boolean isConstrainProportionsEnabled() {
        return isEnabled(FeaturesEnum.CONSTRAIN_PROPORTIONS);
    }

    /**
     * The features a product variant may enable. Each is published as a property of the Features service,
     * named by its claim name.
     */
    public enum FeaturesEnum {
        MULTIPLE_LOCAL_REPOS,
        REMOTE_REPOS,
        ACCEPT_DRAFTS,
        ADMIN_TOOL,
        BROWSER,
        PUBLISH,
        VALIDATE,
        TABLE,
        MODEL_TREE,
        MULTIPLE_IMPORT_EXPORT,
        EDIT_LANGUAGES,
        EDIT_COLOR_PROFILES,
        EDIT_LAYERS,
        ID_AND_PERMISSIONS,
        HOME_MODEL,
        REUSE_IN_LOCAL_REPO,
        GRID,
        SHOW_LABEL,
        CONSTRAIN_PROPORTIONS;

        public String getClaimName() {
            return name();
        }
    }

    /**
     * The editions of the product: the full Modeling Tool, and Lite, which works in one local repository (or
     * its own repository on a server) with a plain modeling toolbox.
     */
    public enum ProductVariant {
        MODELING_TOOL("Modeling Tool", EnumSet.allOf(FeaturesEnum.class)),
        LITE("Modeling Tool Lite",
                EnumSet.of(FeaturesEnum.GRID, FeaturesEnum.SHOW_LABEL, FeaturesEnum.CONSTRAIN_PROPORTIONS));

        private final String title;
        private final Set<FeaturesEnum> features;

        ProductVariant(String title, Set<FeaturesEnum> features) {
            this.title = title;
            this.features = features;
        }

        /** The claim that allows the variant, also the value --prefer-claim takes for it. */
        public String getClaimName() {
            return name();
        }

        /** The product's name in this variant. */
        public String getTitle() {
            return title;
        }

        /** The variants the claims allow. */
        public static Set<ProductVariant> getVariantsFromClaims(Map<String, Object> claims) {
            Set<ProductVariant> result = EnumSet.noneOf(ProductVariant.class);
            for (ProductVariant variant : values()) {
                if (claims.containsKey(variant.getClaimName())) {
                    result.add(variant);
                }
            }
            return result;
        }
    }
}
