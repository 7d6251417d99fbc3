/*
 * Start-up router with no layout of its own. It first shows or clears the log notification based
 * on the debug_log preference. A missing JWT sends the user to RL_activity; otherwise it makes
 * sure push is turned on, binds the push tag if a client id is cached and opens ScrollingActivity.
 * It finishes itself in both cases, so Back does not return here.
 */
package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.litesuits.android.log.Log;
import com.litesuits.common.utils.TelephoneUtil;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.ui.LogNotificationAction;
import me.welvelor.keyblu.util.HekrCommandUtil;

public class MainActivity extends Activity {

    private HekrUserAction hekrUserAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        initData();
    }


    private void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // debug_log is read from the default shared preferences and is treated as false when it is
        // absent.
        if (sharedPreferences.getBoolean("debug_log", false)) {
            LogNotificationAction.showNotification(this);
        } else {
            LogNotificationAction.clear(this);
        }

        String jwt_token = hekrUserAction.getJWT_TOKEN();

        // An empty or null token counts as logged out.
        if (TextUtils.isEmpty(jwt_token)) { //未登录

            startActivity(new Intent(this, RL_activity.class));
            finish();

        } else {
            //已登录

            if (!PushManager.getInstance().isPushTurnedOn(this))
                PushManager.getInstance().turnOnPush(this);

            start();
        }
    }


    private void start() {
        // An empty cached clientid skips the tag binding, but ScrollingActivity still opens.
        String clientId = SpCache.getString("clientid", "");
        if (!TextUtils.isEmpty(clientId)) {
            hekrUserAction.pushTagBind(TelephoneUtil.getIMEI(this), clientId, new HekrUser.PushTagBindListener() {
                @Override
                public void pushTagBindSuccess() {
                    // The pushTag flag records the result of the last bind attempt, true on
                    // success and false on failure.
                    SpCache.putBoolean("pushTag", true);
                }

                @Override
                public void pushTagBindFail(int errorCode) {
                    SpCache.putBoolean("pushTag", false);
                    Log.e("pushTagBind", "pushTagBindFail" + HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        }

        // Started right away without waiting for the bind callback, which may arrive after this
        // activity has finished.
        Intent resultIntent = new Intent(this, ScrollingActivity.class);
        startActivity(resultIntent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity to the watcher from MyApplication.getRefWatcher once the superclass
        // has run onDestroy.
        MyApplication.getRefWatcher(this).watch(this);

    }
}
