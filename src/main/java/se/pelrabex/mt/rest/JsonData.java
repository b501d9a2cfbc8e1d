package se.pelrabex.mt.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A JSON object as the server's web API answers it, with typed access to its values. Nested objects
 * are handed out as {@code JsonData} too.
 */
public class JsonData {

    private final Map<?, ?> values;

    public JsonData(Map<?, ?> values) {
        this.values = values == null ? new JSONObject() : values;
    }

    /**
     * @return the value as text, null if there is none
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * @return the elements of the list value, objects as {@code JsonData}; empty if there is none
     */
    public List<Object> getList(String key) {
        List<Object> result = new ArrayList<>();
        if (values.get(key) instanceof List<?> list) {
            for (Object element : list) {
                result.add(element instanceof Map<?, ?> map ? new JsonData(map) : element);
            }
        }
        return result;
    }
}
