// Stand-in for the Weibo SDK Oauth2AccessToken: a Weibo access token with its uid and expiry, read from a sign-in answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String token;
    private String uid;
    private long expiresTime;

    /** Reads access_token, uid and expires_in (seconds from now); a missing expiry never runs out. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values == null) {
            return t;
        }
        t.token = values.getString("access_token");
        t.uid = values.getString("uid");
        String expires = values.getString("expires_in");
        if (!TextUtils.isEmpty(expires)) {
            try {
                t.expiresTime = System.currentTimeMillis() + Long.parseLong(expires) * 1000;
            } catch (NumberFormatException ignored) {
            }
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
