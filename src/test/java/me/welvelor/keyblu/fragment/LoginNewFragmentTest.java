/*
 * Drives LoginNewActivity's login form, opened with type 1, against the test cloud through the Ui
 * helpers. login reuses the open screen, or relaunches it when it is gone or finishing, because a
 * successful login finishes it. bindToken gets a QQ bind token by running OAuthLogin with an
 * unknown certificate. The bind tests store that token for the stored-token path after a password
 * login. The tests cover the cached user name, input checks in order, the redirect to security
 * questions, token binding, and resending an email verification.
 */
package me.welvelor.keyblu.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import org.junit.Test;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.JWTBean;
import me.welvelor.hekrsdk.bean.MOAuthBean;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.LoginNewActivity;
import me.welvelor.keyblu.activity.ScrollingActivity;
import me.welvelor.keyblu.activity.SecurityActivity;
import me.welvelor.keyblu.util.HekrCommandUtil;
import stubcloud.User;

import static me.welvelor.keyblu.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginNewFragmentTest extends CloudTest {

    private LoginNewActivity a;

    private void login(String name, String pwd) {
        // After a successful login the screen is finishing, so later calls need a fresh one.
        if (a == null || a.isFinishing()) {
            a = launch(LoginNewActivity.class, new Intent(app, LoginNewActivity.class).putExtra("type", 1));
        }
        type(a, R.id.et_user_name, name);
        type(a, R.id.et_pwd, pwd);
        click(a, R.id.btn_login);
    }

    /** A bind token for a new QQ identity, as a third-party login of an unknown identity leaves it. */
    private String bindToken(String certificate) {
        // A one-element array lets the anonymous listener hand the token out; the wait ends once
        // it is set.
        final String[] token = {null};
        HekrUserAction.getInstance(app).OAuthLogin(1, certificate, new HekrUser.MOAuthListener() {
            @Override
            public void mOAuthSuccess(MOAuthBean bean) {
                token[0] = bean.getBindToken();
            }

            // A JWT result means the certificate already belongs to an account, so no bind token
            // is produced.
            @Override
            public void mOAuthSuccess(JWTBean bean) {
                throw new AssertionError("identity known");
            }

            @Override
            public void mOAuthFail(int errorCode) {
                throw new AssertionError("OAuth failed " + errorCode);
            }
        });
        waitFor(() -> token[0] != null);
        return token[0];
    }

    /** The cached name is filled in; login opens home, keeps the name, and an unsecured phone is sent to set security questions. */
    @Test
    public void passwordLogin() {
        SpCache.putString("uname", "13800000000");
        a = launch(LoginNewActivity.class, new Intent(app, LoginNewActivity.class).putExtra("type", 1));
        // The user name cached under "uname" is filled in when the screen opens.
        assertEquals("13800000000", text(a, R.id.et_user_name));
        type(a, R.id.et_pwd, "123456");
        click(a, R.id.btn_login);
        started(app, ScrollingActivity.class);
        assertTrue(a.isFinishing());
        assertEquals("13800000000", SpCache.getString("uname", ""));
        assertEquals("u1", HekrUserAction.getInstance(app).getUserId());
        // The -1 default tells a missing extra apart from security_type 0, which an account
        // without security questions gets.
        assertEquals(0, started(app, SecurityActivity.class).getIntExtra("security_type", -1));
    }

    /** Checks before any request, then a wrong password; a phone with security questions set is not sent to set them. */
    @Test
    public void loginChecks() {
        // An empty name and an empty password both give the same input_username toast.
        login("", "123456");
        assertEquals(app.getString(R.string.input_username), toast());
        login("13800000000", "");
        assertEquals(app.getString(R.string.input_username), toast());
        // A 7-digit name fails the name check, and a 5-character password fails the length check,
        // before any request is sent.
        login("1380000", "123456");
        assertEquals(app.getString(R.string.error_user_name), toast());
        login("13800000000", "12345");
        assertEquals(app.getString(R.string.pwd_least_six_number), toast());
        login("13800000000", "654321");
        // A wrong password is turned into the message for cloud error 3400001, and no JWT token is
        // kept.
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400001).equals(toast()));
        assertTrue(TextUtils.isEmpty(HekrUserAction.getInstance(app).getJWT_TOKEN()));

        // Filling all three security fields means the account counts as secured.
        User u1 = cloud.user("u1");
        u1.secName = "Tester";
        u1.secBirthday = "19800101";
        u1.secId = "110";
        // The padded password still logs in, so surrounding spaces do not count against it.
        login("13800000000", " 123456 ");
        started(app, ScrollingActivity.class);
        settle();
        // startedNow looks only at what is starting right now, so the earlier SecurityActivity
        // start from another test state cannot match.
        assertNull(startedNow(app, SecurityActivity.class));
    }

    /** A third-party token stored for this account is bound after login (once); one stored for another account is not. */
    @Test
    public void bindStoredThirdPartyToken() {
        // The stored token belongs to another account name, so logging in as this account must
        // leave its third-party map empty.
        SpCache.putString("temp_account", "user2@example.com");
        SpCache.putString("temp_bind_token", bindToken("qq-cert-1"));
        login("13800000000", "123456");
        started(app, ScrollingActivity.class);
        settle();
        assertTrue(cloud.user("u1").third.isEmpty());

        // The token is still stored; logging out lets the same account log in again, now as its
        // owner.
        HekrUserAction.getInstance(app).userLogout();
        SpCache.putString("temp_account", "13800000000");
        login("13800000000", "123456");
        waitFor(() -> app.getString(R.string.bind_success).equals(toast()));
        started(app, ScrollingActivity.class);
        assertEquals("qq-cert-1", cloud.user("u1").third.get("QQ"));
        // Both keys are cleared after a successful bind, so the bind runs only once.
        assertEquals("", SpCache.getString("temp_bind_token", ""));
        assertEquals("", SpCache.getString("temp_account", ""));

        // a failed bind shows why, forgets the token and still goes home
        HekrUserAction.getInstance(app).userLogout();
        SpCache.putString("temp_account", "13800000000");
        // A token the cloud doesn't know fails with 3400013, is still cleared, and home still
        // opens.
        SpCache.putString("temp_bind_token", "no-such-token");
        login("13800000000", "123456");
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400013).equals(toast()));
        started(app, ScrollingActivity.class);
        assertEquals("", SpCache.getString("temp_bind_token", ""));
    }

    /** An unverified email account is offered a new verification mail; once verified it logs in (no phone security check). */
    @Test
    public void unverifiedEmailResend() throws Exception {
        cloud.addUser("fresh@example.com", "123456").verified = false;
        login("fresh@example.com", "123456");
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(app.getString(R.string.email_registered), message(dialog()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog sent = dialog();
        waitFor(() -> dialog() != sent && dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(app.getString(R.string.email_register_success), message(dialog()));

        // Opening the newest link the cloud sent verifies the account.
        openLink(cloud.lastLink("fresh@example.com"));
        login("fresh@example.com", "123456");
        started(app, ScrollingActivity.class);
        settle();
        assertNull(startedNow(app, SecurityActivity.class));
    }
}
