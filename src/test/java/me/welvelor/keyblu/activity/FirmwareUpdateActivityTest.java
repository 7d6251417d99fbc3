package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import stubcloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateActivityTest extends CloudTest {

    private FirmwareUpdateActivity a;
    private TextView status, version;
    private View ring;

    /** Opens the firmware screen of DEV0001 and waits for its check to end (the loading dialog closes). */
    private void open() {
        login();
        Dialog before = ShadowDialog.getLatestDialog();
        a = launch(FirmwareUpdateActivity.class, new Intent(app, FirmwareUpdateActivity.class).putExtra("devTid", "DEV0001"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotEquals(before, loading);
        waitFor(() -> !loading.isShowing());
        status = a.findViewById(R.id.update_status);
        version = a.findViewById(R.id.firmware_version_content);
        ring = a.findViewById(R.id.circle);
    }

    private String text(int id) {
        return a.getString(id);
    }

    @Test
    public void upgradesToTheLatestBuild() {
        open();
        assertEquals("1.0.0", version.getText().toString());
        assertEquals(text(R.string.activity_firmware_update), status.getText().toString());
        status.performClick();
        waitFor(() -> ring.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, status.getVisibility());
        waitFor(() -> text(R.string.activity_firmware_is_updated).equals(status.getText().toString()));
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals("1.1.0", version.getText().toString());
        assertEquals("1.1.0", cloud.device("DEV0001").binVersion);
        assertFalse(status.isClickable());
    }

    @Test
    public void failedUpgradesLeaveTheUpdateButtonForAnotherTry() {
        open();
        CloudServer.Firmware fw = cloud.latestFirmware("PPK-LAMP-01", "A");
        String md5 = fw.md5;
        fw.md5 = "0000";                        // the device finds the image's checksum wrong (state 2)
        status.performClick();
        waitFor(() -> text(R.string.activity_firmware_update_fail_check_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.isClickable());
        assertEquals(text(R.string.activity_firmware_update), status.getText().toString());

        fw.md5 = md5;
        fw.binUrl = fw.binUrl + ".moved";       // the download fails (state 4)
        status.performClick();
        waitFor(() -> text(R.string.activity_firmware_update_fail_connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("1.0.0", version.getText().toString());
        assertEquals("1.0.0", cloud.device("DEV0001").binVersion);
    }

    @Test
    public void upgradeWithoutReportsStopsAfterAMinute() {
        open();
        cloud.device("DEV0001").online = false; // the device drops off: no progress reports come
        status.performClick();
        waitFor(() -> ring.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, ring.getVisibility());
        View bar = a.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(text(R.string.activity_firmware_update_fail_try_again_tip), ((TextView) bar).getText().toString());
    }

    @Test
    public void offlineOrUpToDateDevicesGetNoCommand() {
        cloud.device("DEV0001").online = false;
        open();
        status.performClick();
        assertEquals(text(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(View.INVISIBLE, ring.getVisibility());

        cloud.device("DEV0001").online = true;
        cloud.setFirmware("DEV0001", "A", "1.1.0");
        open();
        assertEquals(text(R.string.activity_firmware_is_updated), status.getText().toString());
        assertFalse(status.isClickable());
    }
}
