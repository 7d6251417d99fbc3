package me.welvelor.hekrsdk.event;

import android.app.Activity;

/**
 * Removes (clear true) the message filters that MsgUtil.receiveMsg registered for an activity.
 */
public class ClearFilterEvent {

    private final boolean clear;
    private final Activity activity;

    public ClearFilterEvent(boolean clear, Activity activity) {
        this.clear = clear;
        this.activity = activity;
    }

    public boolean isClear() {
        return clear;
    }

    public Activity getActivity() {
        return activity;
    }
}
