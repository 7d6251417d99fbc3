package me.welvelor.keyblu.broadcast;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import android.util.Base64;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;
import me.welvelor.keyblu.activity.WebViewActivity;
import me.welvelor.keyblu.event.PushEvent;
import me.welvelor.keyblu.event.RefreshEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends ScreenTest {

    /** What the receiver posts on the EventBus. */
    public static class Seen {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(RefreshEvent e) {
            events.add("refresh" + e.getRefreshTag());
        }

        @Subscribe
        public void on(PushEvent e) {
            events.add("push");
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void push(String json) {
        assertTrue(PushManager.getInstance().deliverPayload(SpCache.getString("clientid", ""), "task", "msg", json.getBytes()));
        settle();
    }

    @Test
    public void deviceAlertNotificationOpensTheControlPage() throws Exception {
        login();
        settle();
        assertEquals(PushManager.getInstance().getClientid(app), SpCache.getString("clientid", ""));
        String alert = "{\"pushType\":\"DEVICE_ALERT\",\"devTid\":\"DEV0001\",\"title\":\"Smoke\",\"message\":\"Smoke detected\",\"errno\":4}";
        push(alert);
        waitFor(() -> notifications().getAllNotifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Smoke detected", text(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ScrollingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("errno", 0));
        assertEquals(new JSONObject(alert).toString(),
                new String(Base64.decode(open.getStringExtra("pushJsonMessage"), Base64.DEFAULT), "UTF-8"));
        // tapping it: the home screen hands the device to its control page
        open(ScrollingActivity.class, open);
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(4, web.getIntExtra("errno", 0));
        assertEquals(cloud.device("DEV0001").ctrlKey, EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getCtrlKey());
    }

    @Test
    public void payloadKinds() {
        login();
        settle();
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        try {
            push("{\"pushType\":\"DEVICE_ALERT\",\"devTid\":\"DEV0001\",\"title\":\"\",\"message\":\"No title\"}");
            push("{\"pushType\":\"REVERSE_AUTHORIZATION\",\"devTid\":\"DEV0001\"}");
            push("{\"pushType\":\"INFORMATION\"}");
            push("{\"pushType\":\"INFORMATION\",\"message\":\"Maintenance tonight\"}");
            push("{\"pushType\":\"REVERSE_AUTHORIZATION_RESULT\",\"devTid\":\"DEV0001\",\"result\":\"MAYBE\"}");
            List<String> texts = new ArrayList<>();
            for (Notification n : notifications().getAllNotifications()) texts.add(text(n));
            Collections.sort(texts);
            List<String> want = new ArrayList<>();
            want.add(app.getString(R.string.receiver_push_auth_have_a_message_tip));
            want.add(app.getString(R.string.push_information));
            want.add("Maintenance tonight");
            Collections.sort(want);
            assertEquals(want, texts);
            assertEquals(Collections.singletonList("push"), seen.events);
            push("{\"pushType\":\"REVERSE_AUTHORIZATION_RESULT\",\"devTid\":\"DEV0001\",\"result\":\"ACCEPT\"}");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.receiver_push_auth_tip)));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("DEV0001"));
            push("{\"pushType\":\"REVERSE_AUTHORIZATION_RESULT\",\"devTid\":\"DEV0001\",\"result\":\"REJECT\"}");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.receiver_push_auth_disagree_tip)));
            assertEquals(5, notifications().getAllNotifications().size());
            assertEquals(java.util.Arrays.asList("push", "refresh1"), seen.events);
            seen.events.clear();
            // force-bind: a notice for the home screen and a reload of the device lists
            push("{\"pushType\":\"DEVICE_FORCEBIND\",\"devTid\":\"DEV0001\",\"bindResultMsg\":\"ok\",\"CategoryName\":{\"en_US\":\"Lighting\"}}");
            Notification n = notifications().getAllNotifications().get(5);
            Intent notice = shadowOf(n.contentIntent).getSavedIntent();
            assertTrue(notice.getBooleanExtra("forceFlag", false));
            assertEquals("{\"en_US\":\"Lighting\"}", notice.getStringExtra("categoryName"));
            assertEquals(java.util.Arrays.asList("push", "refresh1"), seen.events);
        } finally {
            EventBus.getDefault().unregister(seen);
        }
        // logged out: pushes are ignored
        me.welvelor.hekrsdk.action.HekrUserAction.getInstance(app).userLogout();
        push("{\"pushType\":\"INFORMATION\",\"message\":\"x\"}");
        assertEquals(6, notifications().getAllNotifications().size());
    }

    @Test
    public void alertWhileHomeIsOnTopShowsADialog() throws Exception {
        login();
        ScrollingActivity a = open(ScrollingActivity.class);
        ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
        top.topActivity = new ComponentName(app, ScrollingActivity.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        push("{\"pushType\":\"DEVICE_ALERT\",\"devTid\":\"DEV0001\",\"title\":\"Smoke\",\"message\":\"Smoke detected\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Smoke detected", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void clientIdTagAndAlias() {
        login();
        Intent cid = new Intent("com.igexin.sdk.action.KeyBluGetui").setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "CID-1");
        app.sendBroadcast(cid);
        settle();
        assertEquals("CID-1", SpCache.getString("clientid", ""));
        assertEquals("00000000000", PushManager.getInstance().getTags(app));
        assertEquals("u1", PushManager.getInstance().getAlias(app));
        app.sendBroadcast(new Intent(cid).putExtra("clientid", ""));
        settle();
        assertEquals("CID-1", SpCache.getString("clientid", ""));
    }
}
