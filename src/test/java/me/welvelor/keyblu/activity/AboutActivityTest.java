package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends CloudTest {

    private static boolean sheetShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof BottomSheetDialog && d.isShowing();
    }

    private String started() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void versionSheetAndLogScreen() {
        AboutActivity a = launch(AboutActivity.class);
        TextView version = a.findViewById(R.id.tv_version);
        String name = a.getString(R.string.app_name);
        assertTrue(version.getText().toString().matches(name + " V\\d+(\\.\\d+)+"));
        version.performLongClick();
        assertEquals(LogActivity.class.getName(), started());

        View logo = a.findViewById(R.id.imageView);
        for (int i = 0; i < 6; i++) logo.performClick();
        assertTrue(sheetShown());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(PhoneInformationActivity.class.getName(), started());
        list.performItemClick(null, 1, 1);
        assertEquals(NetWorkCheckActivity.class.getName(), started());
    }

    @Test
    public void tapsCountDownAndAPauseStartsOver() throws Exception {
        AboutActivity a = launch(AboutActivity.class);
        View logo = a.findViewById(R.id.imageView);
        logo.performClick();
        logo.performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        String[] left = {"3", "2", "1"};
        for (String n : left) {
            logo.performClick();
            assertEquals(n, ShadowToast.getTextOfLatestToast());
        }
        assertFalse(sheetShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Thread.sleep(2100);
        for (int i = 0; i < 5; i++) logo.performClick();   // a new burst: five taps are not enough
        assertFalse(sheetShown());
        logo.performClick();
        assertTrue(sheetShown());
    }
}
