/*
 * Checks the firmware screen for device DEV0001 against the stub cloud. screen() logs in, opens
 * the screen with the devTid extra and waits for the version check's loading dialog to close. It
 * then keeps the update button (status) and the progress ring for the tests. Tests steer the
 * outcome by changing the stub's firmware record or the device's online flag, and they move the
 * main looper's clock forward to reach the timeout.
 */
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

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import stubcloud.CloudServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateActivityTest extends ScreenTest {

    private FirmwareUpdateActivity a;
    private TextView status;
    private View ring;

    /** Opens DEV0001's firmware screen; waits for its check to end. */
    private void screen() {
        login();
        a = launch(FirmwareUpdateActivity.class, new Intent(app, FirmwareUpdateActivity.class).putExtra("devTid", "DEV0001"));
        // The dialog is captured before waiting, since a later dialog would replace what
        // getLatestDialog returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        status = a.findViewById(R.id.update_status);
        ring = a.findViewById(R.id.circle);
    }

    private boolean toasted(int id) {
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradesToTheLatestBuild() {
        screen();
        assertEquals("1.0.0", text(a, R.id.firmware_version_content));
        status.performClick();
        // While upgrading, the ring shows and the button hides. The second wait then sees the
        // finished text, after which the ring is gone and the button no longer takes clicks.
        waitFor(() -> ring.getVisibility() == View.VISIBLE && status.getVisibility() == View.GONE);
        waitFor(() -> a.getString(R.string.activity_firmware_is_updated).equals(status.getText().toString()));
        assertEquals(View.GONE, ring.getVisibility());
        assertFalse(status.isClickable());
        assertEquals("1.1.0", text(a, R.id.firmware_version_content));
        assertEquals("1.1.0", cloud.device("DEV0001").binVersion);
    }

    @Test
    public void failedUpgradesLeaveTheUpdateButtonForAnotherTry() {
        screen();
        // The firmware record is the stub's live object, so edits apply to the next click. The
        // real md5 is kept so it can be restored before the second failure.
        CloudServer.Firmware fw = cloud.latestFirmware("PPK-LAMP-01", "A");
        String md5 = fw.md5;
        fw.md5 = "0000";  // the device finds the checksum wrong (state 2)
        status.performClick();
        waitFor(() -> toasted(R.string.activity_firmware_update_fail_check_fail));
        assertEquals(View.GONE, ring.getVisibility());
        assertTrue(status.isShown() && status.isClickable());
        fw.md5 = md5;
        fw.binUrl += ".moved";  // the download fails (state 4)
        status.performClick();
        waitFor(() -> toasted(R.string.activity_firmware_update_fail_connect_fail));
        assertTrue(status.isShown());
        assertEquals("1.0.0", text(a, R.id.firmware_version_content));
    }

    @Test
    public void upgradeWithoutReportsStopsAfterAMinute() {
        screen();
        cloud.device("DEV0001").online = false; // no progress reports come
        status.performClick();
        waitFor(() -> ring.getVisibility() == View.VISIBLE);
        // Sixty-one seconds of looper time with no report passes the one-minute limit, so the ring
        // is hidden and a snackbar asks the user to try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(a.getString(R.string.activity_firmware_update_fail_try_again_tip), text(a, android.support.design.R.id.snackbar_text));
        assertTrue(status.isShown() && status.isClickable());
    }

    @Test
    public void retryAfterAFailureGetsItsOwnMinute() {
        screen();
        cloud.latestFirmware("PPK-LAMP-01", "A").md5 = "0000";
        status.performClick();
        waitFor(() -> toasted(R.string.activity_firmware_update_fail_check_fail));
        // Thirty seconds after the first failure plus thirty-one after the retry make 61 since the
        // first click but only 31 since the retry. The ring still showing means the retry's timer
        // started afresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        cloud.device("DEV0001").online = false; // the retry gets no reports
        status.performClick();
        waitFor(() -> ring.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, ring.getVisibility());
    }

    @Test
    public void loadingEndsWhenTheDeviceCannotBeChecked() {
        // Two checks that cannot run, one with an empty binType and one with an unknown devTid,
        // must both end the loading dialog.
        cloud.device("DEV0001").binType = "";
        screen();
        launch(FirmwareUpdateActivity.class, new Intent(app, FirmwareUpdateActivity.class).putExtra("devTid", "DEV9999"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineDeviceGetsNoCommand() {
        cloud.device("DEV0001").online = false;
        screen();
        status.performClick();
        assertTrue(toasted(R.string.device_offline));
        settle();
        // The ring keeps its INVISIBLE starting state, not the GONE that a finished or failed
        // upgrade leaves.
        assertEquals(View.INVISIBLE, ring.getVisibility());
    }
}
