package me.welvelor.keyblu.event;

/**
 * Asks open screens to reload: tag 1 the device lists, tag 2 the profile.
 */
public class RefreshEvent {

    private int refreshTag;

    public RefreshEvent(int refreshTag) {
        this.refreshTag = refreshTag;
    }

    public int getRefreshTag() {
        return refreshTag;
    }
}
