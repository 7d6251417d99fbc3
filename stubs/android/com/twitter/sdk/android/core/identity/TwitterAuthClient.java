// Stand-in for the Twitter Kit TwitterAuthClient (no Twitter service here): authorize signs in at once, answering a session whose
// token and secret are made from the configured consumer key ("tw-token-<key>", "tw-secret-<key>"), so one app always gets one identity.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /** Fails when Fabric has not started TwitterCore. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterCore core;
        try {
            core = TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            callback.failure(new TwitterException(e.getMessage()));
            return;
        }
        String key = core.getAuthConfig().getConsumerKey();
        TwitterAuthToken token = new TwitterAuthToken("tw-token-" + key, "tw-secret-" + key);
        String name = "tw-user-" + key;
        callback.success(new Result<>(new TwitterSession(token, Math.abs((long) name.hashCode()), name)));
    }

    /** The sign-in answers inside authorize, so no screen result is ever pending here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
