/*
 * Drives the scan-to-bind screen against the stub cloud. open logs in as u1 and launches with a
 * device id and bind key; the tests then poll the stub device's ownerUid and the result row count.
 * Stub devices are unowned, owned by u2 or given a wrong key, and timeUp(3) moves the screen past
 * its waiting stage so the final buttons can be checked. A device owned elsewhere sends the user
 * to QuestionSolveActivity, and a forced bind notifies the old owner.
 */
package me.welvelor.keyblu.activity;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import stubcloud.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static me.welvelor.keyblu.activity.DeviceLinkActivityTest.timeUp;
import static me.welvelor.keyblu.activity.DeviceLinkActivityTest.visible;
import static org.robolectric.Shadows.shadowOf;

public class ScanAddDeviceActivityTest extends CloudTest {

    private ScanAddDeviceActivity open(String devTid, String bindKey) {
        // login() comes before launch because the bind is made for the logged-in user; the "u1"
        // ownerUid checks depend on it.
        login();
        return launch(ScanAddDeviceActivity.class, new Intent(app, ScanAddDeviceActivity.class)
                .putExtra("devTid", devTid).putExtra("bindKey", bindKey));
    }

    private static int shown(ScanAddDeviceActivity a) {
        return DeviceLinkActivityTest.shown(a, R.id.scan_id_recyclerview_horizontal);
    }

    private static String tip(ScanAddDeviceActivity a) {
        return DeviceLinkActivityTest.text(a, R.id.scan_config_tip_tv);
    }

    @Test
    public void bindsUnboundDevice() {
        // A null owner makes the device unbound, and the key is taken from the stub, so this bind
        // succeeds.
        Device d = cloud.addDevice(null, "SCAN01", "Scanned lamp", Device.INDEPENDENT, null);
        ScanAddDeviceActivity scan = open("SCAN01", d.bindKey);
        waitFor(() -> shown(scan) == 1);
        assertEquals("u1", cloud.device("SCAN01").ownerUid);
        // The tip is the count of bound devices, here "1", followed by the resource text.
        assertEquals("1" + app.getString(R.string.activity_device_link_connect_device_number_tip), tip(scan));
        assertTrue(visible(scan, R.id.scan_complete));
        timeUp(3);
        assertTrue(visible(scan, R.id.scan_complete) && visible(scan, R.id.scan_config_discover_all_fail_click_here_tv));
        // Complete swaps itself for back-to-home, which starts the home screen with the "logout"
        // extra 2.
        scan.findViewById(R.id.scan_complete).performClick();
        assertTrue(visible(scan, R.id.scan_back_to_home) && !visible(scan, R.id.scan_complete));
        scan.findViewById(R.id.scan_back_to_home).performClick();
        Intent home = nextStarted();
        assertEquals(ScrollingActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("logout", 0));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundElsewhereShowsOwnerOrIsTakenOverWhenForceBindable() throws Exception {
        // Owned by u2, so the attempt fails, the owner is unchanged and the row links to the help
        // screen.
        Device d = cloud.addDevice("u2", "SCAN02", "Their lamp", Device.INDEPENDENT, null);
        ScanAddDeviceActivity scan = open("SCAN02", d.bindKey);
        waitFor(() -> shown(scan) == 1);
        assertEquals("u2", cloud.device("SCAN02").ownerUid);
        assertTrue(visible(scan, R.id.scan_complete) && visible(scan, R.id.scan_config_fail_click_here_tv));
        timeUp(3);
        assertEquals(app.getString(R.string.activity_scan_add_device_error_tip), tip(scan));
        assertTrue(visible(scan, R.id.scan_again) && visible(scan, R.id.scan_config_fail_click_here_tv));
        scan.findViewById(R.id.scan_config_fail_click_here_tv).performClick();
        Intent help = nextStarted();
        assertEquals(QuestionSolveActivity.class.getName(), help.getComponent().getClassName());
        // The failed beans travel in "discover_list"; the message holds code E001 and the owner's
        // account exactly as the stub reports it.
        List<NewDeviceBean> failed = (List<NewDeviceBean>) help.getSerializableExtra("discover_list");
        assertEquals("E001:us****@example.com", failed.get(0).getBindResultMsg());

        // forceBind on the stub device lets the next attempt take the device over, and scan_again
        // starts that attempt; the wait needs both the new owner and the row.
        d.forceBind = true;
        scan.findViewById(R.id.scan_again).performClick();
        waitFor(() -> "u1".equals(cloud.device("SCAN02").ownerUid) && shown(scan) == 1);
        assertFalse(visible(scan, R.id.scan_config_fail_click_here_tv));
        // the old owner's app is told; its notice, tapped, opens home naming the category
        loginAs("user2@example.com");
        startApp();
        waitFor(() -> shownNotifications().size() == 1);
        Notification notice = shownNotifications().get(0);
        assertEquals(app.getString(R.string.force_device_notify_message), notificationText(notice));
        launch(ScrollingActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
        View message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(((TextView) message).getText().toString().contains("\"Lighting\" was bound"));
    }

    @Test
    public void wrongBindKeyOrMissingExtras() {
        // The device is unowned, but with a wrong key nothing binds: no rows appear, the error tip
        // and retry show, and the owner stays null.
        cloud.addDevice(null, "SCAN03", "Lamp", Device.INDEPENDENT, null);
        ScanAddDeviceActivity scan = open("SCAN03", "wrong");
        settle();
        timeUp(3);
        assertEquals(0, shown(scan));
        assertEquals(app.getString(R.string.activity_scan_add_device_error_tip), tip(scan));
        assertTrue(visible(scan, R.id.scan_again) && visible(scan, R.id.scan_config_discover_all_fail_click_here_tv));
        assertEquals(null, cloud.device("SCAN03").ownerUid);

        // With the bindKey extra missing, the screen finishes at once.
        ScanAddDeviceActivity none = launch(ScanAddDeviceActivity.class, new Intent(app, ScanAddDeviceActivity.class).putExtra("devTid", "X"));
        assertTrue(none.isFinishing());
    }
}
