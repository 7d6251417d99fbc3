/*
 * Holds one log entry, stamped with the wall-clock time at construction, and prints it as a single
 * logcat-style line.
 */
package me.welvelor.hekrsdk.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of the SDK's log: its android.util.Log level, tag, message, time and optional colour.
 */
public class LogBean {

    private final int logLevel;
    private final String tag;
    private final String logMsg;
    private final int colorResId;
    /**
     * Set by the field initializer, which runs before the constructor body, so the stamp is the
     * moment the entry was created.
     */
    private final long time = System.currentTimeMillis();

    public LogBean(int logLevel, String tag, String logMsg, int colorResId) {
        this.logLevel = logLevel;
        this.tag = tag;
        this.logMsg = logMsg;
        this.colorResId = colorResId;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getLogMsg() {
        return logMsg;
    }

    public int getColorResId() {
        return colorResId;
    }

    @Override
    public String toString() {
        // A new formatter is made per call. The level letter is picked by its offset from VERBOSE,
        // clamped to 0..5. For example, DEBUG (3) minus VERBOSE (2) gives 1, which is 'D'.
        // Out-of-range levels fall to 'V' or 'A'.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time))
                + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, logLevel - android.util.Log.VERBOSE))) + "/" + tag + ": " + logMsg;
    }
}
