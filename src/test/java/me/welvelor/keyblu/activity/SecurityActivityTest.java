/*
 * Drives the security-question screen against stub user u1's stored answers. open leaves out the
 * type extra when the type is negative and the phone extra when it is null; answer fills name and
 * id and presses next. withAnswers seeds answers on the stub, and saved reads them back as
 * "name|birthday|id", showing "null" for unset fields. In the confirmation dialog the neutral
 * button sends and the positive one cancels.
 */
package me.welvelor.keyblu.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import me.welvelor.keyblu.R;
import stubcloud.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Security questions, types 0 (first set), 1 (check), 2 (change), 3 (forgotten password). */
public class SecurityActivityTest extends AccountTest {

    private SecurityActivity open(int type, String phone) {
        Intent i = new Intent(app, SecurityActivity.class);
        if (type >= 0) i.putExtra("security_type", type);
        if (phone != null) i.putExtra("security_phone", phone);
        return launch(SecurityActivity.class, i);
    }

    private void answer(SecurityActivity s, String name, String id) {
        type(s, R.id.et_user_name, name);
        type(s, R.id.et_user_id, id);
        click(s, R.id.btn_next);
    }

    private void withAnswers() {
        User u = cloud.user("u1");
        u.secName = "Zhang";
        u.secBirthday = "19800101";
        u.secId = "110101";
    }

    private String saved() {
        User u = cloud.user("u1");
        return u.secName + "|" + u.secBirthday + "|" + u.secId;
    }

    /**
     * With no type extra the screen acts as first set and shows its tips. The picker's months
     * start at zero, so updateDate(1990, 4, 7) shows "1990/05/07" and is stored as "19900507".
     */
    @Test
    public void firstSetSavesAnswersWithPickedBirthday() {
        login();
        SecurityActivity s = open(-1, null);
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_first_tips).getVisibility());
        click(s, R.id.tv_birthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 7);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1990/05/07", text(s, R.id.tv_birthday));

        // An empty id with the name filled stops at the full-info toast and sends nothing.
        answer(s, "Zhang", "");
        press(DialogInterface.BUTTON_NEUTRAL);
        waitToast(app.getString(R.string.full_info));
        answer(s, "Zhang", "110101");
        // the "cancel" button of the confirmation sends nothing
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("null|null|null", saved());
        click(s, R.id.btn_next);
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(s::isFinishing);
        assertEquals("Zhang|19900507|110101", saved());
    }

    /**
     * The default locale is switched to Arabic, and the stored birthday must still be the ASCII
     * "19900507". The finally block restores the old locale so other tests are unaffected.
     */
    @Test
    public void birthdayIsSentInAsciiDigitsUnderArabicLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            login();
            SecurityActivity s = open(-1, null);
            click(s, R.id.tv_birthday);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 7);
            press(DialogInterface.BUTTON_POSITIVE);
            answer(s, "Zhang", "110101");
            press(DialogInterface.BUTTON_NEUTRAL);
            waitFor(s::isFinishing);
            assertEquals("Zhang|19900507|110101", saved());
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Check mode rejects a wrong id with error 3400007 and stays open. The right answers finish it
     * and start the screen again in type 2.
     */
    @Test
    public void checkThenChange() {
        login();
        withAnswers();
        SecurityActivity check = open(1, null);
        assertEquals(View.GONE, check.findViewById(R.id.tv_first_tips).getVisibility());
        answer(check, "Zhang", "999999");
        waitError(3400007);
        assertFalse(check.isFinishing());
        answer(check, "Zhang", "110101");
        waitFor(check::isFinishing);
        Intent next = started(SecurityActivity.class);
        assertEquals(2, next.getIntExtra("security_type", 0));

        SecurityActivity change = launch(SecurityActivity.class, next);
        // Change mode sends only name and id, so the seeded birthday 19800101 is kept.
        answer(change, "Li", "220202");
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(change::isFinishing);
        assertEquals("Li|19800101|220202", saved());
    }

    /**
     * Forgotten-password mode works from the phone extra without a login. It fails with 3400008
     * while no answers are stored. After seeding, it opens the reset screen with type 1 and a
     * non-empty token.
     */
    @Test
    public void forgottenPasswordGivesResetToken() {
        SecurityActivity unset = open(3, "13800000000");
        answer(unset, "Zhang", "110101");
        waitError(3400008);

        withAnswers();
        SecurityActivity s = open(3, "13800000000");
        answer(s, "Zhang", "110101");
        waitFor(s::isFinishing);
        Intent next = started(ForgotPwdActivity.class);
        assertEquals(1, next.getIntExtra("type", 0));
        assertTrue(next.getStringExtra("token").length() > 0);
    }
}
