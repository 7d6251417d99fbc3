/*
 * Tests upgrading an account that has only third-party logins. submit() types a name and password
 * on one form and presses OK. An email name is bound after a confirmation dialog and a
 * verification link. A phone name goes on to OAuthBindPhoneFragment in R.id.fg for an SMS code.
 * Helpers such as loginThirdPartyOnly, waitError and sendCode come from AccountTest.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.fragment.OAuthBindPhoneFragment;
import stubcloud.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Upgrading a third-party-only account with an email or a phone number. */
public class OAuthBindActivityTest extends AccountTest {

    private void submit(OAuthBindActivity a, String name, String pwd) {
        type(a, R.id.et_user_name, name);
        type(a, R.id.et_pwd, pwd);
        click(a, R.id.btn_ok);
    }

    @Test
    public void emailUpgrade() {
        User u = loginThirdPartyOnly();
        OAuthBindActivity a = launch(OAuthBindActivity.class);
        // An empty name, and then a three-character password, are refused locally before anything
        // is sent.
        submit(a, "", "123456");
        waitToast(app.getString(R.string.full_info));
        submit(a, "new@example.com", "123");
        waitToast(app.getString(R.string.pwd_least_six_number));
        submit(a, "new@example.com", "abcdef");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, a.isFinishing());
        // The email is stored unverified together with the password, and a link is mailed to it.
        assertEquals("new@example.com|abcdef|false", u.email + "|" + u.pwd + "|" + u.verified);
        assertEquals(true, cloud.lastLink("new@example.com") != null);
    }

    @Test
    public void phoneUpgradeWithCode() {
        User u = loginThirdPartyOnly();
        OAuthBindActivity a = launch(OAuthBindActivity.class);
        submit(a, "13700000007", "abcdef");
        settle();
        OAuthBindPhoneFragment f = (OAuthBindPhoneFragment) a.getFragmentManager().findFragmentById(R.id.fg);
        assertEquals(app.getString(R.string.user_phone_tips, "13700000007"), text(a, R.id.tv_phone_number));
        click(a, R.id.tv_get_code);
        String code = sendCode(f, "13700000007");
        // A wrong code is typed first: 000000, or 111111 when the real code happens to be 000000.
        // The cloud rejects it with 3400002 and leaves the phone unset.
        type(a, R.id.et_code, "000000".equals(code) ? "111111" : "000000");
        click(a, R.id.btn_ok);
        waitError(3400002);
        assertNull(u.phone);
        type(a, R.id.et_code, code);
        click(a, R.id.btn_ok);
        waitFor(a::isFinishing);
        assertEquals("13700000007|abcdef", u.phone + "|" + u.pwd);
    }

    @Test
    public void upgradeRefused() {
        // an account that already has a phone cannot be upgraded
        login();
        OAuthBindActivity a = launch(OAuthBindActivity.class);
        submit(a, "other@example.com", "abcdef");
        waitError(3400014);
        assertNull(cloud.user("u1").email);

        // a phone that belongs to someone else gets no code
        loginThirdPartyOnly();
        OAuthBindActivity b = launch(OAuthBindActivity.class);
        // 13800000000 is u1's phone, so the captcha step ends in error 3400005 and the stub
        // records no code.
        submit(b, "13800000000", "abcdef");
        settle();
        click(b, R.id.tv_get_code);
        OAuthBindPhoneFragment f = (OAuthBindPhoneFragment) b.getFragmentManager().findFragmentById(R.id.fg);
        typeCaptcha(f);
        waitError(3400005);
        assertNull(cloud.lastCode("13800000000"));
    }
}
