package me.welvelor.keyblu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import me.welvelor.hekrsdk.event.AuthCodeEvent;
import me.welvelor.hekrsdk.util.HekrSDK;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives WeChat's answers in the app. An authorisation answer is handed to
 * HekrOAuthLoginActivity as AuthCodeEvent(1, code); a refused or cancelled one carries an empty
 * code, which ends that login without a certificate. Share answers only close this screen.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, HekrSDK.getWeiXinBean().getAppId(), false);
        // An intent that is no WeChat answer leaves nothing to show.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
            EventBus.getDefault().post(new AuthCodeEvent(1, code));
        }
        finish();
    }
}
