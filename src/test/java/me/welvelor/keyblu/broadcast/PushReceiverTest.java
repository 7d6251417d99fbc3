/*
 * Feeds push payloads through PushManager.deliverPayload to the app's receiver and checks what it
 * shows. Alerts become notifications whose tap intents carry the alert, or a single dialog when
 * the home screen is the top task. Authorisation results show toasts, and nothing shows once
 * logged out. push delivers one JSON payload under the stored client id and settles. pageOpened
 * checks that the home screen started WebViewActivity with DEV0001 as the sticky DeviceEvent.
 * clientIdTagAndAlias sends the receiver's client-id broadcast directly.
 */
package me.welvelor.keyblu.broadcast;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends ScreenTest {

    private void push(String json) {
        // Delivery must succeed, so a push made without a stored client id fails here.
        assertTrue(PushManager.getInstance().deliverPayload(SpCache.getString("clientid", ""), "task", "msg", json.getBytes()));
        settle();
    }

    private void pageOpened() {
        assertEquals(".activity.WebViewActivity", nextStarted().getComponent().getShortClassName());
        assertEquals(cloud.device("DEV0001").ctrlKey, EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getCtrlKey());
    }

    @Test
    public void deviceAlertNotificationOpensTheControlPage() throws Exception {
        login();
        push("{'pushType':'DEVICE_ALERT','devTid':'DEV0001','title':'Smoke','message':'Smoke detected','errno':4}");
        waitFor(() -> shownNotifications().size() == 1);
        assertEquals("Smoke detected", notificationText(shownNotifications().get(0)));
        // The intent saved inside the notification's PendingIntent is what a tap would deliver.
        Intent tap = shadowOf(shownNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(4, tap.getIntExtra("errno", 0));
        // pushJsonMessage holds the payload Base64-encoded with flag 0 (DEFAULT); decoding it must
        // give back the title "Smoke".
        assertEquals(new JSONObject(new String(Base64.decode(tap.getStringExtra("pushJsonMessage"), 0), "UTF-8")).getString("title"), "Smoke");
        // tapped, the home screen hands the device to its control page
        launch(ScrollingActivity.class, tap);
        pageOpened();
    }

    @Test
    public void alertWhileHomeIsOnTopShowsOneDialog() {
        login();
        launch(ScrollingActivity.class);
        // A fake app task whose top activity is ScrollingActivity makes the home screen the
        // foreground.
        ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
        top.topActivity = new ComponentName(app, ScrollingActivity.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        push("{'pushType':'DEVICE_ALERT','devTid':'DEV0001','title':'Smoke','message':'Smoke detected'}");
        push("{'pushType':'DEVICE_ALERT','devTid':'DEV0001','title':'Smoke','message':'Smoke detected'}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        settle();
        // Two identical pushes give exactly one dialog and no notification.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        assertEquals(0, shownNotifications().size());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Smoke detected", text(d.getWindow().getDecorView(), android.R.id.message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        pageOpened();
    }

    @Test
    public void payloadKinds() {
        login();
        push("{'pushType':'DEVICE_ALERT','devTid':'DEV0001','title':'','message':'No title'}");
        push("{'pushType':'REVERSE_AUTHORIZATION','devTid':'DEV0001'}");
        push("{'pushType':'INFORMATION'}");
        push("{'pushType':'INFORMATION','message':'Maintenance tonight'}");
        List<String> texts = new ArrayList<>();
        for (Notification n : shownNotifications()) texts.add(notificationText(n));
        Collections.sort(texts);
        // Sorting makes the check order-free. Four pushes give only three texts, because the alert
        // with an empty title adds no notification.
        assertEquals(Arrays.asList("Maintenance tonight", "Someone asks to control your device", "You have a new message"), texts);
        push("{'pushType':'REVERSE_AUTHORIZATION_RESULT','devTid':'DEV0001','result':'ACCEPT'}");
        // The toast only has to start with the result wording and contain the devTid somewhere
        // after it.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Authorisation accepted.*DEV0001"));
        push("{'pushType':'REVERSE_AUTHORIZATION_RESULT','devTid':'DEV0001','result':'REJECT'}");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Authorisation refused.*DEV0001"));
        // Each result push also adds a notification: three plus two makes five.
        assertEquals(5, shownNotifications().size());
        // force-bind: a notice; tapped, the home screen names the category
        push("{'pushType':'DEVICE_FORCEBIND','devTid':'DEV0001','bindResultMsg':'ok','CategoryName':{'en_US':'Lighting'}}");
        for (Notification n : shownNotifications()) {
            if (notificationText(n).equals(app.getString(R.string.force_device_notify_message))) {
                // Only the force-bind notice's tap intent is replayed into the home screen; its
                // dialog names the en_US category.
                launch(ScrollingActivity.class, shadowOf(n.contentIntent).getSavedIntent());
            }
        }
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("\"Lighting\" was bound"));
        // logged out: pushes are ignored
        HekrUserAction.getInstance(app).userLogout();
        push("{'pushType':'INFORMATION','message':'x'}");
        // The force-bind notice makes six; the push after logout adds none.
        assertEquals(6, shownNotifications().size());
    }

    @Test
    public void clientIdTagAndAlias() {
        login();
        // The broadcast is limited to this app's package; action 10002 carries the client id.
        Intent cid = new Intent("com.igexin.sdk.action.KeyBluGetui").setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "CID-1");
        app.sendBroadcast(cid);
        app.sendBroadcast(new Intent(cid).putExtra("clientid", ""));
        settle();
        // an empty id keeps the last one
        assertEquals("CID-1", SpCache.getString("clientid", ""));
        // The tags and alias are set for the logged-in account.
        assertEquals("00000000000", PushManager.getInstance().getTags(app));
        assertEquals("u1", PushManager.getInstance().getAlias(app));
    }
}
