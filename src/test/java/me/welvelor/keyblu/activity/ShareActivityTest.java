/*
 * Runs the share flow end to end against the test cloud. The owner's ShareActivity draws a QR
 * code, and decode turns that bitmap back into text. The text is then scanned through
 * AddDeviceActivity, first by the owner and then by two other accounts. Push is off while the
 * other accounts are logged in and is turned back on for the owner, so their two requests arrive
 * as dialogs to be answered one at a time. Each answer is checked against the cloud's access
 * grants. Each requester then logs in to find its result notification, and the owner's share list
 * ends with one granted user.
 */
package me.welvelor.keyblu.activity;

import android.app.Notification;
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


import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ShareActivityTest extends CloudTest {

    /**
     * The owner's app is open on the home screen and shows DEV0001's share code; user2 and user3 scan it (rauth)
     * on this phone in turn; back to the owner, the pushes raise PushDialog, which asks one request at a time:
     * refuse user2, accept user3; each requester's app gets the result push.
     */
    @Test
    public void shareCodeScanRejectAndAccept() throws Exception {
        // The extra account gets the last name "Third", so the second dialog can be told apart
        // from the first, which is matched by "Second" and "Lamp".
        cloud.addUser("13900000000", "123456").lastName = "Third";
        login();
        startApp();
        launch(ScrollingActivity.class);
        // The sticky DeviceEvent is posted before ShareActivity launches, so the screen has
        // DEV0001's devTid and ctrlKey when it starts.
        EventBus.getDefault().postSticky(new DeviceEvent(new DeviceBean(new JSONObject().put("devTid", "DEV0001")
                .put("ctrlKey", cloud.device("DEV0001").ctrlKey))));
        ShareActivity share = launch(ShareActivity.class);
        ImageView qr = share.findViewById(R.id.img_share_qr);
        // The QR image is set asynchronously, and the BitmapDrawable cast below would fail if it
        // ran before this wait.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        String code = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The decoded code is passed as the assertion message, so a failure shows what was read.
        assertTrue(code, code.contains("action=rauth&token="));

        // the owner scanning its own code is refused
        AddDeviceActivity own = launch(AddDeviceActivity.class);
        AddDeviceActivityTest.scan(own, code);
        waitFor(() -> app.getString(R.string.share_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The owner's own scan must not push anything to the owner's account "u1".
        assertTrue(cloud.pushes("u1").isEmpty());

        // other accounts use the phone: push is off while they do, as logging out leaves it
        PushManager.getInstance().turnOffPush(app);
        for (String user : new String[]{"user2@example.com", "13900000000"}) {
            loginAs(user);
            AddDeviceActivityTest.scan(launch(AddDeviceActivity.class), code);
            waitFor(() -> app.getString(R.string.activity_after_scan_tip).equals(ShadowToast.getTextOfLatestToast()));
        }
        login();
        PushManager.getInstance().turnOnPush(app);
        // Once push is back on, the queued requests for the owner show as a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing() && message(first).contains("Second") && message(first).contains("Lamp"));
        // The request comes as a dialog, not as the "have a message" notification.
        assertFalse(notified(app.getString(R.string.receiver_push_auth_have_a_message_tip)));
        settle();
        // After settling, the first dialog is still the latest, so the second request has not
        // stacked a dialog on top of it.
        assertTrue(first == ShadowDialog.getLatestDialog());

        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The second request's dialog appears only after the first one is refused.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(second).contains("Third"));
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.canAccess("u3", cloud.device("DEV0001")));
        // Only the accepted requester gets access; the refused one has none.
        assertFalse(cloud.canAccess("u2", cloud.device("DEV0001")));
        settle();
        assertTrue(second == ShadowDialog.getLatestDialog());

        // Each row pairs a requester with the result it should see; the second column picks the
        // accept tip or the disagree tip.
        String[][] results = {{"user2@example.com", "REJECT"}, {"13900000000", "ACCEPT"}};
        for (String[] r : results) {
            loginAs(r[0]);
            startApp();
            String tip = app.getString(r[1].equals("ACCEPT") ? R.string.receiver_push_auth_tip : R.string.receiver_push_auth_disagree_tip);
            waitFor(() -> notified(tip));
        }
        // the grant shows in the owner's share list
        login();
        ShareActivity again = launch(ShareActivity.class);
        // A count of 1 means only the accepted requester is listed.
        waitFor(() -> ((ListView) again.findViewById(R.id.lv_share_users)).getCount() == 1);
    }

    /**
     * Scans the shown notifications for an exact text match; with no notifications it returns
     * false.
     */
    private boolean notified(String text) {
        for (Notification n : shownNotifications()) {
            if (text.equals(notificationText(n))) {
                return true;
            }
        }
        return false;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Copies the pixels row by row (stride w) into one int array, e.g. 300×300 gives 90000 ints,
     * then binarises them and reads the QR code; QRCodeReader throws if no code is found.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
