package se.pelrabex.extensions.attribute;

import java.util.List;

/**
 * A plug-in that sums up a column of attribute values in the footer of the attribute table.
 */
public interface AttributeAggregator {

    /** Returns the name of the aggregator, shown in the footer. */
    String getName();

    /** Tells whether the aggregator can sum up values of the given data type. */
    boolean isSupported(AttributeDataType dataType);

    /** Sums up the stored values (null for an empty cell) into the text shown in the footer. */
    String aggregate(List<String> values);
}
