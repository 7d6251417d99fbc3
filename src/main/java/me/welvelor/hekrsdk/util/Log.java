package me.welvelor.hekrsdk.util;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.hekrsdk.bean.LogBean;

/**
 * The SDK's log: writes to android.util.Log while open, keeps every entry in logList, and posts a
 * LogEvent for each entry while logEvent is on (the log screen listens to it).
 */
public class Log {

    public static boolean open = true;
    public static boolean logEvent = false;
    public static CopyOnWriteArrayList<LogBean> logList = new CopyOnWriteArrayList<>();

    public static class LogEvent {
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        if (!open) {
            return;
        }
        android.util.Log.println(level, tag, String.valueOf(msg));
        logList.add(new LogBean(level, tag, msg, -1));
        if (logEvent) {
            EventBus.getDefault().post(new LogEvent());
        }
    }

    /**
     * The entries one per line, as the exported log file holds them.
     */
    public static CharSequence toString(Object[] entries) {
        StringBuilder sb = new StringBuilder();
        for (Object entry : entries) {
            sb.append(entry).append('\n');
        }
        return sb;
    }
}
