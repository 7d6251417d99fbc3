package me.welvelor.keyblu.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.PushDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareActivityTest extends CloudTest {

    /**
     * The owner shows DEV0001's share code; user2 and user3 scan it (rauth); the owner's PushDialog, raised by
     * the pushes, asks one request at a time: refuse user2, accept user3; each requester gets the result push.
     */
    @Test
    public void shareCodeScanRejectAndAccept() throws Exception {
        cloud.addUser("13900000000", "123456").lastName = "Third";
        login();
        EventBus.getDefault().postSticky(new DeviceEvent(new DeviceBean(new JSONObject().put("devTid", "DEV0001")
                .put("ctrlKey", cloud.device("DEV0001").ctrlKey))));
        ShareActivity share = launch(ShareActivity.class);
        ImageView qr = (ImageView) share.findViewById(R.id.img_share_qr);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        String code = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertTrue(code, code.contains("action=rauth&token="));

        // the owner scanning its own code is refused; its open screen waits for requests
        AddDeviceActivity own = launch(AddDeviceActivity.class);
        AddDeviceActivityTest.scan(own, code);
        waitFor(() -> app.getString(R.string.share_fail).equals(ShadowToast.getTextOfLatestToast()));
        ShadowDialog.reset();
        new PushDialog(own).messageHandler(HekrUserAction.getInstance(app), -1);
        settle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        for (String user : new String[]{"user2@example.com", "13900000000"}) {
            loginAs(user);
            AddDeviceActivityTest.scan(launch(AddDeviceActivity.class), code);
            waitFor(() -> app.getString(R.string.activity_after_scan_tip).equals(ShadowToast.getTextOfLatestToast()));
        }
        login();
        List<JSONObject> asks = cloud.pushes("u1");
        deliver(asks.get(0), "REVERSE_AUTHORIZATION");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing() && message(first).contains("Second") && message(first).contains("Lamp"));
        String asked = app.getString(R.string.receiver_push_auth_have_a_message_tip);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertFalse(asked.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        }
        deliver(asks.get(1), "REVERSE_AUTHORIZATION");
        assertTrue(first == ShadowDialog.getLatestDialog());

        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(second).contains("Third"));
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.canAccess("u3", cloud.device("DEV0001")));
        assertFalse(cloud.canAccess("u2", cloud.device("DEV0001")));
        settle();
        assertTrue(second == ShadowDialog.getLatestDialog());

        String[][] results = {{"user2@example.com", "u2", "REJECT"}, {"13900000000", "u3", "ACCEPT"}};
        for (String[] r : results) {
            loginAs(r[0]);
            JSONObject push = cloud.pushes(r[1]).get(0);
            assertEquals(r[2], push.getString("result"));
            deliver(push, "REVERSE_AUTHORIZATION_RESULT");
            String tip = app.getString(r[2].equals("ACCEPT") ? R.string.receiver_push_auth_tip : R.string.receiver_push_auth_disagree_tip);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(tip));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("DEV0001"));
        }
        // the grant shows in the owner's share list
        login();
        ShareActivity again = launch(ShareActivity.class);
        waitFor(() -> ((ListView) again.findViewById(R.id.lv_share_users)).getCount() == 1);
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void loginAs(String account) {
        final boolean[] done = {false};
        HekrUserAction.getInstance(app).userLogout();
        HekrUserAction.getInstance(app).login(account, "123456", new HekrUser.LoginListener() {
            @Override
            public void loginSuccess(String token) {
                done[0] = true;
            }

            @Override
            public void loginFail(int errorCode) {
                throw new AssertionError("login failed: " + errorCode);
            }
        });
        waitFor(() -> done[0]);
    }

    /** The push service hands the payload to the app's receiver. */
    private void deliver(JSONObject push, String type) throws Exception {
        assertEquals(type, push.getString("pushType"));
        PushManager pm = PushManager.getInstance();
        assertTrue(pm.deliverPayload(pm.getClientid(app), "task", "msg", push.toString().getBytes("UTF-8")));
        settle();
    }

    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
