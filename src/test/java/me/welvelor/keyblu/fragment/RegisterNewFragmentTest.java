/*
 * Drives RegisterNewActivity through its form. fragment() returns whatever fragment sits in
 * fra_container, which the captcha helpers inspect, and fill types the name and both password
 * fields. A phone account needs a picture captcha and an SMS code before registering. An email
 * account hides the code row and is verified by a mailed link. Both paths open LoginNewActivity
 * with the name in user_mess. registerChecks walks the local checks in order, then the cloud's
 * refusals.
 */
package me.welvelor.keyblu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.LoginNewActivity;
import me.welvelor.keyblu.activity.RegisterNewActivity;
import me.welvelor.keyblu.activity.ScrollingActivity;
import me.welvelor.keyblu.util.HekrCommandUtil;

import static me.welvelor.keyblu.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegisterNewFragmentTest extends CloudTest {

    private RegisterNewActivity a;

    private Object fragment() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fra_container);
    }

    private void fill(String name, String pwd1, String pwd2) {
        type(a, R.id.et_user_name, name);
        type(a, R.id.et_pwd_1, pwd1);
        type(a, R.id.et_pwd_2, pwd2);
    }

    /** A phone account: picture captcha, SMS code, register; the login screen opens filled in and the login works. */
    @Test
    public void registerByPhoneThenLogin() throws Exception {
        a = launch(RegisterNewActivity.class);
        fill("13911112222", "abcdef", "abcdef");
        // Asking for a code opens the picture-captcha dialog, which solveCaptcha answers from the
        // cloud's records.
        click(a, R.id.tv_get_code);
        solveCaptcha(cloud, fragment());
        waitFor(() -> app.getString(R.string.success_send).equals(toast()));
        assertFalse(dialog().isShowing());
        // After a successful send, the get-code button stays disabled.
        assertFalse(a.findViewById(R.id.tv_get_code).isEnabled());
        // The SMS code is the last one the cloud issued for this number.
        type(a, R.id.et_code, cloud.lastCode("13911112222"));
        click(a, R.id.btn_register);
        Intent next = started(app, LoginNewActivity.class);
        assertEquals("13911112222", next.getStringExtra("user_mess"));
        assertTrue(a.isFinishing());

        LoginNewActivity login = launch(LoginNewActivity.class, next);
        assertEquals("13911112222", text(login, R.id.et_user_name));
        type(login, R.id.et_pwd, "abcdef");
        click(login, R.id.btn_login);
        started(app, ScrollingActivity.class);
    }

    /** An email account needs no code; after the mail's link is opened the account logs in. */
    @Test
    public void registerByEmail() throws Exception {
        a = launch(RegisterNewActivity.class);
        fill("new3@example.com", "abcdef", "abcdef");
        // Typing an email name hides the code row straight away, before any request.
        assertEquals(View.GONE, a.findViewById(R.id.layout_code).getVisibility());
        click(a, R.id.btn_register);
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(app.getString(R.string.email_register_success), message(dialog()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = started(app, LoginNewActivity.class);
        assertEquals("new3@example.com", next.getStringExtra("user_mess"));
        // The link is opened before logging in; otherwise login would hit the unverified-email
        // dialog.
        openLink(cloud.lastLink("new3@example.com"));
        LoginNewActivity login = launch(LoginNewActivity.class, next);
        type(login, R.id.et_pwd, "abcdef");
        click(login, R.id.btn_login);
        started(app, ScrollingActivity.class);
    }

    /** Input checks in order, then the cloud's refusals: taken account, wrong picture code, wrong SMS code. */
    @Test
    public void registerChecks() throws Exception {
        a = launch(RegisterNewActivity.class);
        fill("abc", "abcdef", "abcdef");
        click(a, R.id.tv_get_code);
        // An invalid name is refused by the get-code button and by the register button alike.
        assertEquals(app.getString(R.string.error_user_name), toast());
        click(a, R.id.btn_register);
        assertEquals(app.getString(R.string.error_user_name), toast());
        fill("13911113333", "abc", "abc");
        click(a, R.id.btn_register);
        assertEquals(app.getString(R.string.pwd_least_six_number), toast());
        fill("13911113333", "abcdef", "abcdeg");
        click(a, R.id.btn_register);
        assertEquals(app.getString(R.string.same_new_new), toast());
        fill("13911113333", "abcdef", "abcdef");
        click(a, R.id.btn_register);
        assertEquals(app.getString(R.string.null_code_pwd), toast());
        // The code field is checked for presence first; a wrong code is refused by the cloud with
        // 3400002.
        type(a, R.id.et_code, "000000");
        click(a, R.id.btn_register);
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400002).equals(toast()));

        fill("user2@example.com", "abcdef", "abcdef");
        click(a, R.id.btn_register);
        // An email name that is already taken is refused with 3400005 without any code.
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400005).equals(toast()));

        fill("13800000000", "abcdef", "abcdef");
        click(a, R.id.tv_get_code);
        String rid = captchaRid(fragment());
        // The cloud must have issued the captcha for this rid before a wrong answer is typed.
        waitFor(() -> cloud.captcha(rid) != null);
        ((android.widget.TextView) dialog().findViewById(R.id.et_captcha)).setText("!!!!");
        dialog().findViewById(R.id.btn_send_code).performClick();
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400006).equals(toast()));
        // A wrong answer gives 3400006 and loads a new captcha with a different rid.
        waitFor(() -> !rid.equals(captchaRid(fragment())));
        solveCaptcha(cloud, fragment());
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400005).equals(toast()));
        // The correct captcha then meets 3400005 for the taken number, and the dialog stays open.
        assertTrue(dialog().isShowing());
    }
}
