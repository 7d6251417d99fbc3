/*
 * Tests whether one JSON object matches another as a filter. Every key of the first must be
 * present in the second with an equal value. Keys that only the second has are ignored, and nested
 * objects are checked the same way through recursion. Mixed numeric types are compared by value,
 * and any JSON error counts as no match.
 */
package me.welvelor.hekrsdk.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolFilterUtil {

    /**
     * Returns true only when every key of dict1 matched, since the loop stops at the first
     * mismatch. For example, {"a":1} against {"a":1,"b":2} is true, while {"a":1} against {"b":2}
     * is false because the missing key leaves actual null and that falls to the final else. An
     * empty object on either side is false, including an empty nested object.
     */
    public static boolean dictMatch(JSONObject dict1, JSONObject dict2) {
        if (null == dict1 || null == dict2) {
            return false;
        }
        if (0 == dict1.length() || 0 == dict2.length()) {
            return false;
        }
        Object expected;
        Object actual;
        // Starts false and is reset for each key, so the returned value is the result for the last
        // key examined.
        boolean flagEquals = false;
        try {
            Iterator<String> iterator = dict1.keys();
            while (iterator.hasNext()) {
                flagEquals = false;
                // 拿出dict1的key和value
                String key = iterator.next();
                expected = dict1.get(key);
                actual = null;
                if (dict2.has(key)) {
                    // 如果dict2中存在与dict1相同的key，则将dict2的相应value取出来
                    actual = dict2.get(key);
                }

                if (actual instanceof JSONObject && expected instanceof JSONObject) {
                    // json和与之相应json-dict的比较
                    flagEquals = ProtocolFilterUtil.dictMatch((JSONObject) expected, (JSONObject) actual);
                } else if (null == expected) {
                    if (null == actual) {
                        flagEquals = false;
                    } else {
                        flagEquals = true;
                    }
                } else if (expected instanceof String && actual instanceof String) {
                    // String比较
                    flagEquals = TextUtils.equals(expected.toString(), actual.toString());
                } else if (expected instanceof Integer && actual instanceof Integer) {
                    // int比较
                    flagEquals = ((Integer) expected).intValue() == ((Integer) actual).intValue();
                } else if (expected instanceof Float && actual instanceof Float) {
                    // float比较
                    flagEquals = ((Float) expected).floatValue() == ((Float) actual).floatValue();
                } else if (expected instanceof Boolean && actual instanceof Boolean) {
                    // boolean比较
                    flagEquals = ((Boolean) expected).booleanValue() == ((Boolean) actual).booleanValue();
                } else if (expected instanceof Long && actual instanceof Long) {
                    // long比较
                    flagEquals = ((Long) expected).longValue() == ((Long) actual).longValue();
                } else if (expected instanceof Number && actual instanceof Number) {
                    // JSON gives a fraction as Double and a whole number as Integer or Long: compare by value
                    flagEquals = new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())) == 0;
                } else {
                    flagEquals = false;
                }
                if (!flagEquals) {
                    break;
                }
            }
        } catch (JSONException e) {
            // Any JSON error is logged and treated as no match, so a failing filter rejects rather
            // than accepts.
            e.printStackTrace();
            com.litesuits.android.log.Log.i("ProtocolFilterUtil:过滤器过滤异常!");
            return false;
        }
        return flagEquals;
    }
}
