/*
 * Drives third-party login from the RL_activity screen against the stub cloud. Each test taps a
 * provider button, plays or fakes the provider's sign-in screen, hands the result back and checks
 * where the login ends up. The helpers must run in order: tap stores the started request in req,
 * and answer reuses that req to deliver the sign-in activity's result, so answer belongs to the
 * tap just before it. loggedInWith waits for the login screen to finish, checks that the home
 * screen started and returns the certificate the cloud stored for the signed-in user under the
 * given type. Failure paths check that the screen stays open, no progress dialog is left showing
 * and the JWT token is still empty.
 */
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


import me.welvelor.hekrsdk.HekrOAuthLoginActivity;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Third-party login from the BaseAuthActivity buttons (here on RL_activity). */
public class BaseAuthActivityTest extends AccountTest {

    /**
     * Request captured by the latest tap; a second tap before answer would replace it, and answer
     * would then reply to the wrong request.
     */
    private ShadowActivity.IntentForResult req;

    /** Taps the button and runs the HekrOAuthLoginActivity it opens. */
    private HekrOAuthLoginActivity tap(Activity login, int button) {
        login.findViewById(button).performClick();
        // This takes the request off the shadow's queue, so each tap reads the request its own
        // click started.
        req = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(HekrOAuthLoginActivity.class.getName(), req.intent.getComponent().getClassName());
        // setup takes the sign-in activity through its start-up, so it can set its result and
        // finish before answer reads it; the Weibo test checks result code 3 right after tap.
        return Robolectric.buildActivity(HekrOAuthLoginActivity.class, req.intent).setup().get();
    }

    /** Hands the sign-in screen's result back. */
    private void answer(Activity login, Activity auth) {
        // The sign-in activity must already have finished by itself, or its result code and intent
        // would not be final.
        assertTrue(auth.isFinishing());
        shadowOf(login).receiveResult(req.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    private void assertNoProgress() {
        // Only a CustomProgress that is still showing fails the check; other dialogs are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof CustomProgress && d.isShowing());
    }

    /** The login went on to the home screen as the user holding this identity. */
    private String loggedInWith(Activity login, String type) {
        // The login screen finishing marks the end of the whole login chain, so this comes before
        // the home screen and user id are read.
        waitFor(login::isFinishing);
        assertNotNull(started(ScrollingActivity.class));
        String uid = HekrUserAction.getInstance(app).getUserId();
        // The value comes from the stub cloud's record, so it is the certificate the app sent, for
        // example "qq-token-qq-app-id" for QQ.
        return cloud.user(uid).third.get(type);
    }

    @Test
    public void qqLoginCreatesAccountThenLogsInAgain() {
        RL_activity rl = launch(RL_activity.class);
        String clientId = PushManager.getInstance().getClientid(app);
        // The push client id is already cached under "clientid" as soon as the screen has started.
        assertEquals(clientId, SpCache.getString("clientid", ""));
        answer(rl, tap(rl, R.id.img_qq));
        assertEquals("qq-token-qq-app-id", loggedInWith(rl, "QQ"));
        String uid = HekrUserAction.getInstance(app).getUserId();
        // After login the push alias is the user id, and the cloud receives the same client id for
        // that user afterwards.
        assertEquals(uid, PushManager.getInstance().getAlias(app));
        waitFor(() -> clientId.equals(cloud.user(uid).pushClientId));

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
        // refused in WeChat: an empty certificate, no login
        RL_activity rl = launch(RL_activity.class);
        HekrOAuthLoginActivity auth = tap(rl, R.id.img_wechat);
        // The sign-in activity stays open while WXEntryActivity runs from the intent the app
        // started, with an error code added.
        Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class).putExtra("wxstub_err_code", -4)).setup();
        answer(rl, auth);
        settle();
        assertFalse(rl.isFinishing());
        assertNoProgress();
        // An empty JWT token means no session was stored.
        assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());

        auth = tap(rl, R.id.img_wechat);
        // Without an error code from WeChat, the sign-in screen keeps waiting until
        // WXEntryActivity runs, and then finishes with result code 2.
        assertFalse(auth.isFinishing());
        Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
        assertEquals(2, shadowOf(auth).getResultCode());
        answer(rl, auth);
        assertEquals("wx-code-wx-app-id", loggedInWith(rl, "WECHAT"));
    }

    @Test
    public void weiboAndTwitterLogins() {
        RL_activity rl = launch(RL_activity.class);
        HekrOAuthLoginActivity auth = tap(rl, R.id.img_weibo);
        assertEquals(3, shadowOf(auth).getResultCode());
        answer(rl, auth);
        // Only the prefix is checked, because the Weibo certificate ends with a uid part.
        assertTrue(loggedInWith(rl, "SINA").startsWith("wb-token-weibo-app-key&uid="));

        HekrUserAction.getInstance(app).userLogout();
        RL_activity tw = launch(RL_activity.class);
        // Twitter needs no sign-in activity to answer: the click alone leads to a login whose
        // certificate joins the token and the secret.
        click(tw, R.id.img_twitter);
        assertEquals("tw-token-twitter-app-key&certificateSecret=tw-secret-twitter-app-key", loggedInWith(tw, "TWITTER"));
    }

    @Test
    public void facebookResultLogsIn() {
        // no Google Play services here: the Facebook SDK's ad-id lookup finds none
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        RL_activity rl = launch(RL_activity.class);
        click(rl, R.id.img_facebook);
        ShadowActivity.IntentForResult req = shadowOf(rl).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", req.intent.getComponent().getClassName());

        // A cancelled Facebook result leaves the login screen open; the second tap starts a new
        // request, and that request is answered with RESULT_OK and a token.
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(rl.isFinishing());
        click(rl, R.id.img_facebook);
        req = shadowOf(rl).getNextStartedActivityForResult();
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_OK, facebookResult(req.intent, "fb-token-1"));
        assertEquals("fb-token-1", loggedInWith(rl, "FACEBOOK"));
    }

    @Test
    public void googleSignInCancelledStaysOnLogin() {
        RL_activity rl = launch(RL_activity.class);
        click(rl, R.id.img_google_plus);
        ShadowActivity.IntentForResult req = shadowOf(rl).getNextStartedActivityForResult();
        assertEquals(9002, req.requestCode);
        // what Google's sign-in screen answers when the user backs out
        shadowOf(rl).receiveResult(req.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        settle();
        assertFalse(rl.isFinishing());
        assertNoProgress();
        assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
    }

    @Test
    public void cloudUnreachableShowsErrorAndStays() {
        RL_activity rl = launch(RL_activity.class);
        // The finally block switches the debug site back off even if waitError fails, so later
        // tests use the normal site.
        ConstantsUtil.setDebugSite(true);
        try {
            click(rl, R.id.img_twitter);
            waitError(0);
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
        // After error 0 no progress dialog is left, the login screen stays and no home screen was
        // started.
        assertNoProgress();
        assertFalse(rl.isFinishing());
        assertNull(started(ScrollingActivity.class));
    }
}
