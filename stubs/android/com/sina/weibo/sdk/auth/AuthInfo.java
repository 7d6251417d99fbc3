// Stand-in for the Weibo SDK AuthInfo: the app key, redirect URL and scope of a Weibo sign-in.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class AuthInfo {
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }

    /** The answer a Weibo sign-in gives for this app: token "wb-token-<appKey>" and a uid made from the key. */
    public Bundle signIn() {
        Bundle values = new Bundle();
        values.putString("access_token", "wb-token-" + appKey);
        values.putString("uid", String.valueOf(Math.abs((long) ("wb-uid-" + appKey).hashCode())));
        values.putString("expires_in", "157679999");
        return values;
    }
}
