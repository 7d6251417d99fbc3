package me.welvelor.hekrsdk.bean;

/**
 * A device that answered LAN discovery.
 */
public class FindDeviceBean {

    private String devTid;

    public FindDeviceBean(String devTid) {
        this.devTid = devTid;
    }

    public String getDevTid() {
        return devTid;
    }
}
