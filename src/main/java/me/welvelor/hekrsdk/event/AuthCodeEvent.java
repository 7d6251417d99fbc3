package me.welvelor.hekrsdk.event;

/**
 * An authorisation code from a sign-in service's answer (type 1: WeChat).
 */
public class AuthCodeEvent {

    private final int type;
    private final String code;

    public AuthCodeEvent(int type, String code) {
        this.type = type;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
