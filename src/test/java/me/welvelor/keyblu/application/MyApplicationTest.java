/*
 * Checks MyApplication's startup by running onCreate again under different conditions. runIn makes
 * ActivityManager report one process with the given name. It also destroys an initialised
 * ImageLoader and clears the stored client id, so every run starts blank. One test checks the
 * SDK's config, that RefWatcher is DISABLED, and that the image loader and push client id appear
 * only under the main process name. The other sets the leak_canary preference and the isOpenUDP
 * value. udpOff resets the static UDP flag afterwards.
 */
package me.welvelor.keyblu.application;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.leakcanary.RefWatcher;

import org.junit.After;
import org.junit.Test;

import java.util.Collections;

import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.CloudTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyApplicationTest extends CloudTest {

    @After
    public void udpOff() {
        Global.isUDPOpen = false;
    }

    private void runIn(String processName) {
        // Pending work from the earlier start is settled before the process list is replaced.
        settle();
        // The entry uses this process's own pid, so it describes the running process under the
        // chosen name.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        // Destroying the loader makes isInited reflect only the coming onCreate.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        // The stored id is cleared so the later check shows whether this run wrote one.
        SpCache.putString("clientid", "");
        app.onCreate();
        settle();
    }

    /** The SDK reads config.json; image loader and push start in the main process only; no leak watching by default. */
    @Test
    public void startInitialisesSdkImageLoaderAndPush() {
        assertEquals(cloud.baseUrl(), ConstantsUtil.getUrl());
        assertEquals("qq-app-id", HekrSDK.getQqBean().getAppId());
        assertSame(RefWatcher.DISABLED, MyApplication.getRefWatcher(app));
        assertFalse(Global.isUDPOpen);

        // Under the ":pushservice" name, neither the image loader nor the client id is set up.
        runIn(app.getPackageName() + ":pushservice");
        assertFalse(ImageLoader.getInstance().isInited());
        assertEquals("", SpCache.getString("clientid", ""));

        runIn(app.getPackageName());
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(PushManager.getInstance().getClientid(app), SpCache.getString("clientid", ""));
    }

    /** leak_canary on installs LeakCanary; only isOpenUDP == 1 turns LAN mode on. */
    @Test
    public void leakCanaryAndUdpFlag() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("leak_canary", true).commit();
        SpCache.putInt("isOpenUDP", 1);
        app.onCreate();
        assertNotSame(RefWatcher.DISABLED, MyApplication.getRefWatcher(app));
        assertTrue(Global.isUDPOpen);

        // Any value other than 1, here 2, leaves LAN mode off.
        SpCache.putInt("isOpenUDP", 2);
        app.onCreate();
        assertFalse(Global.isUDPOpen);
    }
}
