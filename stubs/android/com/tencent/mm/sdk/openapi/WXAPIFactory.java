// Stand-in for the WeChat SDK WXAPIFactory (no WeChat here; it counts as installed): an auth request (SendAuth.Req) is answered the
// way WeChat does, by starting the app's <package>.wxapi.WXEntryActivity with the answer in its extras (code "wx-code-<appId>",
// so one app always gets one identity), which handleIntent reads back into a SendAuth.Resp; every request is recorded in SENT.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** Every request sent through any IWXAPI, in order. */
    public static final List<BaseReq> SENT = new ArrayList<>();

    private static final String EXTRA_TYPE = "wxstub_resp_type";
    private static final String EXTRA_CODE = "wxstub_code";
    private static final String EXTRA_STATE = "wxstub_state";
    private static final String EXTRA_ERR = "wxstub_err_code";
    private static final String EXTRA_TRANSACTION = "wxstub_transaction";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context.getApplicationContext(), appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return createWXAPI(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            SENT.add(req);
            if (req instanceof SendAuth.Req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_TYPE, "auth")
                        .putExtra(EXTRA_CODE, "wx-code-" + appId)
                        .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state)
                        .putExtra(EXTRA_ERR, 0)
                        .putExtra(EXTRA_TRANSACTION, req.transaction);
                context.startActivity(answer);
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !"auth".equals(intent.getStringExtra(EXTRA_TYPE))) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            resp.errCode = intent.getIntExtra(EXTRA_ERR, 0);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
