package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * Bind status of a device: bound to another user (bindToUser) and whether it may be taken over
 * anyway (forceBind).
 */
public class DeviceStatusBean {

    private String devTid;
    private boolean bindToUser;
    private boolean forceBind;
    private String logo;

    public DeviceStatusBean(JSONObject o) {
        devTid = o.optString("devTid");
        bindToUser = o.optBoolean("bindToUser");
        forceBind = o.optBoolean("forceBind");
        logo = o.optString("logo");
    }

    public String getDevTid() {
        return devTid;
    }

    public boolean isBindToUser() {
        return bindToUser;
    }

    public boolean isForceBind() {
        return forceBind;
    }

    public String getLogo() {
        return logo;
    }

    @Override
    public String toString() {
        return "DeviceStatusBean{devTid=" + devTid + ", bindToUser=" + bindToUser + ", forceBind=" + forceBind + "}";
    }
}
