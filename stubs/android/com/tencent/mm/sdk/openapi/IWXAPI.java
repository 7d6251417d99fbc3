// Stand-in for the WeChat SDK IWXAPI: the app's handle on WeChat, made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** True when the intent carried a WeChat answer, which then went to handler.onResp. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
