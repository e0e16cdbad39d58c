package com.zaltavik.analysis.utils.common;

import org.json.JSONObject;

import java.util.Map;

public class MapUtils {
    /**
     * The map as a JSON object, or "null" for no map.
     */
    public static String mapToString(Map map) {
        return map == null ? "null" : new JSONObject(map).toString();
    }
}
