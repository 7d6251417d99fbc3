/*
 * Tests the log screen's three ViewPager tabs: 0 lists the log and exports it through a share
 * chooser, 1 searches it by regular expression, and 2 holds the settings PreferenceFragment. tab()
 * launches the screen, switches page and settles. It then looks up the page at position 2 by the
 * tag FragmentPagerAdapter gives its pages, android:switcher:<pager id>:<position>. Only the
 * settings tests use f and click(). Entries written through Log appear in both list tabs.
 */
package me.welvelor.keyblu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.ViewWindow;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.fragment.PreferenceFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LogActivityTest extends ScreenTest {

    private LogActivity a;
    private PreferenceFragment f;

    private void tab(int tab) {
        a = launch(LogActivity.class);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(tab);
        settle();
        f = (PreferenceFragment) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
    }

    private void click(String key) {
        // performClick needs the screen the preference belongs to, and settling afterwards lets
        // its dialog, toast or notification appear.
        f.findPreference(key).performClick(f.getPreferenceScreen());
        settle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void logIsListedAndExportedToASharedFile() throws Exception {
        login();
        Log.i("Lamp", "switched on by test");
        tab(0);
        // The list shows every entry in Log.logList.
        assertEquals(Log.logList.size(), ((ListView) a.findViewById(R.id.lv_log)).getAdapter().getCount());
        a.findViewById(R.id.fab).performClick();
        Intent[] chooser = {null};
        // The export runs in the background. The lambda stores the started intent through the
        // array; that intent is a share chooser wrapping the real share intent in EXTRA_INTENT.
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared file is read from the stream Uri's path, and it holds entries in the form
        // level/tag: message.
        String text = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(text.contains("I/Lamp: switched on by test"));
    }

    @Test
    public void exportEndingAfterTheScreenClosedIsHarmless() {
        login();
        Log.i("Lamp", "switched on by test");
        tab(0);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held instead of run, so the export is still pending when the screen
        // is destroyed. Running it afterwards must start nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        a.findViewById(R.id.fab).performClick();
        opened.remove(0).pause().stop().destroy();
        held.get(0).run();
        settle();
        assertNull(nextStarted());
    }

    @Test
    public void switchReachesTheLogAfterTheScreenIsRecreated() {
        tab(0);
        // The switch of the recreated instance must change the transcript mode of that instance's
        // own list.
        LogActivity b = (LogActivity) opened.get(0).recreate().get();
        ((SwitchCompat) b.findViewById(R.id.log_end)).setChecked(true);
        assertEquals(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, ((ListView) b.findViewById(R.id.lv_log)).getTranscriptMode());
    }

    @Test
    public void searchMatchesARegexIgnoringCaseAndFollowsNewEntries() {
        Log.i("Lamp", "LAMP7 on");
        Log.i("Lamp", "lamp7 dim");
        Log.w("Lamp", "Lamp7   off");
        tab(1);
        ((EditText) a.findViewById(R.id.key_point_text)).setText("lamp7\\s+o(n|ff)");
        // Two of the three entries match: "LAMP7 on" because case is ignored, and "Lamp7   off"
        // because \s+ spans three spaces; "lamp7 dim" fails. The later error entry joins the
        // results without a new search.
        a.findViewById(R.id.search_btn).performClick();
        ListView found = a.findViewById(R.id.lv_log_search);
        assertEquals(2, found.getAdapter().getCount());
        Log.e("Lamp", "lamp7 off again");
        settle();
        assertEquals(3, found.getAdapter().getCount());
    }

    @Test
    public void aSearchThatIsNoRegexFindsNothing() {
        Log.i("Lamp", "lamp7 [on");
        tab(1);
        ((EditText) a.findViewById(R.id.key_point_text)).setText("lamp7 [");
        // An unclosed [ makes the pattern invalid, and nothing matches even though the entry
        // contains the text literally.
        a.findViewById(R.id.search_btn).performClick();
        assertEquals(0, ((ListView) a.findViewById(R.id.lv_log_search)).getAdapter().getCount());
    }

    @Test
    public void settingsShowVersionsAndClearFoldersAndBindings() {
        login();
        // third maps a platform name to its openid, and the dialog's second item removes only the
        // WeChat binding.
        cloud.user("u1").third.put("QQ", "qq-openid");
        cloud.user("u1").third.put("WECHAT", "wx-openid");
        tab(2);
        assertEquals("1.0.1", f.findPreference("sdk_version").getSummary().toString());
        assertEquals("1", f.findPreference("app_version").getSummary().toString());
        click("remove_folder");
        waitFor(() -> "已清除全部自定义目录！".equals(ShadowToast.getTextOfLatestToast()));
        click("remove_oauth");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);  // WeChat = type 2
        waitFor(() -> !cloud.user("u1").third.containsKey("WECHAT"));
        assertTrue(cloud.user("u1").third.containsKey("QQ"));
    }

    @Test
    public void debugSwitchesAndSiteChange() {
        tab(2);
        // The settings are tested logged out first, then logged in for the site change.
        assertFalse(f.findPreference("remove_oauth").isEnabled());  // logged out
        // Turning debug_log on posts notification 1, and turning it off removes it.
        click("debug_log");
        assertNotNull(notifications().getNotification(1));
        click("debug_log");
        assertNull(notifications().getNotification(1));
        ListPreference count = (ListPreference) f.findPreference("debug_number");
        click("debug_number");
        // Choosing the third entry of the count list sets the preference's summary.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        settle();
        assertEquals("10条", count.getSummary().toString());
        // The debug switch sets ViewWindow.debug and disables the count choice; a second click
        // turns it back off.
        click("debug");
        assertTrue(ViewWindow.debug);
        assertFalse(count.isEnabled());
        click("debug");

        login();
        // Confirming the site change logs out, points ConstantsUtil at the local debug URL, turns
        // debug_log on and closes the screen. The finally block restores the normal site for other
        // tests.
        click("debug_site");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        try {
            assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
            assertEquals("http://127.0.0.1:18090", ConstantsUtil.getUrl());
            assertTrue(((SwitchPreference) f.findPreference("debug_log")).isChecked());
            assertTrue(a.isFinishing());
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
    }
}
