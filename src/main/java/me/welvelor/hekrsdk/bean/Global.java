package me.welvelor.hekrsdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide LAN state: the LAN (UDP) mode switch and the devices found on the local network.
 */
public class Global {

    /**
     * LAN mode (UdpActivity, MyApplication). MsgUtil's LAN discovery runs only while it is on.
     */
    public static volatile boolean isUDPOpen;

    /**
     * Devices that answered the last LAN discovery. MsgUtil replaces the whole list each round and
     * never changes a published list, so readers may iterate it from any thread.
     */
    public static volatile List<FindDeviceBean> lanList = new ArrayList<>();
}
