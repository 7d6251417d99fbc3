/*
 * Stores and restores the Weibo token's access_token and uid in the private preferences file
 * "weibo_token". Reading rebuilds a Bundle from those two values and lets the Weibo SDK parse it.
 */
package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in preferences.
 */
public class AccessTokenKeeper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // A null token writes nothing and leaves any earlier stored token in place.
        if (token == null) {
            return;
        }
        // apply() commits to disk in the background but updates the in-memory preferences at once,
        // so a read right after sees the new values.
        prefs(context).edit().putString("access_token", token.getToken()).putString("uid", token.getUid()).apply();
    }

    /**
     * The stored token, or null when none is stored.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        // An absent or empty access_token counts as nothing stored.
        if (TextUtils.isEmpty(prefs.getString("access_token", null))) {
            return null;
        }
        Bundle values = new Bundle();
        values.putString("access_token", prefs.getString("access_token", null));
        values.putString("uid", prefs.getString("uid", null));
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
