/*
 * Checks the about screen. A long press on the version opens the log screen, and a burst of six
 * taps on the logo opens a bottom sheet whose first two rows open the phone information and
 * network check screens. Short of six taps, a toast shows how many taps are left, and a pause
 * starts the count over.
 */
package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;

import static org.junit.Assert.*;

public class AboutActivityTest extends ScreenTest {

    private static boolean sheetShown() {
        // The latest dialog may be one that was closed earlier, so it must also be showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof BottomSheetDialog && d.isShowing();
    }

    private String started() {
        return nextStarted().getComponent().getClassName();
    }

    private static void tap(View v, int times) {
        for (int i = 0; i < times; i++) v.performClick();
    }

    @Test
    public void versionSheetAndLogScreen() {
        AboutActivity a = launch(AboutActivity.class);
        assertEquals(a.getString(R.string.app_name) + " V1.0", text(a, R.id.tv_version));
        a.findViewById(R.id.tv_version).performLongClick();
        assertEquals(LogActivity.class.getName(), started());
        tap(a.findViewById(R.id.imageView), 6);
        assertTrue(sheetShown());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        list.performItemClick(null, 0, 0);
        assertEquals(PhoneInformationActivity.class.getName(), started());
        list.performItemClick(null, 1, 1);
        assertEquals(NetWorkCheckActivity.class.getName(), started());
    }

    @Test
    public void tapsCountDownAndAPauseStartsOver() throws Exception {
        View logo = launch(AboutActivity.class).findViewById(R.id.imageView);
        tap(logo, 5);
        // Five taps of six leave one.
        assertEquals("1", ShadowToast.getTextOfLatestToast());  // taps left
        assertFalse(sheetShown());
        Thread.sleep(2100);  // the taps' clock is the wall clock
        // After the 2.1 s pause, the five earlier taps no longer count.
        tap(logo, 5);  // a new burst: five taps are not enough
        assertFalse(sheetShown());
        // The sixth tap of the new burst opens the sheet.
        logo.performClick();
        assertTrue(sheetShown());
    }
}
