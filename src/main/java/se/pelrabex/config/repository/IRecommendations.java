package se.pelrabex.config.repository;

/**
 * The recommended relations between the object types.
 */
public interface IRecommendations {

    /** Whether only the recommended relations may be drawn. */
    boolean isForced();

    /**
     * @return the recommendation from one object type to another; never null (an empty recommendation when
     *         the configuration names none)
     */
    IRecommendation getRecommendation(String fromObjectType, String toObjectType);
}
