package com.syvono.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company framework's map helper (the framework cannot be had): builds maps from
 * comma-separated key lists and reads typed values out of maps.
 */
public class UtilMap {

    /** Key i gets value i; keys without a value are left out. */
    public static Map map(String keys, Object... values) {
        Map map = new LinkedHashMap();
        String[] names = split(keys);
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (!names[i].isEmpty()) {
                map.put(names[i], values[i]);
            }
        }
        return map;
    }

    /**
     * One key takes the whole string; several keys split the values on ", ", the separator the
     * callers join them with, so a value such as compact JSON stays whole.
     */
    public static Map map(String keys, String values) {
        if (!keys.contains(",")) {
            return map(keys, new Object[]{values});
        }
        return map(keys, (Object[]) values.split(", ", -1));
    }

    /** Key i gets source's value under source key i. */
    public static Map map(String keys, String sourceKeys, Map source) {
        String[] names = split(sourceKeys);
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = source.get(names[i]);
        }
        return map(keys, values);
    }

    public static Map empty() {
        return new LinkedHashMap();
    }

    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public static Map getMap(Map map, String key) {
        return (Map) map.get(key);
    }

    /** The stored list, or a new empty list when the key is absent. */
    public static List getList(Map map, String key) {
        Object value = map.get(key);
        return value == null ? new ArrayList() : (List) value;
    }

    public static int getInt(Map map, String key) {
        return number(map, key).intValue();
    }

    public static long getLong(Map map, String key) {
        return number(map, key).longValue();
    }

    public static float getFloat(Map map, String key) {
        return number(map, key).floatValue();
    }

    private static BigDecimal number(Map map, String key) {
        String text = getString(map, key);
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    private static String[] split(String text) {
        String[] parts = text.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
