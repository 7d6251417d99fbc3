package me.welvelor.keyblu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.ViewWindow;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.fragment.PreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogActivityTest extends CloudTest {

    private LogActivity a;

    private void openTab(int tab) {
        a = launch(LogActivity.class);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(tab);
        settle();
    }

    private PreferenceFragment settings() {
        openTab(2);
        return (PreferenceFragment) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
    }

    private void click(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        settle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void logIsListedAndExportedToASharedFile() throws Exception {
        login();
        Log.i("Lamp", "switched on by test");
        openTab(0);
        ListView list = a.findViewById(R.id.lv_log);
        assertEquals(Log.logList.size(), list.getAdapter().getCount());
        a.findViewById(R.id.fab).performClick();
        Intent[] chooser = {null};
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("I/Lamp: switched on by test"));
        assertTrue(text.contains("13800000000"));
    }

    @Test
    public void searchMatchesARegexIgnoringCaseAndFollowsNewEntries() {
        Log.i("Lamp", "LAMP7 on");
        Log.i("Lamp", "lamp7 dim");
        Log.w("Lamp", "Lamp7   off");
        openTab(1);
        ((EditText) a.findViewById(R.id.key_point_text)).setText("lamp7\\s+o(n|ff)");
        a.findViewById(R.id.search_btn).performClick();
        ListView found = a.findViewById(R.id.lv_log_search);
        assertEquals(2, found.getAdapter().getCount());
        Log.e("Lamp", "lamp7 off again");
        settle();
        assertEquals(3, found.getAdapter().getCount());
    }

    @Test
    public void settingsShowVersionsAndClearFoldersAndBindings() {
        login();
        boolean[] made = {false};
        HekrUserAction h = HekrUserAction.getInstance(app);
        h.addFolder("Kitchen", new HekrUser.AddFolderListener() {
            public void addFolderSuccess(String folderId) {
                made[0] = true;
            }

            public void addFolderFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> made[0]);
        cloud.user("u1").third.put("WECHAT", "wx-openid");
        cloud.user("u1").third.put("QQ", "qq-openid");

        PreferenceFragment f = settings();
        assertEquals("1.0.1", f.findPreference("sdk_version").getSummary().toString());
        assertTrue(f.findPreference("app_version").getSummary().toString().matches("\\d+"));

        click(f, "remove_folder");
        waitFor(() -> "已清除全部自定义目录！".equals(ShadowToast.getTextOfLatestToast()));
        int[] left = {-1};
        h.getFolder(0, new HekrUser.GetFolderListsListener() {
            public void getSuccess(List<FolderListBean> data) {
                left[0] = data.size();
            }

            public void getFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> left[0] == 0);

        click(f, "remove_oauth");
        AlertDialog pickType = (AlertDialog) ShadowDialog.getLatestDialog();
        pickType.getListView().performItemClick(null, 1, 1);   // WeChat, OAuth type 2
        waitFor(() -> !cloud.user("u1").third.containsKey("WECHAT"));
        assertTrue(cloud.user("u1").third.containsKey("QQ"));
    }

    @Test
    public void debugSwitchesAndSiteChange() {
        PreferenceFragment f = settings();
        assertFalse(f.findPreference("remove_folder").isEnabled());   // logged out
        assertFalse(f.findPreference("remove_oauth").isEnabled());

        click(f, "debug_log");
        assertNotNull(shadowOf(notifications()).getNotification(1));
        click(f, "debug_log");
        assertNull(shadowOf(notifications()).getNotification(1));

        ListPreference count = (ListPreference) f.findPreference("debug_number");
        click(f, "debug_number");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        settle();
        assertEquals("10条", count.getSummary().toString());
        assertEquals(10, ViewWindow.debug_number);
        click(f, "debug");
        assertTrue(ViewWindow.debug);
        assertFalse(count.isEnabled());
        click(f, "debug");
        assertFalse(ViewWindow.debug);
        assertTrue(count.isEnabled());

        login();
        click(f, "debug_site");
        assertFalse(((SwitchPreference) f.findPreference("debug_site")).isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            assertEquals("", HekrUserAction.getInstance(app).getJWT_TOKEN());
            assertEquals("http://127.0.0.1:18090", ConstantsUtil.getUrl());
            assertTrue(((SwitchPreference) f.findPreference("debug_site")).isChecked());
            assertTrue(((SwitchPreference) f.findPreference("debug_log")).isChecked());
            assertNotNull(shadowOf(notifications()).getNotification(1));
            assertTrue(a.isFinishing());
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
    }
}
