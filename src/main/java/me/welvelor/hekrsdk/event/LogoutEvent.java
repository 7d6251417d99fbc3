package me.welvelor.hekrsdk.event;

/**
 * The session ended (true): the app goes back to its landing screen.
 */
public class LogoutEvent {

    private final boolean logout;

    public LogoutEvent(boolean logout) {
        this.logout = logout;
    }

    public boolean isLogout() {
        return logout;
    }
}
