/*
 * Wraps org.json lookups so callers get null or an empty string instead of a JSONException.
 * Strings parse into a JSONObject, and keys and indexes fetch nested objects, arrays or string
 * values; every failure is printed and swallowed. Callers must check for null, since a missing
 * key, a wrong value type and malformed JSON all give the same result.
 */
package com.evroto.xiaohei.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * 根据字符串创建一个JSONObject 对象
     * @param jsonStr 字符件的数据源
     * @return JSONObject 对象
     */
    public static JSONObject getJSONObject(String jsonStr) {
        // Stays null when jsonStr is not valid JSON.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    /**
     * 根据KEY 到JSONObject 中获取数据
     * @param jsonObj JSONObject 数据
     * @param key 要获取的数据的 key 值
     * @return 查找到的数据
     */
    public static String getJSONStr(JSONObject jsonObj, String key) {
        // Returns an empty string for a null object, a null or empty key, or an absent key, so a
        // present empty value and a missing key cannot be told apart.
        try {
            if (jsonObj == null) {
                return "";
            }
            if (key != null && !key.equals("")) { // 增加对JSON 的更加严格的判断。
                if (jsonObj.has(key)) {
                    return jsonObj.getString(key);
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 从JSONArray 中获取 JSONObject
     * @param jsonArray
     * @param position
     * @return
     */
    public static JSONObject getJSONObject(JSONArray jsonArray,int position) {
        JSONObject object = null;
        try {
            if(jsonArray != null){
                // Only the upper bound is checked. A negative position reaches getJSONObject,
                // whose exception is caught, so it also yields null, as does an element that is
                // not an object.
                if(position < jsonArray.length()){
                    object = jsonArray.getJSONObject(position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    /**
     * 根据tag 到 JSONObject 中获取
     * @param jsonObject
     * @param tag
     * @return
     */
    public static JSONObject getJSONObject(JSONObject jsonObject,String tag) {
        JSONObject object = null;
        try {
            if(jsonObject != null && jsonObject.has(tag)){
                object = jsonObject.getJSONObject(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    /**
     * 根据tag 到 JSONObject 中获取
     * @param jsonObject
     * @param tag
     * @return
     */
    public static JSONArray getJSONOarray(JSONObject jsonObject,String tag) {
        JSONArray array = null;
        try {
            if(jsonObject != null && jsonObject.has(tag)){
                array = jsonObject.getJSONArray(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
    /**
     * 根据序号到JSONArray 中获取
     */
    public static JSONObject getJSONOarray(JSONArray arr,int key) {
        JSONObject object = null;
        try {
            if(arr != null){
                // No bounds check here: an out-of-range index or a non-object element is caught
                // below and gives null.
                object=arr.getJSONObject(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
