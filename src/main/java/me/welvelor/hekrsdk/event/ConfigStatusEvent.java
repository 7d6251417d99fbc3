package me.welvelor.hekrsdk.event;

/**
 * A devBind status message received while Wi-Fi configuration runs.
 */
public class ConfigStatusEvent {

    private final String msg;

    public ConfigStatusEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
