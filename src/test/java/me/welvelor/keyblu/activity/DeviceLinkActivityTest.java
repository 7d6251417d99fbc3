/*
 * Tests the screen that sends WiFi credentials to new devices and binds those that join, against
 * stub cloud devices flagged as waiting for WiFi. start signs in as u1 and launches the screen
 * with ssid and pwd extras; shown counts the entries in the recycler, tip reads the status line
 * and visible checks one view. timeUp advances the main looper's clock, so the screen's timers
 * fire without any real waiting. shown, text, visible and timeUp are package-visible statics. The
 * tests cover full success, a device owned by another user, nothing found followed by a retry, and
 * the timer that a retry restarts.
 */
package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceLinkActivityTest extends CloudTest {

    private DeviceLinkActivity start() {
        login();
        // The ssid given here is what the cloud later records on each device that joins.
        return launch(DeviceLinkActivity.class, new Intent(app, DeviceLinkActivity.class)
                .putExtra("ssid", "HomeWiFi2").putExtra("pwd", "secret"));
    }

    private static int shown(DeviceLinkActivity a) {
        return shown(a, R.id.id_recyclerview_horizontal);
    }

    private static String tip(DeviceLinkActivity a) {
        return text(a, R.id.config_tip_tv);
    }

    static int shown(Activity a, int id) {
        return ((RecyclerView) a.findViewById(id)).getAdapter().getItemCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper's clock on: the screens' timers and SmartConfig's limit fire on it. */
    static void timeUp(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void waitingDevicesJoinAndBind() {
        DeviceLinkActivity link = start();
        assertEquals(app.getString(R.string.activity_config_connecting), tip(link));
        waitFor(() -> shown(link) == 2);
        // The tip is the bound count followed by a resource string, so two bound devices give "2"
        // plus that string.
        assertEquals("2" + app.getString(R.string.activity_device_link_connect_device_number_tip), tip(link));
        assertEquals("u1", cloud.device("NEW0001").ownerUid);
        assertEquals("u1", cloud.device("NEW0002").ownerUid);
        assertEquals("HomeWiFi2", cloud.device("NEW0001").ssid);
        assertTrue(visible(link, R.id.complete));

        link.findViewById(R.id.complete).performClick();
        assertTrue(visible(link, R.id.back_to_home));
        assertTrue(!visible(link, R.id.complete) && !visible(link, R.id.config_fail_click_here_tv)
                && !visible(link, R.id.config_discover_all_fail_click_here_tv));
        link.findViewById(R.id.back_to_home).performClick();
        Intent home = nextStarted();
        assertEquals(ScrollingActivity.class.getName(), home.getComponent().getClassName());
        // Going home passes the extra logout with value 2 to ScrollingActivity.
        assertEquals(2, home.getIntExtra("logout", 0));
        assertTrue(link.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void deviceBoundElsewhereCountsAsFailureWithHelp() {
        // NEW0002 already belongs to u2, so two devices are found but only one binds, and the
        // count reads 1.
        cloud.device("NEW0002").ownerUid = "u2";
        DeviceLinkActivity link = start();
        waitFor(() -> shown(link) == 2);
        assertEquals("1" + app.getString(R.string.activity_device_link_connect_device_number_tip), tip(link));
        assertTrue(visible(link, R.id.complete) && visible(link, R.id.config_fail_click_here_tv));
        assertEquals("u2", cloud.device("NEW0002").ownerUid);

        // After 36 seconds the partial result stays as it was: with one device bound, neither the
        // discover-all-failed link nor the again button appears.
        timeUp(36);
        assertTrue(visible(link, R.id.complete) && visible(link, R.id.config_fail_click_here_tv));
        assertTrue(!visible(link, R.id.config_discover_all_fail_click_here_tv) && !visible(link, R.id.again));
        assertEquals("1" + app.getString(R.string.activity_device_link_connect_device_number_tip), tip(link));

        link.findViewById(R.id.config_fail_click_here_tv).performClick();
        Intent help = nextStarted();
        assertEquals(QuestionSolveActivity.class.getName(), help.getComponent().getClassName());
        List<NewDeviceBean> failed = (List<NewDeviceBean>) help.getSerializableExtra("discover_list");
        assertEquals(1, failed.size());
        assertEquals("NEW0002", failed.get(0).getDevTid());
        // The failed device carries the bind message "E001:" followed by the owner's account name.
        assertEquals("E001:user2@example.com", failed.get(0).getBindResultMsg());
    }

    @Test
    public void nothingFoundEndsInFailureThenRetryFindsDevice() {
        // Neither device waits for WiFi, so nothing can be found before the clock runs out.
        cloud.device("NEW0001").waitingWifi = false;
        cloud.device("NEW0002").waitingWifi = false;
        DeviceLinkActivity link = start();
        settle();
        timeUp(36);
        assertEquals(0, shown(link));
        assertEquals(app.getString(R.string.activity_scan_add_device_error_tip), tip(link));
        assertTrue(visible(link, R.id.again) && visible(link, R.id.config_discover_all_fail_click_here_tv));
        assertTrue(!visible(link, R.id.complete) && !visible(link, R.id.config_fail_click_here_tv));

        link.findViewById(R.id.config_discover_all_fail_click_here_tv).performClick();
        Intent answer = nextStarted();
        // The help link opens AnswerActivity with number 3, which shows the entry at index 2 of
        // answer_questions.
        assertEquals(3, answer.getIntExtra("number", 0));
        AnswerActivity a = launch(AnswerActivity.class, answer);
        assertEquals(app.getResources().getStringArray(R.array.answer_questions)[2],
                ((TextView) a.findViewById(R.id.tv_question)).getText().toString());

        // Marking NEW0001 as waiting again and tapping again restarts the search, which hides the
        // button and binds that device.
        cloud.device("NEW0001").waitingWifi = true;
        link.findViewById(R.id.again).performClick();
        assertTrue(!visible(link, R.id.again));
        waitFor(() -> shown(link) == 1);
        assertEquals("u1", cloud.device("NEW0001").ownerUid);
        assertEquals("1" + app.getString(R.string.activity_device_link_connect_device_number_tip), tip(link));

        // Launched without the ssid and pwd extras, the screen finishes at once.
        DeviceLinkActivity noWifi = launch(DeviceLinkActivity.class);
        assertTrue(noWifi.isFinishing());
    }

    @Test
    public void againAfterAFailureRunsItsOwn35Seconds() {
        cloud.device("NEW0001").waitingWifi = false;
        cloud.device("NEW0002").ownerUid = "u2";
        DeviceLinkActivity link = start();
        // NEW0001 is not waiting and NEW0002 belongs to u2, so the single row shown is a failure.
        waitFor(() -> shown(link) == 1);
        link.findViewById(R.id.complete).performClick();
        timeUp(10);
        link.findViewById(R.id.again).performClick();
        // 10 plus 26 seconds is past 35 from the start but only 26 since again was tapped, so the
        // retry is still connecting; this passes only if the retry runs its own timer.
        timeUp(26);
        assertTrue(!visible(link, R.id.again));
        assertEquals(app.getString(R.string.activity_config_connecting), tip(link));
    }
}
