/*
 * Holds the display fields of a sample device that is shown to an account with no devices. The
 * constructor reads them once from a JSON object, and the getters only return them.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * A sample device shown to an account that has none.
 */
public class DefaultDeviceBean {

    private String deviceName;
    private String logo;
    private String androidH5Page;
    private String iosH5Page;
    private String desc;

    /**
     * Each field is read with optString, so a missing key gives an empty string rather than null,
     * and callers can show the fields directly.
     */
    public DefaultDeviceBean(JSONObject o) {
        deviceName = o.optString("deviceName");
        logo = o.optString("logo");
        androidH5Page = o.optString("androidH5Page");
        iosH5Page = o.optString("iosH5Page");
        desc = o.optString("desc");
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLogo() {
        return logo;
    }

    public String getAndroidH5Page() {
        return androidH5Page;
    }

    public String getIosH5Page() {
        return iosH5Page;
    }

    public String getDesc() {
        return desc;
    }
}
