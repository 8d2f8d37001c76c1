/*
 * Turns server JSON text into the plain maps and lists that the adapters and MapUtils read, and
 * wraps the common result envelope in HttpResult. Flat objects go through toStringMap, which keeps
 * each non-null value as text. The envelope's rsObj goes through toValue, which keeps nesting by
 * turning objects into HashMaps and arrays into ArrayLists recursively. Parse errors do not reach
 * the caller: the list and map methods log and return an empty or partial result, and
 * jsonToHttpResult returns a failure result.
 */
package com.garrevan.driver.utils;

import android.util.Log;

import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 转换 (org.json)
 */
public class JsonUtil {

    public static List<Map<String, String>> jsonToList(String json) {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(toStringMap(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.d("info", "jsonToList: " + e);
        }
        return list;
    }

    public static List<String> json2List(String json) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.d("info", "json2List: " + e);
        }
        return list;
    }

    public static Map<String, String> jsonToMap(String json) {
        try {
            return toStringMap(new JSONObject(json));
        } catch (JSONException e) {
            Log.d("info", "jsonToMap: " + e);
            // Returns a fresh empty map, so callers can read it with MapUtils without a null
            // check.
            return new HashMap<>();
        }
    }

    /**
     * rsObj keeps the server's nested maps and lists; text that is no JSON gives result "2".
     */
    public static HttpResult jsonToHttpResult(String json) {
        HttpResult result = new HttpResult();
        try {
            JSONObject object = new JSONObject(json);
            // optString gives "" for a missing key, so an envelope without "result" carries "" as
            // its code.
            result.setResult(object.optString("result"));
            result.setInfo(object.optString("info"));
            result.setRsObj(toValue(object.opt("rsObj")));
        } catch (JSONException e) {
            result.setResult(Constant.I_FAULAIE);
            // A fixed message, so callers can show a parse failure the same way as a failure
            // reported by the server.
            result.setInfo("数据解析失败");
        }
        return result;
    }

    public static String beanToJson(Object bean) {
        // JSONObject.wrap returns null for what it can't wrap, and String.valueOf turns that into
        // the text "null".
        return String.valueOf(JSONObject.wrap(bean));
    }

    private static Map<String, String> toStringMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null entries are left out, so MapUtils.getString reads them as "" rather than
            // "null". Numbers and booleans become their text, so 3.5 becomes "3.5".
            if (!object.isNull(key)) {
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through with the
        // types org.json parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
