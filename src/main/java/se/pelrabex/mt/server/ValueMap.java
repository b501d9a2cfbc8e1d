package se.pelrabex.mt.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of named values as the repository server sends them.
 */
public class ValueMap extends LinkedHashMap<String, Object> {

    public ValueMap() {
    }

    public ValueMap(Map<String, ?> values) {
        super(values);
    }

    /**
     * @param key the name
     * @return the value as text, null if there is none
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
