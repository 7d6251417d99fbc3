/*
 * Sets up process-wide services when the app starts. It stores the application context in a static
 * field that other classes read, picks a real or disabled leak watcher from a saved preference,
 * and starts the Hekr SDK with LAN discovery. Only in the process named like the package does it
 * also configure the image loader and the push service. attachBaseContext installs MultiDex before
 * onCreate runs.
 */
package me.welvelor.keyblu.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.MsgUtil;
import me.welvelor.hekrsdk.util.OsUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;

public class MyApplication extends Application {

    private RefWatcher refWatcher;
    public static Context context;

    /**
     * Casts the application context, so it throws ClassCastException unless the app's Application
     * is this class; it returns RefWatcher.DISABLED when the preference was off.
     */
    public static RefWatcher getRefWatcher(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // 根据设置决定是否启用LeakCanary内存泄漏检测
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean checked = sharedPreferences.getBoolean("leak_canary", false);

        refWatcher = checked ? LeakCanary.install(this) : RefWatcher.DISABLED;

        // init Hekr SDK
        HekrSDK.init(getApplicationContext(), R.raw.config);
        HekrSDK.openLog(true);

        SpCache.init(context.getApplicationContext());
        // SpCache.init must run before this read. A stored 1 turns UDP on; any other value,
        // including the default 0, leaves it off.
        int isUDPOpen = SpCache.getInt("isOpenUDP", 0);
        Global.isUDPOpen = (isUDPOpen == 1);
        MsgUtil.startLanDiscovery();

        String processName = OsUtil.getProcessName(context, Process.myPid());
        // onCreate also runs in secondary processes, so this check keeps image loading and push
        // setup in the main process only.
        if (!TextUtils.isEmpty(processName) && TextUtils.equals(context.getPackageName(), processName)) {
            // init ImageLoader
            ImageLoaderConfiguration config = new ImageLoaderConfiguration
                    .Builder(getApplicationContext())
                    .memoryCacheExtraOptions(80, 80)
                    .denyCacheImageMultipleSizesInMemory()
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);

            //注册SDK
            PushManager.getInstance().initialize(getApplicationContext());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
