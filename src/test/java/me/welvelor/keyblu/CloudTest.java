package me.welvelor.keyblu;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.util.BaseHttpUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.activity.MainActivity;
import stubcloud.CloudServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in cloud, a logged-out app, and waiting for the cloud's
 * answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {

    protected CloudServer cloud;
    protected Application app;
    /** The screens a test launched; closed after it, so they leave the EventBus. */
    protected final List<ActivityController<?>> opened = new ArrayList<>();

    /** The pool that the SDK's cloud calls run on, counting each call until its answer is queued. */
    private static class Calls extends ThreadPoolExecutor {
        final AtomicInteger open = new AtomicInteger();

        Calls() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }

        @Override
        public void execute(Runnable call) {
            open.incrementAndGet();
            super.execute(call);
        }

        @Override
        protected void afterExecute(Runnable call, Throwable t) {
            open.decrementAndGet();
        }
    }

    private static final Calls calls = new Calls();

    @Before
    public void startCloud() {
        BaseHttpUtil.getClient().setThreadPool(calls);
        cloud = CloudServer.start();
        cloud.reset();
        app = RuntimeEnvironment.getApplication();
        HekrUserAction.getInstance(app).userLogout();
        EventBus.getDefault().removeAllStickyEvents();
        // devices an earlier test's LAN discovery found are not on this test's LAN
        Global.lanList = new ArrayList<>();
    }

    @After
    public void closeScreens() {
        // answers still on their way reach this test's screens before they close, not the next test's
        quiet();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no cloud call is on its way and every answer has been handled. */
    protected void quiet() {
        waitFor(() -> calls.open.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets answers already on their way arrive. */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Logs in through the SDK as the seeded user u1 (13800000000 / 123456). */
    protected void login() {
        loginAs("13800000000");
    }

    /** Logs in through the SDK (password 123456), ending the session before. */
    protected void loginAs(String account) {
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

    /** Starts the app logged in, as the launcher does: this install's pushes now go to that user. */
    protected void startApp() {
        launch(MainActivity.class);
        final String uid = HekrUserAction.getInstance(app).getUserId();
        waitFor(() -> SpCache.getString("clientid", "").equals(cloud.user(uid).pushClientId));
        nextStarted();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        settle();
        return c.get();
    }

    /** The notifications shown now. */
    protected List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    protected static String notificationText(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The activity started last, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
