package me.welvelor.hekrsdk.event;

/**
 * The network came up (true) or went down (false).
 */
public class NetworkEvent {

    private final boolean netStatus;

    public NetworkEvent(boolean netStatus) {
        this.netStatus = netStatus;
    }

    public boolean getNetStatus() {
        return netStatus;
    }
}
