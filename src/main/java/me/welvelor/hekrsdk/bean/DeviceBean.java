/*
 * Holds one grid entry, which can be a cloud device, a folder, a group, a gateway sub-device or a
 * sample device. Each kind has its own constructor. The JSON constructor parses a device from the
 * cloud listing, including its nested sub-devices. The other constructors fill only the name and
 * display fields they need, and they keep a reference to their source object. Which of the
 * deviceAndFolderBean, groupBean and gateWaySubDeviceBean references is non-null tells callers
 * what kind of entry this is. Setters let callers fill in fields that a constructor left empty,
 * such as the keys a sub-device takes from its gateway.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device of the user as the cloud lists it. The same type also carries the other grid entries:
 * a folder, a group, a gateway's sub-device and a sample device.
 */
public class DeviceBean implements Serializable {

    private String devTid;
    private String ctrlKey;
    private String bindKey;
    private String productPublicKey;
    /**
     * Starts as "0", the id that DeviceAndFolderBean uses for devices outside any folder. The
     * group, sub-device, sample and no-arg constructors keep this value. Only the JSON and folder
     * constructors replace it.
     */
    private String folderId = "0";
    private String folderName;
    private String deviceName;
    private String desc;
    private String logo;
    private String androidH5Page;
    private String iosH5Page;
    private String androidPageZipURL;
    private String devType;
    private String ownerUid;
    private String ssid;
    private String binType;
    private String binVersion;
    private boolean online;
    private NameBean categoryName;
    private NameBean productName;
    /**
     * Starts empty, so getSubDevices and toString never see null. Only the JSON constructor adds
     * entries.
     */
    private List<GateWaySubDeviceBean> subDevices = new ArrayList<>();
    /**
     * This field and the two below stay null except in the matching constructor, and they carry no
     * setters.
     */
    private GateWaySubDeviceBean gateWaySubDeviceBean;
    private DeviceAndFolderBean deviceAndFolderBean;
    private GroupBean groupBean;

    public DeviceBean() {
    }

    /**
     * Missing string keys become empty strings, and a missing folderId becomes "0". A missing
     * "online" gives false.
     */
    public DeviceBean(JSONObject o) {
        devTid = o.optString("devTid");
        ctrlKey = o.optString("ctrlKey");
        bindKey = o.optString("bindKey");
        productPublicKey = o.optString("productPublicKey");
        folderId = o.optString("folderId", "0");
        folderName = o.optString("folderName");
        deviceName = o.optString("deviceName");
        desc = o.optString("desc");
        logo = o.optString("logo");
        androidH5Page = o.optString("androidH5Page");
        iosH5Page = o.optString("iosH5Page");
        androidPageZipURL = o.optString("androidPageZipURL");
        devType = o.optString("devType");
        ownerUid = o.optString("ownerUid");
        ssid = o.optString("ssid");
        binType = o.optString("binType");
        binVersion = o.optString("binVersion");
        online = o.optBoolean("online");
        // Both names come from the unshown NameBean.of, which is given whatever optJSONObject
        // returns, including null when the key is absent.
        categoryName = NameBean.of(o.optJSONObject("categoryName"));
        productName = NameBean.of(o.optJSONObject("productName"));
        JSONArray a = o.optJSONArray("subDevices");
        // The a != null check ends the loop at once when "subDevices" is absent. Such a device
        // keeps an empty sub-device list.
        for (int i = 0; a != null && i < a.length(); i++) {
            subDevices.add(new GateWaySubDeviceBean(a.optJSONObject(i)));
        }
    }

    /** A folder entry of the grid. */
    public DeviceBean(DeviceAndFolderBean folder) {
        // The folder's name is also copied into deviceName, so grid code can label folders and
        // devices through the same getter.
        deviceAndFolderBean = folder;
        folderId = folder.getFolderId();
        folderName = folder.getFolderName();
        deviceName = folder.getFolderName();
    }

    /** A gateway's sub-device; the caller copies the gateway's keys in. */
    public DeviceBean(GateWaySubDeviceBean sub) {
        // Only devTid, name, online state and logo are copied across. ctrlKey, productPublicKey
        // and devType stay null until the caller sets them through the setters.
        gateWaySubDeviceBean = sub;
        devTid = sub.getDevTid();
        deviceName = sub.getDevName();
        online = sub.isOnline();
        logo = sub.getLogo();
    }

    /** A group entry of the grid. */
    public DeviceBean(GroupBean group) {
        // Only the display name is set here. The members of the group stay in the GroupBean.
        groupBean = group;
        deviceName = group.getGroupName();
    }

    /** A sample device shown to an account without devices. */
    public DeviceBean(String logo, String androidH5Page, String iosH5Page, String deviceName, String desc) {
        // None of the device ids or keys are set, so devTid and ctrlKey stay null for a sample
        // entry.
        this.logo = logo;
        this.androidH5Page = androidH5Page;
        this.iosH5Page = iosH5Page;
        this.deviceName = deviceName;
        this.desc = desc;
    }

    public String getDevTid() {
        return devTid;
    }

    public void setDevTid(String devTid) {
        this.devTid = devTid;
    }

    public String getCtrlKey() {
        return ctrlKey;
    }

    public void setCtrlKey(String ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public String getBindKey() {
        return bindKey;
    }

    public String getProductPublicKey() {
        return productPublicKey;
    }

    public void setProductPublicKey(String productPublicKey) {
        this.productPublicKey = productPublicKey;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getAndroidH5Page() {
        return androidH5Page;
    }

    public void setAndroidH5Page(String androidH5Page) {
        this.androidH5Page = androidH5Page;
    }

    public String getIosH5Page() {
        return iosH5Page;
    }

    public String getAndroidPageZipURL() {
        return androidPageZipURL;
    }

    public void setAndroidPageZipURL(String androidPageZipURL) {
        this.androidPageZipURL = androidPageZipURL;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBinType() {
        return binType;
    }

    public String getBinVersion() {
        return binVersion;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public NameBean getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(NameBean categoryName) {
        this.categoryName = categoryName;
    }

    public NameBean getProductName() {
        return productName;
    }

    public void setProductName(NameBean productName) {
        this.productName = productName;
    }

    public List<GateWaySubDeviceBean> getSubDevices() {
        return subDevices;
    }

    /** Null for a device that is not a sub-device. */
    public GateWaySubDeviceBean getGateWaySubDeviceBean() {
        return gateWaySubDeviceBean;
    }

    /** Null unless this entry is a folder. */
    public DeviceAndFolderBean getDeviceAndFolderBean() {
        return deviceAndFolderBean;
    }

    /** Null unless this entry is a group. */
    public GroupBean getGroupBean() {
        return groupBean;
    }

    @Override
    public String toString() {
        // ctrlKey, bindKey and productPublicKey are left out of this text. The sub-devices are
        // reported only as a count.
        return "DeviceBean{devTid=" + devTid + ", deviceName=" + deviceName + ", devType=" + devType
                + ", online=" + online + ", folderId=" + folderId + ", ownerUid=" + ownerUid
                + ", subDevices=" + subDevices.size() + "}";
    }
}
