/*
 * Runs a single third-party OAuth login (QQ, WeChat or Weibo), chosen by the integer extra under
 * OAUTH_TYPE, and returns the credential to the caller through setResult. onCreate registers with
 * EventBus and dispatches to one init/login pair. QQ and Weibo answer through onActivityResult,
 * which ssoAuthType routes to the matching SDK callback. WeChat answers through an AuthCodeEvent
 * posted on EventBus. Every failure or cancel path goes through oAuthFinish, which returns an
 * empty certificate.
 */
package me.welvelor.hekrsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.litesuits.android.log.Log;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import me.welvelor.hekrsdk.event.AuthCodeEvent;
import me.welvelor.hekrsdk.util.AccessTokenKeeper;
import me.welvelor.hekrsdk.util.HekrSDK;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class HekrOAuthLoginActivity extends Activity {
    /**
     * Intent extra key for the provider: 1 is QQ, 2 is WeChat, 3 is Weibo.
     */
    public static final String             OAUTH_TYPE         = "oAuthType";
    /**
     * Result-intent extra key holding the credential. It is empty after a failure, so callers must
     * check its content rather than rely on the result code.
     */
    public static final String             OAUTH_CODE         = "certificate";
    public static final String             WEIBO_SCOPE        = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," +
            "invitation_write";
    public static final String             WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    private static final String            TAG                = "HekrOAuthLoginActivity";

    /**
     * Static, so the WeChat API handle is shared by every instance of this activity. It is set
     * only in initWeChat.
     */
    private static IWXAPI api;
    private SsoHandler     mSsoHandler;
    private Tencent        mTencent;
    private AuthInfo       mAuthInfo;
    /**
     * Which SDK should receive the next onActivityResult: 0 means none pending, 1 means QQ, 3
     * means Weibo.
     */
    private int            ssoAuthType        = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must happen before initData, because the WeChat authorization code arrives
        // as an EventBus event and would be missed otherwise.
        EventBus.getDefault().register(this);

        initData();
    }

    /**
     * 根据不同的OAuth类型，调用方法
     */
    private void initData() {
        // A missing or unknown type (the default is 999) reaches the default branch, which
        // finishes without calling setResult.
        int type = this.getIntent().getIntExtra(OAUTH_TYPE, 999);
        switch (type) {
            case 1:
                initQQLogin();
                qqLogin();
                break;

            case 2:
                initWeChat();
                weChatLogin();
                break;
            case 3:
                initWeiBoLogin();
                weiBoLogin();
                break;
            default:
                finish();
                break;
        }
    }

    //初始化OAuth
    private void initOAuth() {
        initQQLogin();
        initWeiBoLogin();
        initWeChat();
    }

    /**
     * QQ登录初始化
     */
    private void initQQLogin() {
        // An empty app id from HekrSDK's configuration aborts with NullPointerException before any
        // SDK object is created.
        if (TextUtils.isEmpty(HekrSDK.getQqBean().getAppId()))
            throw new NullPointerException("QQ AppId is null in Config.json");
        mTencent = Tencent.createInstance(HekrSDK.getQqBean().getAppId(), this);
    }

    /**
     * 微博登录初始化
     */
    private void initWeiBoLogin() {
        if (TextUtils.isEmpty(HekrSDK.getWeiBoBean().getAppId()))
            throw new NullPointerException("Weibo AppId is null in Config.json");
        mAuthInfo = new AuthInfo(this, HekrSDK.getWeiBoBean().getAppKey(), WEIBO_REDIRECT_URL, WEIBO_SCOPE);
    }

    /**
     * 微信登录初始化
     */
    private void initWeChat() {
        if (TextUtils.isEmpty(HekrSDK.getWeiXinBean().getAppId()))
            throw new NullPointerException("Wechat AppId is null in Config.json");
        // Uses the application context, so the WeChat API object does not hold on to this
        // activity.
        api = WXAPIFactory.createWXAPI(getApplicationContext(), HekrSDK.getWeiXinBean().getAppId(), true);
        api.registerApp(HekrSDK.getWeiXinBean().getAppId());
    }

    /**
     * QQ登录
     */
    private void qqLogin() {
        // A login is started only when the Tencent session is not already valid.
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, "all", new BaseUiListener());
            // Marks QQ as pending so that onActivityResult forwards the result to Tencent.
            ssoAuthType = 1;
        }
    }

    /**
     * 微博登录
     */
    private void weiBoLogin() {
        // Set before authorize, because the SSO flow may return through onActivityResult.
        ssoAuthType = 3;
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        mSsoHandler.authorize(new AuthListener());
    }

    /**
     * 微信登录
     */
    private void weChatLogin() {
        // Without the WeChat app, no request is sent; a toast is shown and an empty credential is
        // returned.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show();
            oAuthFinish();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "hekr_wx_login";
            if (api != null)
                api.sendReq(req);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on ssoAuthType rather than requestCode. Any other value, including WeChat's, is
        // ignored here.
        switch (ssoAuthType) {
            case 1:
                if (mTencent != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data, new BaseUiListener());
                    // Resetting to 0 makes later activity results be ignored instead of being
                    // dispatched a second time.
                    ssoAuthType = 0;
                }
                break;
            case 3:
                if (mSsoHandler != null) {
                    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    ssoAuthType = 0;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so EventBus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /************************************************************************************
     * EventBus事件回调（微信授权码）
     *
     * @param event
     */
    @Subscribe
    public void onEvent(AuthCodeEvent event) {
        // Only type 1 events are handled, and they carry the WeChat authorization code. Other
        // types are ignored.
        switch (event.getType()) {
            case 1:
                String code = event.getCode();
                if (!TextUtils.isEmpty(code)) {
                    Intent intent = new Intent();
                    intent.putExtra(OAUTH_CODE, code);
                    // Result code 2 marks a WeChat code, while oAuthFinish uses 1 with an empty
                    // certificate.
                    setResult(2, intent);
                    finish();
                } else {
                    oAuthFinish();
                }
                break;
        }
    }

    /**
     * oAuth登录失败或取消后，返回空凭证并结束
     */
    private void oAuthFinish() {
        Intent intent = new Intent();
        intent.putExtra(OAUTH_CODE, "");
        // Result code 1 is shared with a successful QQ login, so an empty OAUTH_CODE value is what
        // marks failure.
        setResult(1, intent);
        finish();
    }
    /**
     * QQ登录时用到的回调
     */
    class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (!TextUtils.isEmpty(response.toString())) {
                try {
                    // The QQ response's string form is parsed as JSON. A missing access_token key
                    // throws JSONException, which leads to an empty result.
                    JSONObject object = new JSONObject(response.toString());
                    String accessToken = object.getString("access_token");
                    Intent intent = new Intent();
                    intent.putExtra(OAUTH_CODE, accessToken);
                    setResult(1, intent);
                    finish();
                } catch (JSONException e) {
                    oAuthFinish();
                    e.printStackTrace();
                }
            } else {
                oAuthFinish();
                Log.i(TAG, "QQ:onComplete返回值为空！");
            }

        }

        @Override
        public void onError(UiError uiError) {
            oAuthFinish();
        }

        @Override
        public void onCancel() {
            oAuthFinish();
        }
    }
    /**
     * 微博登录时用到的回调
     */
    public class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            // The token is persisted and returned only when the parsed token reports a valid
            // session.
            if (accessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(HekrOAuthLoginActivity.this, accessToken);
                // Combines the token and uid into one certificate. For example, token "abc" and
                // uid "42" give "abc&uid=42".
                String certificate = accessToken.getToken() + "&uid=" + accessToken.getUid();
                Intent intent = new Intent();
                intent.putExtra(OAUTH_CODE, certificate);
                setResult(3, intent);
                finish();
            }

        }

        @Override
        public void onWeiboException(WeiboException e) {
            oAuthFinish();
        }

        @Override
        public void onCancel() {
            oAuthFinish();
        }
    }
}
