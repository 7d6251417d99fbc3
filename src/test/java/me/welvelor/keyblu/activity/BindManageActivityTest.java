/*
 * Checks the bindings screen, which lists six third-party types for the signed-in user and binds
 * or unbinds them against the stub cloud. open launches the screen and waits for the adapter; row
 * reads a row's status text, bound compares it with the bound string, and rows folds all six into
 * one boolean list for a single assertion. signIn handles rows that go through
 * HekrOAuthLoginActivity: it checks the oAuthType, runs that activity and delivers its result. The
 * Twitter row binds directly on click, the Facebook row is answered through the request the screen
 * starts, and unbind confirms the dialog and waits for the row to change.
 */
package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.welvelor.hekrsdk.HekrOAuthLoginActivity;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The third-party bindings list (rows QQ, WeChat, Weibo, Twitter, Facebook, Google = types 1..6). */
public class BindManageActivityTest extends AccountTest {

    /**
     * Both fields are replaced on every open, so the helpers always act on the most recently
     * opened screen.
     */
    private BindManageActivity screen;
    private ListView list;

    private void open() {
        screen = launch(BindManageActivity.class);
        list = screen.findViewById(R.id.lv_bind_manage);
        waitFor(() -> list.getAdapter() != null);
    }

    private String row(int pos) {
        // A null convertView makes the adapter build a new row view, so the text reflects the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tv_bind_manage)).getText().toString();
    }

    private boolean bound(int pos) {
        return row(pos).equals(app.getString(R.string.bind_manage_oauth_bind));
    }

    private void click(int pos) {
        // The new row view is passed with its position used both as position and as id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Taps a QQ/WeChat/Weibo row and hands the sign-in screen's answer back. */
    private void signIn(int pos) {
        click(pos);
        ShadowActivity.IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
        // The type is the position plus one, so row 0 (QQ) must carry oAuthType 1.
        assertEquals(pos + 1, req.intent.getIntExtra("oAuthType", 0));
        Activity auth = Robolectric.buildActivity(HekrOAuthLoginActivity.class, req.intent).setup().get();
        shadowOf(screen).receiveResult(req.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    private void unbind(int pos) {
        click(pos);
        press(DialogInterface.BUTTON_POSITIVE);
        // Unbinding is asynchronous, so the wait lasts until the row no longer reads as bound.
        waitFor(() -> !bound(pos));
    }

    @Test
    public void bindAndUnbindQq() {
        login();
        open();
        assertEquals(6, list.getAdapter().getCount());
        // A new user starts with no bindings, so all six rows are unbound.
        assertEquals("[false, false, false, false, false, false]", rows());
        signIn(0);
        waitFor(() -> bound(0));
        assertEquals("qq-token-qq-app-id", cloud.user("u1").third.get("QQ"));
        unbind(0);
        waitFor(() -> cloud.user("u1").third.isEmpty());
    }

    @Test
    public void rowsFollowTheSixTypes() {
        login();
        cloud.user("u1").third.put("GOOGLE", "g-1");
        open();
        // GOOGLE is put in the cloud before open, so the sixth row is already bound when the list
        // loads.
        assertEquals("[false, false, false, false, false, true]", rows());

        click(3);
        waitFor(() -> bound(3));
        assertEquals("tw-token-twitter-app-key&certificateSecret=tw-secret-twitter-app-key", cloud.user("u1").third.get("TWITTER"));

        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        click(4);
        ShadowActivity.IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(req.intent, Activity.RESULT_OK, facebookResult(req.intent, "fb-token-2"));
        waitFor(() -> bound(4));
        assertEquals("fb-token-2", cloud.user("u1").third.get("FACEBOOK"));

        unbind(5);
        assertEquals("[TWITTER, FACEBOOK]", cloud.user("u1").third.keySet().toString());
        // After unbinding Google, only the Twitter and Facebook rows read as bound.
        assertEquals("[false, false, false, true, true, false]", rows());
    }

    private String rows() {
        boolean[] b = new boolean[6];
        for (int i = 0; i < 6; i++) b[i] = bound(i);
        return java.util.Arrays.toString(b);
    }

    @Test
    public void identityOfAnotherUserOrNoPhoneIsRefused() {
        login();
        // The QQ identity already belongs to u2, so binding it for u1 has to be refused with a
        // toast, and u1 stays signed in.
        cloud.user("u2").third.put("QQ", "qq-token-qq-app-id");
        open();
        signIn(0);
        waitToast(app.getString(R.string.bind_manage_bound));
        assertFalse(bound(0));
        assertEquals("u1", HekrUserAction.getInstance(app).getUserId());

        loginThirdPartyOnly();
        open();
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        click(2);
        // A user signed in only through a third party gets the bind tip instead, and no sign-in is
        // started.
        waitToast(app.getString(R.string.bind_manage_please_bind_tips));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
