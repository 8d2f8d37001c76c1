package com.garrevan.driver.utils;

import java.util.Map;

/**
 * Reads values of the maps that the server answers as text or numbers.
 */
public class MapUtils {

    /**
     * The value as text; "" when the map or the key is missing.
     */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The value as a number; 0 when it is missing or no number.
     */
    public static int getInt(Map<String, ?> map, String key) {
        return (int) getDouble(map, key);
    }

    public static double getDouble(Map<String, ?> map, String key) {
        try {
            return Double.parseDouble(getString(map, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
