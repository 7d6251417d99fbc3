/*
 * A mutable, serializable record of one device seen while adding devices. It is filled through
 * setters with the device's id, its logo and the outcome of binding it.
 */
package me.welvelor.hekrsdk.bean;

import java.io.Serializable;

/**
 * A device met while adding devices, with the result of binding it (0 = bound, 1 = failed; the
 * message starts with the reason code E001..E004).
 */
public class NewDeviceBean implements Serializable {

    private String devTid;
    private String logo;
    /**
     * An unset code stays 0, which is the same value as a successful bind, so it must be set
     * explicitly on failure.
     */
    private int bindResultCode;
    private String bindResultMsg;

    /**
     * Leaves the strings null and the code 0 until the setters run.
     */
    public NewDeviceBean() {
    }

    public String getDevTid() {
        return devTid;
    }

    public void setDevTid(String devTid) {
        this.devTid = devTid;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getBindResultCode() {
        return bindResultCode;
    }

    public void setBindResultCode(int bindResultCode) {
        this.bindResultCode = bindResultCode;
    }

    public String getBindResultMsg() {
        return bindResultMsg;
    }

    public void setBindResultMsg(String bindResultMsg) {
        this.bindResultMsg = bindResultMsg;
    }

    @Override
    public String toString() {
        // Lists all four fields, with null strings printed as "null".
        return "NewDeviceBean{devTid=" + devTid + ", logo=" + logo + ", bindResultCode=" + bindResultCode
                + ", bindResultMsg=" + bindResultMsg + "}";
    }
}
