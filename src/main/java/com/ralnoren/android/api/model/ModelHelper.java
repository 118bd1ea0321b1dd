/*
 * Static helpers that read a JSON key leniently, coercing whatever type the stored value has into
 * the wanted one. Each getter first calls getCorrectNullValueFromJson, which folds a null object,
 * an absent key and a JSON null into Java null. It then converts by the value's runtime type and
 * falls back to a default (null, 0, false or an empty array) when no case fits.
 */
package com.ralnoren.android.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHelper {

    /**
     * Returns null rather than throwing when json is null, the key is missing or its value is JSON
     * null.
     */
    static public Object getCorrectNullValueFromJson(JSONObject json, String key) throws JSONException {
        return ((json != null && json.has(key) && !json.isNull(key)) ? json.get(key) : null);
    }

    /**
     * Replaces every "http:" in the string, not only a leading scheme; null passes through
     * unchanged.
     */
    static public String correctHttpToHttps(String input) {
        return input != null ? input.replace("http:", "https:") : input;
    }

    /**
     * Numbers become their toString form, e.g. 42 gives "42"; booleans, arrays and objects give
     * null.
     */
    static public String getCorrectStringValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof Integer || obj instanceof Float || obj instanceof Double || obj instanceof Long) {
            return obj.toString();
        } else {
            return null;
        }
    }

    /**
     * A string is parsed, so a non-numeric one throws NumberFormatException; any type not listed
     * gives 0.
     */
    static public double getCorrectDoubleValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof Double) {
            return ((Double) obj).doubleValue();
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        } else if (obj instanceof Long) {
            return ((Long) obj).longValue();
        } else if (obj instanceof Float) {
            return ((Float) obj).doubleValue();
        } else if (obj instanceof String) {
            return Double.parseDouble((String) obj);
        } else {
            return 0;
        }
    }

    /**
     * A one-character string is parsed as an integer, so "1" is true and "0" false, but a single
     * non-digit such as "t" throws NumberFormatException. Longer strings go through
     * Boolean.parseBoolean, so only "true" in any case is true. Integers and longs are true when
     * above zero, and doubles give false.
     */
    static public boolean getCorrectBooleanValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            String str = (String) obj;
            if (str.length() == 1) {
                return Integer.parseInt(str) > 0;
            } else {
                return Boolean.parseBoolean(str);
            }
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue() > 0;
        } else if (obj instanceof Long) {
            return ((Long) obj).longValue() > 0;
        }
        return false;
    }

    /**
     * Longs are narrowed to their low 32 bits and fractions are truncated toward zero, e.g. 2.9
     * gives 2; a string must parse as an int or NumberFormatException is thrown.
     */
    static public int getCorrectIntegerValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof Integer) {
            return ((Integer) obj);
        } else if (obj instanceof Long) {
            return ((Long) obj).intValue();
        } else if (obj instanceof String) {
            return Integer.parseInt((String) obj);
        } else if (obj instanceof Float) {
            return ((Float) obj).intValue();
        } else if (obj instanceof Double) {
            return ((Double) obj).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Floating values are truncated toward zero; a string must parse as a long or
     * NumberFormatException is thrown.
     */
    static public long getCorrectLongValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof Long) {
            return ((Long) obj);
        } else if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        } else if (obj instanceof String) {
            return Long.parseLong((String) obj);
        } else if (obj instanceof Float) {
            return ((Float) obj).longValue();
        } else if (obj instanceof Double) {
            return ((Double) obj).longValue();
        } else {
            return 0;
        }
    }

    /**
     * Returns a fresh empty array instead of null, so callers can loop over the result without a
     * null check.
     */
    static public JSONArray getCorrectArrayValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        }
        return new JSONArray();
    }

    /**
     * Unlike the array getter, a missing or non-object value gives null here.
     */
    static public JSONObject getCorrectObjectValueFromJson(JSONObject json, String key) throws JSONException {
        Object obj = getCorrectNullValueFromJson(json, key);
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        return null;
    }

}
