/*
 * Holds a push on/off flag with an int id; both fields can be changed after construction.
 */
package me.welvelor.keyblu.event;

/**
 * push switch state
 * <p/>
 */
public class PushEvent {

    private boolean isPush;
    private int id;

    public PushEvent(boolean isPush, int id) {
        this.isPush = isPush;
        this.id = id;
    }

    public boolean isPush() {
        return isPush;
    }

    public void setPush(boolean push) {
        isPush = push;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Only the flag is printed, so two events that differ only in id give the same text.
        return "PushEvent{" +
                "isPush=" + isPush +
                '}';
    }
}
