/*
 * Holds the newest firmware offered for a device: its type, version, download URL, MD5 and size.
 * All of it is read once from a JSON object.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * The newest firmware the cloud offers for a device.
 */
public class FirmwareBean {

    private String latestBinType;
    private String latestBinVer;
    private String binUrl;
    private String md5;
    private int size;

    public FirmwareBean(JSONObject o) {
        latestBinType = o.optString("latestBinType");
        latestBinVer = o.optString("latestBinVer");
        binUrl = o.optString("binUrl");
        md5 = o.optString("md5");
        // optInt gives 0 when the key is absent. A size of 0 therefore cannot be told apart from a
        // missing value.
        size = o.optInt("size");
    }

    public String getLatestBinType() {
        return latestBinType;
    }

    public String getLatestBinVer() {
        return latestBinVer;
    }

    public String getBinUrl() {
        return binUrl;
    }

    public String getMd5() {
        return md5;
    }

    public int getSize() {
        return size;
    }
}
