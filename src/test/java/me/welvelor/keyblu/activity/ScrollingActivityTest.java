package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.adapter.DevicesAndFolderAdapter;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.itemTouchHelper.ItemTouchHelperCallback;
import stubcloud.CloudServer;
import stubcloud.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScrollingActivityTest extends ScreenTest {

    private ScrollingActivity home() {
        return open(ScrollingActivity.class);
    }

    private static RecyclerView grid(Activity a) {
        return (RecyclerView) a.findViewById(R.id.conversation);
    }

    private static List<String> entries(Activity a) {
        return entries(grid(a), R.id.tv_name);
    }

    private void waitForGrid(Activity a, Callable<Boolean> c) {
        waitFor(() -> grid(a).getAdapter() != null && c.call());
    }

    /** Makes a folder through the SDK and moves the devices into it. */
    private void folder(String name, String... devTids) {
        final String[] id = {null};
        HekrUserAction.getInstance(app).addFolder(name, new HekrUser.AddFolderListener() {
            public void addFolderSuccess(String folderId) {
                id[0] = folderId;
            }

            public void addFolderFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> id[0] != null);
        for (String tid : devTids) {
            final boolean[] done = {false};
            HekrUserAction.getInstance(app).devicesPutFolder(id[0], tid, new HekrUser.DevicePutFolderListener() {
                public void putSuccess() {
                    done[0] = true;
                }

                public void putFail(int errorCode) {
                    throw new AssertionError(errorCode);
                }
            });
            waitFor(() -> done[0]);
        }
    }

    private List<String> folderNames() {
        final List<String> names = new ArrayList<>();
        final boolean[] done = {false};
        HekrUserAction.getInstance(app).getFolder(0, new HekrUser.GetFolderListsListener() {
            public void getSuccess(List<FolderListBean> data) {
                for (FolderListBean f : data) names.add(f.getFolderName() + f.getDevTidList());
                done[0] = true;
            }

            public void getFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> done[0]);
        return names;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String started() {
        Intent i = nextStarted();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    @Test
    public void homeGridShowsFoldersGroupsAndCounts() {
        login();
        folder("Kitchen", "DEV0001");
        folder("Empty");
        cloud.device("GW0001").online = false;
        ScrollingActivity a = home();
        List<String> want = Arrays.asList("Kitchen|1 devices", "Gateway|Offline", "Door sensor 1|Offline",
                "Door sensor 2|Offline", "Living room|1 devices");
        waitForGrid(a, () -> entries(a).equals(want));
        assertEquals("Online 1", text(a, R.id.tv_devices_online_number));
        assertEquals("Offline 1", text(a, R.id.tv_devices_offline_number));
        // the reload sweeps the empty folder away, the one in use stays
        waitFor(() -> folderNames().equals(Arrays.asList("Kitchen[DEV0001]")));
        // a folder opens a dialog of its devices; a device opens its control page
        RecyclerView rv = grid(a);
        layout(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Kitchen", ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(".activity.WebViewActivity", started());
        assertEquals("GW0001", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDevTid());
    }

    @Test
    public void pagesOf20LoadAtTheEndOfTheGridAndPullToRefreshReloads() throws Exception {
        login();
        for (int i = 0; i < 23; i++) cloud.addDevice("u1", "P" + i, "Plug " + i, Device.INDEPENDENT, null);
        ScrollingActivity a = home();
        waitForGrid(a, () -> text(a, R.id.tv_devices_online_number).equals("Online 20"));
        RecyclerView rv = grid(a);
        assertEquals(23, entries(a).size());
        layout(rv);
        drag(rv);
        waitFor(() -> text(a, R.id.tv_devices_online_number).equals("Online 25"));
        assertEquals(28, entries(a).size());
        // pull to refresh reloads from page 0: counters start again, the group is listed once
        cloud.device("DEV0001").name = "Desk lamp";
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.swipeRefreshLayout)).onRefresh();
        waitFor(() -> entries(a).contains("Desk lamp|Online"));
        settle();
        List<String> list = entries(a);
        assertEquals("Online 20", text(a, R.id.tv_devices_online_number));
        assertEquals(list.indexOf("Living room|1 devices"), list.lastIndexOf("Living room|1 devices"));
    }

    @Test
    public void unreachableCloudShowsCachedDevicesOffline() {
        login();
        ScrollingActivity first = home();
        waitForGrid(first, () -> entries(first).size() == 5);
        cloud.stop();
        try {
            ScrollingActivity a = home();
            waitFor(() -> "网络超时".equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> entries(a).size() == 4);
            assertEquals(Arrays.asList("Lamp|Offline", "Gateway|Offline", "Door sensor 1|Offline", "Door sensor 2|Offline"),
                    entries(a));
            assertEquals("Online -", text(a, R.id.tv_devices_online_number));
            assertEquals("Offline -", text(a, R.id.tv_devices_offline_number));
        } finally {
            CloudServer.start();
        }
    }

    @Test
    public void emptyAccountShowsSampleDevices() {
        loginAs("user2@example.com", "123456");
        ScrollingActivity a = home();
        RecyclerView samples = (RecyclerView) a.findViewById(R.id.virtual_recycler_view);
        waitFor(() -> samples.getAdapter() != null);
        assertEquals(View.GONE, grid(a).getVisibility());
        assertEquals(Arrays.asList("Ambient colour lamp", "Smart air purifier", "Smart curtain"), entries(samples, R.id.tv_name));
        assertEquals("Online 0", text(a, R.id.tv_devices_online_number));
        layout(samples);
        samples.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(".activity.WebViewActivity", started());
        assertEquals("炫彩氛围感应灯", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDeviceName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expiredSessionShowsSamplesAndRelaunchesToLanding() {
        cloud.accessTtlMs = 0;
        try {
            login();
        } finally {
            cloud.accessTtlMs = 7L * 24 * 3600 * 1000;
        }
        ScrollingActivity a = home();
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.virtual_recycler_view)).getAdapter() != null);
        Intent relaunch = nextStarted();
        assertEquals(1, relaunch.getIntExtra("logout", 0));
        ((ActivityController<ScrollingActivity>) opened.get(0)).newIntent(relaunch);
        assertTrue(a.isFinishing());
        assertEquals(".activity.RL_activity", started());
    }

    @Test
    public void dragReordersAndDropsDevicesIntoANewFolder() {
        login();
        ScrollingActivity a = home();
        waitForGrid(a, () -> entries(a).size() == 5);
        RecyclerView rv = grid(a);
        layout(rv);
        DevicesAndFolderAdapter adapter = (DevicesAndFolderAdapter) rv.getAdapter();
        ItemTouchHelperCallback cb = new ItemTouchHelperCallback(adapter, a);
        RecyclerView.ViewHolder lamp = rv.findViewHolderForAdapterPosition(0), gateway = rv.findViewHolderForAdapterPosition(1),
                sub = rv.findViewHolderForAdapterPosition(2), group = rv.findViewHolderForAdapterPosition(4);
        // groups stay put; sub-devices never go into folders
        assertEquals(0, cb.getMovementFlags(rv, group));
        assertFalse(cb.canDropOver(rv, lamp, group));
        assertFalse(adapter.canPutIntoFolder(2, 0));
        // moving across reorders the grid on screen
        assertTrue(cb.onMove(rv, gateway, lamp));
        assertEquals("Gateway|Online", entries(a).get(0));
        assertTrue(cb.onMove(rv, gateway, lamp));
        layout(rv);
        lamp = rv.findViewHolderForAdapterPosition(0);
        gateway = rv.findViewHolderForAdapterPosition(1);
        // held over a sub-device nothing happens; held over the gateway and dropped: a new folder with both
        Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cb.onSelectedChanged(lamp, ItemTouchHelper.ACTION_STATE_DRAG);
        assertFalse(a.swipeRefreshLayout.isEnabled());
        cb.onChildDraw(c, rv, lamp, sub.itemView.getLeft() - lamp.itemView.getLeft(), sub.itemView.getTop() - lamp.itemView.getTop(),
                ItemTouchHelper.ACTION_STATE_DRAG, true);
        cb.onChildDraw(c, rv, lamp, gateway.itemView.getLeft() - lamp.itemView.getLeft(), 0, ItemTouchHelper.ACTION_STATE_DRAG, true);
        cb.clearView(rv, lamp);
        AlertDialog dialog = latestDialog();
        assertEquals("My folder", findEdit(dialog.getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> entries(a).equals(Arrays.asList("My folder|2 devices", "Door sensor 1|Online", "Door sensor 2|Online",
                "Living room|1 devices")));
        assertEquals(Arrays.asList("My folder[DEV0001, GW0001]"), folderNames());
    }

    private static String findEdit(View v) {
        if (v instanceof android.widget.EditText) return ((TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String s = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void pushAlertDialogOpensTheControlPageAndForceBindNoticeShows() {
        login();
        ScrollingActivity a = home();
        waitForGrid(a, () -> entries(a).size() == 5);
        DeviceBean device = new DeviceBean();
        device.setDevTid("DEV0001");
        EventBus.getDefault().post(new DeviceAlertEvent(2, 7, device, "Other page", "m", true, 3, "e30="));
        EventBus.getDefault().post(new DeviceAlertEvent(1, 7, device, "Smoke", "Smoke detected", true, 3, "e30="));
        EventBus.getDefault().post(new DeviceAlertEvent(1, 8, device, "Smoke", "Smoke detected", true, 3, "e30="));
        settle();
        int alerts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) alerts++;
        assertEquals(1, alerts);
        assertEquals("Smoke detected", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(3, web.getIntExtra("errno", -1));
        assertEquals("e30=", web.getStringExtra("pushJsonMessage"));
        DeviceBean shown = EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean();
        assertEquals(cloud.device("DEV0001").ctrlKey, shown.getCtrlKey());
        // the force-bind notice names the category in the app's language
        Intent force = new Intent(app, ScrollingActivity.class).putExtra("forceFlag", true)
                .putExtra("categoryName", "{\"zh_CN\":\"照明\",\"en_US\":\"Lighting\"}");
        open(ScrollingActivity.class, force);
        settle();
        boolean found = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message(d).contains("\"Lighting\" was bound")) found = true;
        }
        assertTrue(found);
    }

    @Test
    public void slidingMenuEntriesAndDoubleBackToExit() {
        login();
        ScrollingActivity a = home();
        waitFor(() -> text(a, R.id.tv_user_name).equals("Tester"));
        int[] ids = {R.id.tv_user_name, R.id.tv_menu_personal, R.id.tv_menu_devices, R.id.tv_menu_udp, R.id.tv_menu_feedback,
                R.id.tv_menu_about};
        List<String> starts = new ArrayList<>();
        for (int id : ids) {
            a.findViewById(id).performClick();
            starts.add(started());
        }
        assertEquals(Arrays.asList(".activity.PersonalCenterActivity", ".activity.PersonalCenterActivity",
                ".activity.DevicesManageActivity", ".activity.UdpActivity", ".activity.FeedbackActivity",
                ".activity.AboutActivity"), starts);
        // the toolbar's menu icon opens the menu; back closes it first
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        int toasts = ShadowToast.shownToastCount();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
