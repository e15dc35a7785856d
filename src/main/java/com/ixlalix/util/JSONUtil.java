package com.ixlalix.util;

import android.text.TextUtils;

import com.ixlalix.IdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Built on json-simple, where JSONObject is a HashMap and JSONArray is an ArrayList. Numbers are
 * parsed as Long or Double.
 */
public final class JSONUtil {

    /**
     * TAG of this class.
     */
    private static final String TAG = JSONUtil.class.getSimpleName();

    /**
     * Prevent instantiation of general utility class.
     */
    private JSONUtil() {
        super();
    }

    /**
     * Parse JSON format string to JSONObject.
     * 
     * @param jsonString
     * @return null in case unable to parse
     */
    public static JSONObject jsonStringToJSONObject(String jsonString) {
        if(TextUtils.isEmpty(jsonString)){
            return null;
        }
        
        JSONObject jsonObject = null;

        try {
            JSONParser parser = new JSONParser();
            Object jsonObj = parser.parse(jsonString);
            // Only ParseException is caught. Valid JSON whose top level is not an object, such as
            // "[1]", throws ClassCastException to the caller.
            jsonObject = (JSONObject) jsonObj;

        } catch (ParseException e) {
            IdLog.e(TAG, "ParseException", e);
        }

        return jsonObject;
    }
    
    /**
     * Convert json formatted string to HashMap.
     * 
     * @param jsonString
     */
    public static HashMap<Object, Object> jsonStringToMap(String jsonString) {
        
        // Returns null for empty or unparseable input. The top level must be an object, as in
        // jsonStringToJSONObject.
        if(TextUtils.isEmpty(jsonString)){
            return null;
        }
        
        HashMap<Object, Object> map = null;
        
        try {
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(jsonString);
            JSONObject jsonObject = (JSONObject) obj;
            
            map = getmap(jsonObject);

        } catch (ParseException e) {
            IdLog.e(TAG, "ParseException", e);
        }

        return map;
    }
    
    /**
     * Convert json formatted string to HashMap of Array.
     * 
     * NOTE: - Handles the only json string that contains JSONArray of JSONObjects.
     *
     * @param jsonString
     */
    public static ArrayList<HashMap<Object, Object>> jsonStringToMapArray(String jsonString) {
        
        if(TextUtils.isEmpty(jsonString)){
            return null;
        }
        
        ArrayList<HashMap<Object, Object>> array = null;
        
        try {
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(jsonString);
            // The top level must be an array; an object such as "{}" throws ClassCastException.
            JSONArray jsonArray = (JSONArray) obj;

            array = getarray(jsonArray);

        } catch (ParseException e) {
            IdLog.e(TAG, "ParseException", e);
        }

        return array;
    }

    /**
     * get map of JSONObject
     * 
     * @param object
     * @return
     */
    private static HashMap<Object, Object> getmap(JSONObject object) {
        // Makes a deep copy. Nested objects become HashMaps and nested arrays go through getarray.
        // Scalar values, including null, are kept as parsed.
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        JSONObject jsonObject = object;

        Set<Object> set = jsonObject.keySet();
        Iterator<Object> _iterator = set.iterator();

        while (_iterator.hasNext()) {
            Object key = _iterator.next();
            if (jsonObject.get(key) instanceof JSONObject) {
                map.put(key, getmap((JSONObject) jsonObject.get(key)));
            } else if (jsonObject.get(key) instanceof JSONArray) {
                map.put(key, getarray((JSONArray) jsonObject.get(key)));
            } else {
                map.put(key, jsonObject.get(key));
            }
        }
        return map;
    }

    /**
     * get array of JSONArray
     * 
     * @param array
     * @return
     */
    private static ArrayList<HashMap<Object, Object>> getarray(JSONArray array) {
        // Keeps only objects, and nested arrays are flattened in. For example,
        // [[{"a":1}],{"b":2},3] gives two maps and drops the 3.
        ArrayList<HashMap<Object, Object>> arraylist = new ArrayList<HashMap<Object, Object>>();
        for (Object data : array) {
            if (data instanceof JSONObject) {
                arraylist.add(getmap((JSONObject) data));
            } else if (data instanceof JSONArray) {
                arraylist.addAll(getarray((JSONArray) data));
            }
        }

        return arraylist;
    }
    
    /**
     * Convert a json string to Map.
     * 
     * @param input json format string
     * @return return the map contain the key and value, 
     * 			<br> if the value is JSONObject, the value in Map is also a Map,
     * 			<br> if the value is JSONArray, the value in Map is also a List.
     */
    public static Map<Object, Object> jsonStringToStringMap(String input) {
        
        if(TextUtils.isEmpty(input)){
            return null;
        }
        
        Map<Object, Object> map = null;

        try {
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(input);
            JSONObject jsonObject = (JSONObject) obj;

            // Nothing is copied: the JSONObject itself is returned, and nested values stay
            // JSONObject and JSONArray.
            map = jsonObject;

        } catch (ParseException e) {
            IdLog.e(TAG, "ParseException", e);
        }

        return map;
    }
    
    /**
     * Convert any map to json formatted string.
     * @param map
     * @return json formatted string
     */
    public static String mapToJsonString(Map<Object, Object> map) {
        // Returns null for a null map. The output is the same as stringMapToJsonString.
        if(map == null){
            return null;
        } else {
            return JSONValue.toJSONString(map);
        }
    }

    /**
     * Convert any String map to json formatted string.
     * @param map
     * @return json formatted string
     */
    public static String stringMapToJsonString(Map<Object, Object> map) {
        if(map == null){
            return null;
        } else {
            return JSONValue.toJSONString(map);
        }
    }
    
}
