// Stand-in for the QQ (Tencent Open SDK) client (no QQ service here): login answers at once with JSON whose access_token is
// "qq-token-<appId>" (openid "qq-openid-<appId>"), so one app always gets one identity; shares are recorded in SENT and succeed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
    /** Every share request made through any instance, in order (shareToQQ and shareToQzone bundles). */
    public static final List<Bundle> SENT = new ArrayList<>();

    private final String appId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", "qq-openid-" + appId);
            answer.put("access_token", "qq-token-" + appId);
            answer.put("expires_in", 7776000);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return -1;
        }
        accessToken = "qq-token-" + appId;
        listener.onComplete(answer);
        return 0;
    }

    /** Logins answer inside login, so there is never a pending screen result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, IUiListener listener) {
        SENT.add(params);
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }
}
