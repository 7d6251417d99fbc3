package me.welvelor.hekrsdk.event;

import me.welvelor.hekrsdk.bean.DeviceBean;

/**
 * The device a detail or control screen is opened for (posted sticky).
 */
public class DeviceEvent {

    private final DeviceBean deviceBean;

    public DeviceEvent(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }
}
