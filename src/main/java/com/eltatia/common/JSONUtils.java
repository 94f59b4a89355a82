package com.eltatia.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Maps each key (a global's name) to the value found in json at its key path, where dots
     * separate keys and [n] indexes arrays. Example: {"email": "user.emails[0].address"} gives
     * {"email": "a@b.c"}. Keys whose path leads nowhere (or to null) are left out; a value that is
     * not a string is given as its JSON text.
     */
    public static Map<String, String> valueForKeyPathWithIndexes(JSONObject json, Map<String, String> keyPaths) {
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : keyPaths.entrySet()) {
            Object value = json;
            for (String key : entry.getValue().split("[.\\[\\]]+")) {
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt(key);
                } else if (value instanceof JSONArray && key.matches("\\d+")) {
                    value = ((JSONArray) value).opt(Integer.parseInt(key));
                } else {
                    value = null;
                }
            }
            if (value != null && value != JSONObject.NULL) {
                values.put(entry.getKey(), value.toString());
            }
        }
        return values;
    }
}
