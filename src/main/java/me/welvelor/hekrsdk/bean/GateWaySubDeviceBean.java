/*
 * Holds one device behind a gateway, parsed from an entry of its gateway's "subDevices" array.
 * DeviceBean's JSON constructor builds these for its sub-device list. DeviceBean's sub-device
 * constructor wraps one as a grid entry, copying devTid, devName, online and logo. The gateway
 * link, parentId, does not come from the JSON; a caller must set it.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A device behind a gateway, as listed in its gateway's "subDevices".
 */
public class GateWaySubDeviceBean implements Serializable {

    /**
     * Null after construction, and only setParentId fills it. Code that needs the gateway id must
     * set it before reading it.
     */
    private String parentId;
    private String devTid;
    private String devName;
    private boolean online;
    private NameBean categoryName;
    private NameBean productName;
    private String logo;
    private String androidH5Page;
    private String androidPageZipURL;

    /**
     * Missing string keys become empty strings and a missing "online" gives false. The JSON holds
     * no keys and no iOS page for a sub-device.
     */
    public GateWaySubDeviceBean(JSONObject o) {
        devTid = o.optString("devTid");
        devName = o.optString("devName");
        online = o.optBoolean("online");
        categoryName = NameBean.of(o.optJSONObject("categoryName"));
        productName = NameBean.of(o.optJSONObject("productName"));
        logo = o.optString("logo");
        androidH5Page = o.optString("androidH5Page");
        androidPageZipURL = o.optString("androidPageZipURL");
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDevTid() {
        return devTid;
    }

    public String getDevName() {
        return devName;
    }

    public boolean isOnline() {
        return online;
    }

    public NameBean getCategoryName() {
        return categoryName;
    }

    public NameBean getProductName() {
        return productName;
    }

    public String getLogo() {
        return logo;
    }

    public String getAndroidH5Page() {
        return androidH5Page;
    }

    public String getAndroidPageZipURL() {
        return androidPageZipURL;
    }
}
