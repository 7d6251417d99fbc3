/*
 * A serializable value object that carries the data for a device alert dialog: the target page, a
 * notification id, the device bean, title and message text, a push flag, an error number and the
 * raw push JSON text. The constructor fills all eight fields at once, and each field has its own
 * getter and setter so a receiver can read or adjust it later. toString prints every field for
 * logging.
 */
package me.welvelor.keyblu.event;

import java.io.Serializable;

import me.welvelor.hekrsdk.bean.DeviceBean;

/**
 * 从后台接收到的，弹出设备 对话框的事件
 */
public class DeviceAlertEvent implements Serializable {
    /**
     * Java serialization reads back a stored instance only into a class with this same UID, so
     * changing the value makes earlier serialized events unreadable.
     */
    private static final long serialVersionUID = -5328167556800828525L;
    private int whichPage;
    private int notifyId;
    /**
     * Serializing this event also writes this field, so DeviceBean must be serializable too; if it
     * is not, writing fails with NotSerializableException.
     */
    private DeviceBean deviceBean;                              // 设备bean
    private String title;                                       // 标题
    private String message;                                     // 内容
    private boolean pushFlag;
    private int errno;
    /**
     * Kept as the unparsed JSON string; nothing in this class reads its content.
     */
    private String pushJsonMessage;

    /**
     * Arguments are stored as given, in declaration order, with no null or range checks, so a null
     * bean or null text stays null.
     */
    public DeviceAlertEvent(int whichPage, int notifyId, DeviceBean deviceBean, String title, String message, boolean pushFlag, int errno, String pushJsonMessage) {
        this.whichPage = whichPage;
        this.notifyId = notifyId;
        this.deviceBean = deviceBean;
        this.title = title;
        this.message = message;
        this.pushFlag = pushFlag;
        this.errno = errno;
        this.pushJsonMessage = pushJsonMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPushJsonMessage() {
        return pushJsonMessage;
    }

    public void setPushJsonMessage(String pushJsonMessage) {
        this.pushJsonMessage = pushJsonMessage;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPushFlag() {
        return pushFlag;
    }

    public void setPushFlag(boolean pushFlag) {
        this.pushFlag = pushFlag;
    }

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public int getWhichPage() {
        return whichPage;
    }

    public void setWhichPage(int whichPage) {
        this.whichPage = whichPage;
    }

    @Override
    public String toString() {
        // The three string fields are wrapped in single quotes, and a null field prints as the
        // word null.
        return "DeviceAlertEvent{" +
                "whichPage=" + whichPage +
                ", notifyId=" + notifyId +
                ", deviceBean=" + deviceBean +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", pushFlag=" + pushFlag +
                ", errno=" + errno +
                ", pushJsonMessage='" + pushJsonMessage + '\'' +
                '}';
    }
}
