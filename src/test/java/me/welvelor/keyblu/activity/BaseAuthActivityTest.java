package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import me.welvelor.hekrsdk.HekrOAuthLoginActivity;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: third-party login from the BaseAuthActivity buttons (here on RL_activity). */
public class BaseAuthActivityTest extends AccountTest {

    private ShadowActivity.IntentForResult req;

    /** Taps the button and runs the HekrOAuthLoginActivity it opens, until that screen finishes. */
    private HekrOAuthLoginActivity tap(Activity login, int button) {
        login.findViewById(button).performClick();
        req = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(HekrOAuthLoginActivity.class.getName(), req.intent.getComponent().getClassName());
        return Robolectric.buildActivity(HekrOAuthLoginActivity.class, req.intent).setup().get();
    }

    /** Hands the finished sign-in screen's result back to the login screen. */
    private void answer(Activity login, Activity auth) {
        assertTrue(auth.isFinishing());
        shadowOf(login).receiveResult(req.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /** The progress dialog of the login screen is gone. */
    private void assertNoProgress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof CustomProgress && d.isShowing());
    }

    /** The login went on to the home screen as the user holding this identity. */
    private String loggedInWith(Activity login, String type) {
        waitFor(login::isFinishing);
        assertNotNull(started(ScrollingActivity.class));
        String uid = HekrUserAction.getInstance(app).getUserId();
        return cloud.user(uid).third.get(type);
    }

    @Test
    public void qqLoginCreatesAccountThenLogsInAgain() {
        SpCache.putString("clientid", "cid-6");
        RL_activity rl = launch(RL_activity.class);
        answer(rl, tap(rl, R.id.img_qq));
        assertEquals("qq-token-qq-app-id", loggedInWith(rl, "QQ"));
        String uid = HekrUserAction.getInstance(app).getUserId();
        assertEquals(uid, PushManager.getInstance().getAlias(app));
        waitFor(() -> "cid-6".equals(cloud.user(uid).pushClientId));

        // the same identity again: the cloud answers a session at once, no second account
        HekrUserAction.getInstance(app).userLogout();
        RL_activity again = launch(RL_activity.class);
        answer(again, tap(again, R.id.img_qq));
        loggedInWith(again, "QQ");
        assertEquals(uid, HekrUserAction.getInstance(app).getUserId());
        assertNull(cloud.user("u4"));
    }

    @Test
    public void weChatCodeArrivesThroughWXEntry() {
        RL_activity rl = launch(RL_activity.class);
        HekrOAuthLoginActivity auth = tap(rl, R.id.img_wechat);
        assertFalse(auth.isFinishing());
        Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
        assertEquals(2, shadowOf(auth).getResultCode());
        answer(rl, auth);
        assertEquals("wx-code-wx-app-id", loggedInWith(rl, "WECHAT"));
    }

    @Test
    public void weChatRefusedEndsWithoutLogin() {
        RL_activity rl = launch(RL_activity.class);
        HekrOAuthLoginActivity auth = tap(rl, R.id.img_wechat);
        Intent refused = started(WXEntryActivity.class).putExtra("wxstub_err_code", -4);
        Robolectric.buildActivity(WXEntryActivity.class, refused).setup();
        assertEquals("", shadowOf(auth).getResultIntent().getStringExtra("certificate"));
        answer(rl, auth);
        settle();
        assertFalse(rl.isFinishing());
        assertNoProgress();
        assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
    }

    @Test
    public void weiboAndTwitterLogins() {
        RL_activity rl = launch(RL_activity.class);
        HekrOAuthLoginActivity auth = tap(rl, R.id.img_weibo);
        assertEquals(3, shadowOf(auth).getResultCode());
        answer(rl, auth);
        assertTrue(loggedInWith(rl, "SINA").startsWith("wb-token-weibo-app-key&uid="));

        HekrUserAction.getInstance(app).userLogout();
        RL_activity tw = launch(RL_activity.class);
        tw.findViewById(R.id.img_twitter).performClick();
        assertEquals("tw-token-twitter-app-key&certificateSecret=tw-secret-twitter-app-key", loggedInWith(tw, "TWITTER"));
    }

    @Test
    public void facebookResultLogsIn() {
        // no Google Play services on this device: the Facebook SDK's ad-id lookup finds none
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        RL_activity rl = launch(RL_activity.class);
        rl.findViewById(R.id.img_facebook).performClick();
        ShadowActivity.IntentForResult req = shadowOf(rl).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", req.intent.getComponent().getClassName());

        // cancelled in Facebook's screen: nothing happens
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(rl.isFinishing());

        // the result FacebookActivity gives after a sign-in: LoginClient.Result carrying the token and the request
        rl.findViewById(R.id.img_facebook).performClick();
        req = shadowOf(rl).getNextStartedActivityForResult();
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_OK, facebookResult(req.intent, "fb-token-1"));
        assertEquals("fb-token-1", loggedInWith(rl, "FACEBOOK"));
    }

    @Test
    public void googleSignInCancelledStaysOnLogin() {
        RL_activity rl = launch(RL_activity.class);
        rl.findViewById(R.id.img_google_plus).performClick();
        ShadowActivity.IntentForResult req = shadowOf(rl).getNextStartedActivityForResult();
        assertEquals(9002, req.requestCode);
        // what Google's sign-in screen answers when the user backs out
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(12501));
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_CANCELED, data);
        settle();
        assertFalse(rl.isFinishing());
        assertNoProgress();
        assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
    }

    @Test
    public void cloudUnreachableShowsErrorAndStays() {
        RL_activity rl = launch(RL_activity.class);
        ConstantsUtil.setDebugSite(true);
        try {
            rl.findViewById(R.id.img_twitter).performClick();
            waitFor(() -> HekrCommandUtil.errorCode2Msg(0).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
        assertNoProgress();
        assertFalse(rl.isFinishing());
        assertNull(started(ScrollingActivity.class));
    }
}
