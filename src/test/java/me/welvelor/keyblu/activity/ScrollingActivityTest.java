/*
 * Exercises the home grid built from the user's cloud devices, folders and groups. The tests cover
 * reordering and dragging one device onto another to make a folder, online counts, removal of
 * empty folders on reload, the cached offline grid, page loading, sample devices for an empty
 * account, logout relaunch, the side menu, double back to exit, push tag binding and device
 * alerts. entries reads rows as "name|status" text, and started gives the short class name of the
 * next started activity. folders asks the cloud through the SDK and blocks until the listener
 * answers.
 */
package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.SpCache;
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

    private static RecyclerView grid(Activity a) {
        return (RecyclerView) a.findViewById(R.id.conversation);
    }

    private static List<String> entries(Activity a) {
        return entries(grid(a), R.id.tv_name);
    }

    /**
     * A null result means nothing was started, which a test can tell apart from a wrong target.
     */
    private String started() {
        Intent i = nextStarted();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /** The user's folders on the cloud. */
    private List<String> folders() {
        // The final list and the one-element array let the anonymous listener hand results to the
        // test thread that polls done. Each entry is the folder name followed by its devTid list,
        // for example "My folder[GW0001, DEV0001]". If getFail is called, done stays false and
        // waitFor keeps waiting.
        final List<String> names = new ArrayList<>();
        final boolean[] done = {false};
        HekrUserAction.getInstance(app).getFolder(0, new HekrUser.GetFolderListsListener() {
            public void getSuccess(List<FolderListBean> data) {
                for (FolderListBean f : data) names.add(f.getFolderName() + f.getDevTidList());
                done[0] = true;
            }

            public void getFail(int errorCode) {
            }
        });
        waitFor(() -> done[0]);
        return names;
    }

    /** Drags item from over the middle of item to and drops it, as ItemTouchHelper drives the callback. */
    private static void drop(ItemTouchHelperCallback cb, RecyclerView rv, int from, int to) {
        // Both positions need bound holders, so callers run layout first. The drag offset is the
        // difference between the two views' left and top edges, which puts the dragged item
        // exactly over the target before clearView ends the drag.
        View f = rv.findViewHolderForAdapterPosition(from).itemView, t = rv.findViewHolderForAdapterPosition(to).itemView;
        cb.onSelectedChanged(rv.getChildViewHolder(f), ItemTouchHelper.ACTION_STATE_DRAG);
        cb.onChildDraw(new Canvas(), rv, rv.getChildViewHolder(f), t.getLeft() - f.getLeft(), t.getTop() - f.getTop(),
                ItemTouchHelper.ACTION_STATE_DRAG, true);
        cb.clearView(rv, rv.getChildViewHolder(f));
    }

    @Test
    public void homeGridFoldersGroupsCountsSweepAndCache() {
        login();
        ScrollingActivity first = launch(ScrollingActivity.class);
        // The account's default data gives five rows, and position 4 is a group: zero movement
        // flags mean it cannot be dragged.
        waitFor(() -> entries(first).size() == 5);
        RecyclerView rv = grid(first);
        layout(rv);
        ItemTouchHelperCallback cb = new ItemTouchHelperCallback((DevicesAndFolderAdapter) rv.getAdapter(), first);
        // groups stay at the end; moving across reorders the screen only
        assertEquals(0, cb.getMovementFlags(rv, rv.findViewHolderForAdapterPosition(4)));
        // Moving position 1 onto 0 only swaps the rows on screen, which puts the gateway first.
        assertTrue(cb.onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(0)));
        assertEquals("Gateway|Online", entries(first).get(0));
        // the lamp dropped on the gateway: both go into a new folder
        layout(rv);
        // The lamp, now at position 1, is dropped on the gateway; the positive button of the
        // dialog that follows creates the folder holding both ids.
        drop(cb, rv, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> folders().equals(Arrays.asList("My folder[GW0001, DEV0001]")));
        quiet();  // the first screen's reload after the move, and its sweep, end before the empty folder
        // An empty folder is added straight through the SDK; the listener ignores the result, and
        // the folder count confirms it.
        HekrUserAction.getInstance(app).addFolder("Empty", new HekrUser.AddFolderListener() {
            public void addFolderSuccess(String folderId) {
            }

            public void addFolderFail(int errorCode) {
            }
        });
        waitFor(() -> folders().size() == 2);
        // With the lamp offline, a new screen lists the folder as one tile with its two devices,
        // then the sensors, then the group.
        cloud.device("DEV0001").online = false;
        ScrollingActivity a = launch(ScrollingActivity.class);
        waitFor(() -> entries(a).equals(Arrays.asList("My folder|2 devices", "Door sensor 1|Online", "Door sensor 2|Online",
                "Living room|1 devices")));
        assertEquals("Online 1", text(a, R.id.tv_devices_online_number));
        // the reload sweeps the empty folder away
        waitFor(() -> folders().size() == 1);
        // a device opens its control page
        layout(grid(a));
        // Position 1 is the first door sensor; opening it posts a sticky DeviceEvent for SUB0001
        // along with the page.
        grid(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(".activity.WebViewActivity", started());
        assertEquals("SUB0001", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDevTid());
        // error 0: the cached grid, all offline, without counts
        cloud.stop();
        // With the cloud stopped, a new screen shows the timeout toast and falls back to the
        // cached grid: the group is gone, every device shows Offline and the count reads "Online
        // -". The finally block restarts the server so later tests still have one.
        try {
            ScrollingActivity b = launch(ScrollingActivity.class);
            waitFor(() -> "网络超时".equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> entries(b).equals(Arrays.asList("My folder|2 devices", "Door sensor 1|Offline", "Door sensor 2|Offline")));
            assertEquals("Online -", text(b, R.id.tv_devices_online_number));
        } finally {
            CloudServer.start();
        }
    }

    @Test
    public void pagesOf20LoadAtTheEndOfTheGridAndPullToRefreshReloads() throws Exception {
        login();
        // The 23 plugs are added on top of the default devices; the first page gives "Online 20",
        // and dragging to the end of the grid loads the next page.
        for (int i = 0; i < 23; i++) cloud.addDevice("u1", "P" + i, "Plug " + i, Device.INDEPENDENT, null);
        ScrollingActivity a = launch(ScrollingActivity.class);
        waitFor(() -> text(a, R.id.tv_devices_online_number).equals("Online 20"));
        layout(grid(a));
        drag(grid(a));
        waitFor(() -> text(a, R.id.tv_devices_online_number).equals("Online 25"));
        // The 28 rows are the 23 plugs plus the five default rows.
        assertEquals(28, entries(a).size());
        // pull to refresh reloads page 0: counts restart, the group is listed once
        cloud.device("DEV0001").name = "Desk lamp";
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called as a pull gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.swipeRefreshLayout)).onRefresh();
        waitFor(() -> entries(a).contains("Desk lamp|Online"));
        // settle lets any remaining loads finish before the count and row total are checked.
        settle();
        assertEquals("Online 20", text(a, R.id.tv_devices_online_number));
        assertEquals(23, entries(a).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptyAccountShowsSampleDevicesAndLogoutRelaunches() {
        // With both of the account's devices removed, the grid is hidden and three sample devices
        // fill a separate list with "Online 0".
        login();
        cloud.removeDevice("DEV0001");
        cloud.removeDevice("GW0001");
        ScrollingActivity a = launch(ScrollingActivity.class);
        RecyclerView samples = (RecyclerView) a.findViewById(R.id.virtual_recycler_view);
        waitFor(() -> samples.getAdapter() != null);
        assertEquals(View.GONE, grid(a).getVisibility());
        assertEquals(Arrays.asList("Smart air purifier", "Ambient colour lamp", "Smart curtain"), entries(samples, R.id.tv_name));
        assertEquals("Online 0", text(a, R.id.tv_devices_online_number));
        layout(samples);
        samples.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(".activity.WebViewActivity", started());
        // The sample's sticky DeviceEvent carries its own Chinese name, not the English label
        // shown on the tile.
        assertEquals("智能空气净化器", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDeviceName());
        // session gone: a reload (title tap) logs out, the screen relaunches to the landing page
        cloud.reset();
        a.findViewById(R.id.tv_title).performClick();
        settle();
        Intent relaunch = nextStarted();
        assertEquals(1, relaunch.getIntExtra("logout", 0));
        ((ActivityController<ScrollingActivity>) opened.get(0)).newIntent(relaunch);
        assertTrue(a.isFinishing());
        assertEquals(".activity.RL_activity", started());
    }

    @Test
    public void slidingMenuEntriesAndDoubleBackToExit() {
        // The user name and each menu entry start their own screens, collected in click order.
        login();
        ScrollingActivity a = launch(ScrollingActivity.class);
        waitFor(() -> text(a, R.id.tv_user_name).equals("Tester"));
        List<String> starts = new ArrayList<>();
        for (int id : new int[]{R.id.tv_user_name, R.id.tv_menu_devices, R.id.tv_menu_udp, R.id.tv_menu_feedback, R.id.tv_menu_about}) {
            a.findViewById(id).performClick();
            starts.add(started());
        }
        assertEquals(Arrays.asList(".activity.PersonalCenterActivity", ".activity.DevicesManageActivity", ".activity.UdpActivity",
                ".activity.FeedbackActivity", ".activity.AboutActivity"), starts);
        // the menu button opens the menu; back closes it, then two presses exit
        for (View v : a.findViewById(R.id.toolbar).getTouchables()) if (v instanceof ImageButton) v.performClick();
        int toasts = ShadowToast.shownToastCount();
        a.onBackPressed();
        assertEquals(toasts, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void startUpBindsThePushTag() {
        login();
        // A client id is cached before launch; start-up sends it to the cloud and sets the pushTag
        // flag, and u1 then holds the same id.
        SpCache.putString("clientid", "cid-start");
        launch(ScrollingActivity.class);
        waitFor(() -> SpCache.getBoolean("pushTag", false));
        assertEquals(SpCache.getString("clientid", ""), cloud.user("u1").pushClientId);
    }

    @Test
    public void alertForADeviceNotFoundShowsOnceItIs() {
        login();
        // An alert for NEW1 is posted before that device exists, and quiet lets it be handled with
        // no dialog checked. After the stub adds the device, the same alert posted again raises an
        // AlertDialog.
        launch(ScrollingActivity.class);
        DeviceBean pushed = new DeviceBean();
        pushed.setDevTid("NEW1");
        DeviceAlertEvent alert = new DeviceAlertEvent(1, 7, pushed, "Alarm", "door open", true, 3, "eyJ9");
        EventBus.getDefault().post(alert);
        quiet();
        cloud.addDevice("u1", "NEW1", "Plug", Device.INDEPENDENT, null);
        EventBus.getDefault().post(alert);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
