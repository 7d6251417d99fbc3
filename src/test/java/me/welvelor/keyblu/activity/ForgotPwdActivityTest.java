/*
 * Walks the password reset screen through its steps against the stub cloud, where u1 has phone
 * 13800000000 and password 123456. toGetCode() launches the screen, enters an account and presses
 * OK, the same button that advances every step. newPwd() fills both password fields and confirms.
 * A reset is reached by SMS code, by an email link or by a token from the security questions, and
 * each test checks the password the stub holds afterwards.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.HekrCommandUtil;
import stubcloud.User;

import static me.welvelor.keyblu.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ForgotPwdActivityTest extends CloudTest {

    private ForgotPwdActivity toGetCode(String phone) {
        ForgotPwdActivity a = launch(ForgotPwdActivity.class);
        type(a, R.id.et_user_name, phone);
        click(a, R.id.btn_ok);
        return a;
    }

    private void newPwd(ForgotPwdActivity a, String p1, String p2) {
        type(a, R.id.et_pwd_1, p1);
        type(a, R.id.et_pwd_2, p2);
        click(a, R.id.btn_ok);
    }

    /** Phone -> picture captcha -> SMS code -> new password; the open login form gets the phone, the new password works. */
    @Test
    public void resetByPhoneCode() throws Exception {
        // The login form is opened first so it is still there to receive the phone number when the
        // reset finishes.
        LoginNewActivity login = launch(LoginNewActivity.class);
        ForgotPwdActivity a = toGetCode("13800000000");
        assertEquals(app.getString(R.string.user_phone_tips, "13800000000"), text(a, R.id.tv_phone_number));
        click(a, R.id.tv_get_code);
        // The picture captcha lives in the fragment held by R.id.fg, and solving it sends the SMS
        // code. The wait needs both a code in the stub and the dialog closed.
        solveCaptcha(cloud, a.getFragmentManager().findFragmentById(R.id.fg));
        waitFor(() -> cloud.lastCode("13800000000") != null && !dialog().isShowing());
        type(a, R.id.et_code, cloud.lastCode("13800000000"));
        click(a, R.id.btn_ok);
        newPwd(a, "abcdef", "abcdef");
        waitFor(a::isFinishing);
        assertEquals("abcdef", cloud.user("u1").pwd);
        assertEquals("13800000000", text(login, R.id.et_user_name));
    }

    /** Security questions instead of a code: SecurityActivity (type 3) gives a token that resets the password. */
    @Test
    public void resetBySecurityQuestions() {
        User u1 = cloud.user("u1");
        u1.secName = "Tester";
        u1.secBirthday = "19800101";
        u1.secId = "110";
        ForgotPwdActivity a = toGetCode("13800000000");
        // The link to the security questions only shows once the account check has come back.
        waitFor(() -> a.findViewById(R.id.tv_pwd_tips).getVisibility() == View.VISIBLE);
        click(a, R.id.tv_pwd_tips);
        Intent check = started(app, SecurityActivity.class);
        assertEquals(3, check.getIntExtra("security_type", 0));
        SecurityActivity s = launch(SecurityActivity.class, check);
        type(s, R.id.et_user_name, "Tester");
        type(s, R.id.et_user_id, "110");
        click(s, R.id.btn_next);
        // Correct answers make SecurityActivity start this screen again with type 1, the path that
        // takes a token instead of a code.
        Intent reset = started(app, ForgotPwdActivity.class);
        assertEquals(1, reset.getIntExtra("type", 0));
        ForgotPwdActivity r = launch(ForgotPwdActivity.class, reset);
        newPwd(r, "qwerty", "qwerty");
        waitFor(r::isFinishing);
        assertEquals("qwerty", u1.pwd);
    }

    /** A rotation brings back the form it had, and no second one. */
    @Test
    public void recreatedScreenHoldsOneForm() {
        // setup() runs the screen to resumed, and adding the controller to opened leaves its
        // teardown to the base class. recreate() rebuilds the screen as a rotation would, and one
        // child in R.id.fg shows the form was not added twice.
        ActivityController<ForgotPwdActivity> c = Robolectric.buildActivity(ForgotPwdActivity.class).setup();
        opened.add(c);
        c.recreate();
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fg)).getChildCount());
    }

    /** The new password is taken even when the user has left before the answer. */
    @Test
    public void leavingBeforeResetAnswers() {
        User u1 = cloud.user("u1");
        u1.secName = "Tester";
        u1.secBirthday = "19800101";
        u1.secId = "110";
        // A one-element array lets the anonymous listener hand the token out.
        final String[] token = {null};
        // The token is fetched through the SDK directly, and the screen is built with type 1 and
        // that token so it opens on the password form.
        HekrUserAction.getInstance(app).checkSecurityQuestion("Tester", "19800101", "110", "13800000000", new HekrUser.CheckVerifyCodeListener() {
            public void checkVerifyCodeSuccess(String phone, String code, String t, String expires) {
                token[0] = t;
            }

            public void checkVerifyCodeFail(int errorCode) {
            }
        });
        waitFor(() -> token[0] != null);
        ActivityController<ForgotPwdActivity> c = Robolectric.buildActivity(ForgotPwdActivity.class,
                new Intent(app, ForgotPwdActivity.class).putExtra("type", 1).putExtra("token", token[0])).setup();
        newPwd(c.get(), "qwerty", "qwerty");
        // The screen is destroyed right after submitting, before the answer is handled, and the
        // stub must still hold the new password after quiet().
        c.pause().stop().destroy();
        quiet();
        assertEquals("qwerty", u1.pwd);
    }

    /** Bad name, unknown phone, email reset mail, empty picture and SMS codes, password rules, wrong code. */
    @Test
    public void resetChecks() throws Exception {
        // "abc" is neither a phone number nor an email, so it is refused locally with a toast.
        ForgotPwdActivity a = toGetCode("abc");
        assertEquals(app.getString(R.string.error_user_name), toast());
        // An email account gets a reset link by mail instead of a code. The stub's link must carry
        // a token, and pressing OK on the dialog closes the screen.
        type(a, R.id.et_user_name, "user2@example.com");
        click(a, R.id.btn_ok);
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(app.getString(R.string.reset_pwd_email_sent, "user2@example.com"), message(dialog()));
        assertTrue(cloud.lastLink("user2@example.com").contains("token="));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);

        // The cloud rejects a phone with no account with error 3400004.
        toGetCode("13999999999");
        waitFor(() -> HekrCommandUtil.errorCode2Msg(3400004).equals(toast()));

        ForgotPwdActivity b = toGetCode("13800000000");
        click(b, R.id.tv_get_code);
        // Sending with the picture captcha left empty is refused before any request is made.
        dialog().findViewById(R.id.btn_send_code).performClick();
        assertEquals(app.getString(R.string.ui_verfy_empty), toast());
        dialog().dismiss();
        click(b, R.id.btn_ok);
        assertEquals(app.getString(R.string.null_code_pwd), toast());
        // A wrong code passes the code step, and the cloud rejects it with 3400002 only when the
        // new password is submitted. The mismatch and six-character checks in between are local.
        type(b, R.id.et_code, "000000");
        click(b, R.id.btn_ok);
        newPwd(b, "abcdef", "abcdeg");
        assertEquals(app.getString(R.string.same_new_new), toast());
        newPwd(b, "abc", "abc");
        assertEquals(app.getString(R.string.pwd_least_six_number), toast());
        newPwd(b, "abcdef", "abcdef");
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(HekrCommandUtil.errorCode2Msg(3400002), message(dialog()));
        assertFalse(b.isFinishing());
        assertEquals("123456", cloud.user("u1").pwd);
    }
}
