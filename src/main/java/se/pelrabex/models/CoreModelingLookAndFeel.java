/*
 * Claims the core family's model types for this look and feel and gives their models method
 * support answered by the repository configuration service.
 */
package se.pelrabex.models;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * The look and feel of the core model types: its method support is the quick draw of the open repository's
 * configuration.
 */
public class CoreModelingLookAndFeel implements ModelingLookAndFeel {

    @Override
    public boolean applyTo(ModelType modelType) {
        // False for a null type or a type without a family, so such types are left to other looks
        // and feel.
        return modelType != null && modelType.getFamily() != null
                && CoreModelExtension.FAMILY_ID.equals(modelType.getFamily().getID());
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public MethodSupport getMethodSupport(MTCompleteModel model) {
        // Looked up on each call; when no configuration is registered the caller gets null,
        // meaning no method support.
        RepositoryConfiguration configuration = ExtensionFramework.getService(RepositoryConfiguration.class);
        if (configuration == null) {
            return null;
        }
        ModelType modelType = model.getType();
        // The configuration and model type are captured now, so the returned support keeps
        // answering from them for every source type and direction.
        return (sourceType, direction) -> configuration.getMethodSupport(modelType, sourceType, direction);
    }
}
