package se.pelrabex.config.repository;

import java.util.List;

/**
 * The relation types recommended between two object types.
 */
public interface IRecommendation {

    /**
     * @param includeDefault whether the default relation comes first in the list
     * @return the allowed relation type names
     */
    List<String> getAllowedRelations(boolean includeDefault);

    /** The default relation type name, or null when no relation is recommended. */
    String getDefaultRelation();
}
