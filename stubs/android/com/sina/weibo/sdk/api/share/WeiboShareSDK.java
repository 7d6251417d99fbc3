// Stand-in for the Weibo SDK WeiboShareSDK (no Weibo service here): shares are recorded in SENT and succeed; a share without a
// token first signs in at once as SsoHandler does (AuthInfo.signIn) and hands the answer to the listener.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {
    /** Every share request sent through any IWeiboShareAPI, in order. */
    public static final List<SendMultiMessageToWeiboRequest> SENT = new ArrayList<>();

    private static final int SUPPORT_API = 10351;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean isDownloadWeibo) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return SUPPORT_API;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                SENT.add(request);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                if (TextUtils.isEmpty(token) && listener != null) {
                    listener.onComplete(authInfo.signIn());
                }
                SENT.add(request);
                return true;
            }
        };
    }
}
