/*
 * Tests the personal centre and the screens it opens: the profile editor, the avatar picker,
 * changing the bound phone or email, security questions, password change, third-party-only
 * accounts and logout. Each test logs in, acts through the screens and checks both the text shown
 * and the user record in the stub cloud. icon() reads which resource an ImageView's drawable was
 * made from, so icons can be compared by mipmap id.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.keyblu.R;
import stubcloud.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre and the screens it opens. */
public class PersonalCenterActivityTest extends AccountTest {

    private static int icon(PersonalCenterActivity pc, int id) {
        return shadowOf(((ImageView) pc.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileShownAndEditedThroughUserInformation() {
        login();
        PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
        // The profile arrives asynchronously, so the test waits on the security row showing the
        // unprotected state before it reads the name, account and age rows.
        waitFor(() -> text(pc, R.id.tv_security).equals(app.getString(R.string.user_center_unprotected)));
        assertEquals("Tester", text(pc, R.id.tv_user_name));
        assertEquals("13800000000", text(pc, R.id.tv_user_account));
        assertEquals(app.getString(R.string.user_age, "21"), text(pc, R.id.tv_user_age));

        click(pc, R.id.tv_user_name);
        UserInformationActivity info = follow(UserInformationActivity.class);
        // The editor loads the profile itself, so the fields are edited only once the name field
        // shows it.
        waitFor(() -> text(info, R.id.et_user_name).equals("Tester"));
        type(info, R.id.et_user_name, "Alice");
        type(info, R.id.et_user_age, "30");
        click(info, R.id.rb_man);
        click(info, R.id.btn_ok);
        waitFor(info::isFinishing);
        User u1 = cloud.user("u1");
        // Choosing rb_man is stored as gender MAN. The centre shows the new values and the man
        // icon once the editor closes.
        assertEquals("Alice|30|MAN", u1.lastName + "|" + u1.age + "|" + u1.gender);
        waitFor(() -> text(pc, R.id.tv_user_name).equals("Alice"));
        assertEquals(app.getString(R.string.user_age, "30"), text(pc, R.id.tv_user_age));
        assertEquals(R.mipmap.ic_user_center_man, icon(pc, R.id.img_user_sex));
    }

    @Test
    public void pickedAvatarIsUploadedAndSaved() throws Exception {
        login();
        File png = File.createTempFile("avatar", ".png");
        // The file starts with the first PNG signature bytes followed by three arbitrary ones, and
        // the stored upload must equal it byte for byte.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        UserInformationActivity info = launch(UserInformationActivity.class);
        click(info, R.id.img_user_icon);
        // Tapping the avatar starts the image picker's grid for a result, which is answered with
        // one item pointing at the file.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<ImageItem> items = new ArrayList<>(Collections.singletonList(new ImageItem()));
        items.get(0).path = png.getPath();
        shadowOf(info).receiveResult(pick, ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        waitToast(app.getString(R.string.user_info_success));
        String url = cloud.user("u1").avatarUrl;
        assertArrayEquals(Files.readAllBytes(png.toPath()), cloud.file(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void changeBoundPhoneShowsBack() {
        login();
        PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
        click(pc, R.id.user_center_user_name);
        ChangeBindActivity change = follow(ChangeBindActivity.class);
        assertEquals(app.getString(R.string.change_bind_current, "13800000000"), text(change, R.id.tv_user_account));
        // A seven-digit number is refused locally with the invalid user name toast.
        type(change, R.id.et_user_name, "1380000");
        click(change, R.id.tv_get_code);
        waitToast(app.getString(R.string.error_user_name));
        // an email gets its code by mail, without a captcha
        type(change, R.id.et_user_name, "me@example.com");
        click(change, R.id.tv_get_code);
        waitToast(app.getString(R.string.success_send));
        type(change, R.id.et_code, cloud.lastCode("me@example.com"));
        click(change, R.id.btn_ok);
        waitFor(change::isFinishing);
        assertEquals("me@example.com", cloud.user("u1").email);

        click(pc, R.id.user_center_user_name);
        change = follow(ChangeBindActivity.class);
        type(change, R.id.et_user_name, "13900000001");
        click(change, R.id.tv_get_code);
        // A phone does need the captcha; sendCode passes it and returns the SMS code the stub
        // issued.
        String code = sendCode(change, "13900000001");

        // As in the other tests, a wrong code that cannot equal the real one is tried first, and
        // the cloud rejects it with 3400002.
        type(change, R.id.et_code, "000000".equals(code) ? "111111" : "000000");
        click(change, R.id.btn_ok);
        waitError(3400002);
        type(change, R.id.et_code, code);
        click(change, R.id.btn_ok);
        waitFor(change::isFinishing);
        assertEquals("13900000001", cloud.user("u1").phone);
        // The centre shows the new phone after the change screen closes.
        waitFor(() -> text(pc, R.id.tv_user_account).equals("13900000001"));
    }

    @Test
    public void securityAndPasswordRows() {
        login();
        // A set security name makes the account count as protected, and from here SecurityActivity
        // opens with security_type 1.
        cloud.user("u1").secName = "Zhang";
        PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
        waitFor(() -> text(pc, R.id.tv_security).equals(app.getString(R.string.user_center_protected)));
        click(pc, R.id.user_center_security);
        assertEquals(1, started(SecurityActivity.class).getIntExtra("security_type", 0));

        click(pc, R.id.user_center_status);
        ResetPwdActivity reset = follow(ResetPwdActivity.class);
        type(reset, R.id.et_old_pwd, "123456");
        type(reset, R.id.et_pwd_1, "654321");
        // Mismatched new passwords are refused locally. A wrong old password is then refused by
        // the cloud with 3400015 and the screen stays open; only the right old password saves
        // 654321.
        type(reset, R.id.et_pwd_2, "654320");
        click(reset, R.id.btn_ok);
        waitToast(app.getString(R.string.same_new_new));
        type(reset, R.id.et_old_pwd, "111111");
        type(reset, R.id.et_pwd_2, "654321");
        click(reset, R.id.btn_ok);
        waitError(3400015);
        assertFalse(reset.isFinishing());
        type(reset, R.id.et_old_pwd, "123456");
        click(reset, R.id.btn_ok);
        waitFor(reset::isFinishing);
        assertEquals("654321", cloud.user("u1").pwd);
    }

    @Test
    public void rowsWorkWithoutLoadedProfile() {
        login();
        // With the debug site set, the test clicks both rows and only checks that their screens
        // start. The finally block restores the normal site so later tests are unaffected.
        ConstantsUtil.setDebugSite(true);
        try {
            PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
            click(pc, R.id.user_center_user_name);
            assertNotNull(started(ChangeBindActivity.class));
            click(pc, R.id.user_center_status);
            assertNotNull(started(ResetPwdActivity.class));
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
    }

    @Test
    public void thirdPartyOnlyAccountIsSentToUpgrade() {
        User u = loginThirdPartyOnly();
        // The account has no phone or email. Adding a Google binding lets the test check that the
        // icons of bound platforms, Google and QQ, turn to their focus variants.
        u.third.put("GOOGLE", "g-1");
        PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
        waitFor(() -> icon(pc, R.id.img_bind_google) == R.mipmap.ic_user_center_google_focus);
        assertEquals(R.mipmap.ic_user_center_qq_focus, icon(pc, R.id.img_bind_qq));
        assertEquals(app.getString(R.string.user_center_unset), text(pc, R.id.tv_user_account));
        assertEquals(app.getString(R.string.user_center_unset), text(pc, R.id.tv_status));
        assertEquals(android.view.View.GONE, pc.findViewById(R.id.user_center_security).getVisibility());

        // The password row only shows a hint to bind first, while the account row opens
        // OAuthBindActivity instead of ChangeBindActivity.
        click(pc, R.id.user_center_status);
        waitToast(app.getString(R.string.bind_manage_please_bind_tips));
        click(pc, R.id.user_center_user_name);
        assertNotNull(started(OAuthBindActivity.class));
    }

    @Test
    public void logoutEndsSession() {
        login();
        // An alias is bound first so logout can be seen clearing it, along with the token and
        // push.
        PushManager.getInstance().bindAlias(app, "u1");
        PersonalCenterActivity pc = launch(PersonalCenterActivity.class);
        click(pc, R.id.tv_logout);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pc.isFinishing());
        assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
        assertFalse(PushManager.getInstance().isPushTurnedOn(app));
        assertNull(PushManager.getInstance().getAlias(app));
    }
}
