/*
 * Checks the add-device screen's three ways in. The WiFi tip dialog leads to the SSID screen,
 * which passes the network name and password on to the device link screen. A camera scan decodes a
 * QR frame, and its result opens the bind screen. A set of QR texts checks which ones the add
 * screen accepts. Scan results are fed back through onActivityResult, and started screens are read
 * from the application's queue of started intents.
 */
package me.welvelor.keyblu.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddDeviceActivityTest extends CloudTest {

    @Test
    public void wifiTipLeadsThroughSsidToDeviceLink() {
        login();
        AddDeviceActivity add = launch(AddDeviceActivity.class);
        add.findViewById(R.id.wifi_ry).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.config_tip_tv).performClick();
        // The tip's link opens a view intent rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        tip.findViewById(R.id.dialog_back).performClick();
        assertTrue(!tip.isShowing());
        add.findViewById(R.id.wifi_ry).performClick();
        tip.findViewById(R.id.nextStep).performClick();
        Intent next = nextStarted();
        assertEquals(SendSSIDActivity.class.getName(), next.getComponent().getClassName());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("MyNet");
        // The SSID screen fills in the name from the connected network.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SendSSIDActivity ssid = launch(SendSSIDActivity.class, next);
        EditText name = ssid.findViewById(R.id.et_ssid);
        assertEquals("MyNet", name.getText().toString());
        // A name of blanks counts as empty: a toast shows and nothing starts.
        name.setText("  ");
        ssid.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.send_ssid_null_tip), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        name.setText("MyNet");
        ((EditText) ssid.findViewById(R.id.et_pwd)).setText("secret");
        ssid.findViewById(R.id.btn_next).performClick();
        Intent link = nextStarted();
        assertEquals(DeviceLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("MyNet", link.getStringExtra("ssid"));
        // The name and password typed travel on as the ssid and pwd extras.
        assertEquals("secret", link.getStringExtra("pwd"));
    }

    /** A camera frame holding a bind code is decoded and the scan opens the bind screen. */
    @Test
    public void scannedBindCodeOpensScanAdd() throws Exception {
        login();
        AddDeviceActivity add = launch(AddDeviceActivity.class);
        add.findViewById(R.id.scan_ry).performClick();
        // Drains the plain start so that later nextStarted calls see only newer starts; the scan
        // itself is read from the for-result queue.
        nextStarted();
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity denied = launch(CaptureActivity.class, scan.intent);
        // Without camera permission the capture screen asks for it; a denial closes the screen
        // with a toast.
        ShadowActivity.PermissionsRequest ask = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(app.getString(R.string.capture_camera_fail), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = launch(CaptureActivity.class, scan.intent);
        // The capture screen's camera field is private, so reflection reaches it in order to drive
        // its preview callback.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame of NV21 size, width × height × 3 / 2 bytes (460800 for a 640 × 480
        // preview), holds no code, so the screen stays open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue(!capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("http://x/bind?action=bind&devTid=DEV0009&bindKey=K9", size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Handing the capture result back makes the add screen open the bind screen with the
        // devTid and bindKey taken from the query.
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        Intent bind = nextStarted();
        assertEquals(ScanAddDeviceActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("DEV0009", bind.getStringExtra("devTid"));
        assertEquals("K9", bind.getStringExtra("bindKey"));
    }

    /** The QR rules: query pairs need "?", "&" and "=", trimmed, one "=" each; bind needs devTid and bindKey, rauth a token. */
    @Test
    public void qrCodeRules() {
        login();
        AddDeviceActivity add = launch(AddDeviceActivity.class);
        String unsupported = app.getString(R.string.activity_not_support_this_code);
        // Each text breaks one rule: no query, no token, an empty token, a token with a second
        // "=", bind without bindKey, and no action.
        for (String bad : new String[]{"hello", "x?action=rauth", "x?action=rauth&token=", "x?action=rauth&token=a=b",
                "x?action=bind&devTid=D1", "x?devTid=D1&bindKey=K1"}) {
            // Clearing the toasts keeps an earlier case's toast from passing this one.
            ShadowToast.reset();
            scan(add, bad);
            assertEquals(bad, unsupported, ShadowToast.getTextOfLatestToast());
            assertNull(bad, nextStarted());
        }
        ShadowToast.reset();
        // An unknown action is dropped silently, and so is a cancelled result, even when its text
        // is valid.
        scan(add, "x?action=other&devTid=D1");
        add.onActivityResult(10002, Activity.RESULT_CANCELED, new Intent().putExtra("result", "x?action=bind&devTid=D&bindKey=K"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(nextStarted());

        // Spaces around keys and values are trimmed, and with action given as rauth and then bind,
        // the bind screen opens.
        scan(add, "x? action = rauth & action = bind & devTid = D2 & bindKey = K2 ");
        Intent bind = nextStarted();
        assertEquals("D2", bind.getStringExtra("devTid"));
        assertEquals("K2", bind.getStringExtra("bindKey"));

        scan(add, "x?action=rauth&token=nosuchcode");
        // An rauth token is checked with the cloud, so its error toast arrives later.
        waitFor(() -> app.getString(R.string.activity_add_device_auth_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    static void scan(AddDeviceActivity add, String text) {
        // 10002 is the request code under which the add screen reads scan results.
        add.onActivityResult(10002, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    /** An NV21 preview frame showing the QR code of text in its luminance plane. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn as a square in the top-left corner, as wide as the shorter side: 480 ×
        // 480 in a 640 × 480 frame.
        int side = Math.min(width, height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the luminance plane, the first width × height bytes, is drawn: dark modules
                // are 0 and everything else is 255, while the chroma bytes stay zero.
                data[y * width + x] = (byte) (x < side && y < side && m.get(x, y) ? 0 : 255);
            }
        }
        return data;
    }
}
