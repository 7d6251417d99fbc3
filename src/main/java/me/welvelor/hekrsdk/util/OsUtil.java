/*
 * Finds the name of a running process by pid by scanning the ActivityManager's list of running app
 * processes; returns null when that list is unavailable or no entry has the pid.
 */
package me.welvelor.hekrsdk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class OsUtil {

    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

}
