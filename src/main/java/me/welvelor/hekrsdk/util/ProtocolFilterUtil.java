package me.welvelor.hekrsdk.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolFilterUtil {

    /**
     * True only when every key of dict1 matches in dict2; extra keys in dict2 are ignored, and a
     * null or empty object on either side gives false.
     */
    public static boolean dictMatch(JSONObject dict1, JSONObject dict2) {
        if (null == dict1 || null == dict2) {
            return false;
        }
        if (0 == dict1.length() || 0 == dict2.length()) {
            return false;
        }
        Object obj1;
        Object obj2;
        boolean flagEquals = false;
        try {
            Iterator<String> iterator = dict1.keys();
            while (iterator.hasNext()) {
                flagEquals = false;
                // 拿出dict1的key和value
                String key = iterator.next();
                obj1 = dict1.get(key);
                obj2 = null;
                if (dict2.has(key)) {
                    // 如果dict2中存在与dict1相同的key，则将dict2的相应value取出来
                    obj2 = dict2.get(key);
                }

                // Nested objects are matched recursively, so dict1 acts as a pattern that dict2
                // must contain at every level.
                if (obj2 instanceof JSONObject && obj1 instanceof JSONObject) {
                    // json和与之相应json-dict的比较
                    flagEquals = ProtocolFilterUtil.dictMatch((JSONObject) obj1, (JSONObject) obj2);
                } else if (null == obj1) {
                    if (null == obj2) {
                        flagEquals = false;
                    } else {
                        flagEquals = true;
                    }
                } else if (obj1 instanceof String && obj2 instanceof String) {
                    // String比较
                    flagEquals = TextUtils.equals(obj1.toString(), obj2.toString());
                } else if (obj1 instanceof Integer && obj2 instanceof Integer) {
                    // int比较
                    flagEquals = (((Integer) obj1).intValue() == ((Integer) obj2).intValue()) ? true : false;
                } else if (obj1 instanceof Float && obj2 instanceof Float) {
                    // float比较
                    flagEquals = (((Float) obj1).floatValue() == ((Float) obj2).floatValue()) ? true : false;
                } else if (obj1 instanceof Boolean && obj2 instanceof Boolean) {
                    // boolean比较
                    flagEquals = (((Boolean) obj1).booleanValue() == ((Boolean) obj2).booleanValue()) ? true : false;
                } else if (obj1 instanceof Long && obj2 instanceof Long) {
                    // long比较
                    flagEquals = (((Long) obj1).longValue() == ((Long) obj2).longValue()) ? true : false;
                } else if (obj1 instanceof Number && obj2 instanceof Number) {
                    // JSON gives a fraction as Double and a whole number as Integer or Long: compare by value
                    flagEquals = new BigDecimal(obj1.toString()).compareTo(new BigDecimal(obj2.toString())) == 0;
                } else {
                    flagEquals = false;
                }
                // Stop at the first mismatch so the last flag reflects it; the flag is reset per
                // key, so only the overall result survives the loop.
                if (!flagEquals) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            com.litesuits.android.log.Log.i("ProtocolFilterUtil:过滤器过滤异常!");
            return false;
        }
        return flagEquals;
    }
}
