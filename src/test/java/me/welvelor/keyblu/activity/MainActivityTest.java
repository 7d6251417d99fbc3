/*
 * Checks where MainActivity sends the user and what it sets up on the way. A logged-out start
 * opens RL_activity. A logged-in start opens ScrollingActivity with push turned on and the client
 * id bound. The debug_log preference decides whether notification 1 is shown.
 */
package me.welvelor.keyblu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.igexin.sdk.PushManager;

import org.junit.Test;

import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.CloudTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends CloudTest {

    @Test
    public void loggedOutGoesToLanding() {
        launch(MainActivity.class);
        assertEquals(RL_activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Logged in: push is turned back on, the cached client id is bound as this user's push tag, home opens. */
    @Test
    public void loggedInGoesHomeWithPushBound() {
        login();
        // Push is turned off and pushTag cleared first, so the test can see the launch turn push
        // on and bind the cached client id again.
        PushManager.getInstance().turnOffPush(app);
        SpCache.putString("clientid", "cid-main-1");
        SpCache.putBoolean("pushTag", false);
        launch(MainActivity.class);
        assertEquals(ScrollingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PushManager.getInstance().isPushTurnedOn(app));
        // Binding finishes asynchronously. pushTag becoming true marks the end, after which the
        // stub holds the client id on u1.
        waitFor(() -> SpCache.getBoolean("pushTag", false));
        assertEquals("cid-main-1", cloud.user("u1").pushClientId);
    }

    /** The debug_log preference shows the ongoing log notification; turning it off clears it on the next start. */
    @Test
    public void debugLogNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // commit() writes synchronously, so the value is in place before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_log", true).commit();
        launch(MainActivity.class);
        assertNotNull(shadowOf(nm).getNotification(1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_log", false).commit();
        launch(MainActivity.class);
        assertNull(shadowOf(nm).getNotification(1));
    }
}
