package se.pelrabex.config.repository;

import java.util.List;

/**
 * The default relations of a swimlane of one object type.
 */
public interface ISwimlaneSetting {

    String getObjectType();

    List<ISwimlaneRelation> getRelations();
}
