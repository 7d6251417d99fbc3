/*
 * Pairs a folder's id and name with the devices in it. DeviceBean's folder constructor wraps one
 * of these so that the folder can sit in the same grid as the devices.
 */
package me.welvelor.hekrsdk.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder and the devices in it ("0" = devices in no folder).
 */
public class DeviceAndFolderBean implements Serializable {

    private String folderId;
    private String folderName;
    private List<DeviceBean> lists;

    public DeviceAndFolderBean(String folderId, String folderName, List<DeviceBean> lists) {
        this.folderId = folderId;
        this.folderName = folderName;
        // A null list is replaced by an empty one, so getLists never returns null. A non-null list
        // is stored as given, so later changes to the caller's list show through here.
        this.lists = lists == null ? new ArrayList<DeviceBean>() : lists;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public List<DeviceBean> getLists() {
        return lists;
    }
}
