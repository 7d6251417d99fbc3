/*
 * Holds a device group's name and the devTids of its members, parsed from a JSON object.
 * DeviceBean's group constructor wraps it and uses the group name as its label.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device group of the user: its name and member devices.
 */
public class GroupBean implements Serializable {

    private String groupId;
    private String groupName;
    private List<String> devTidList = new ArrayList<>();

    public GroupBean(JSONObject o) {
        groupId = o.optString("groupId");
        groupName = o.optString("groupName");
        // An absent "devTidList" leaves the list empty, but not null, because the field starts as
        // an empty ArrayList.
        JSONArray a = o.optJSONArray("devTidList");
        for (int i = 0; a != null && i < a.length(); i++) {
            devTidList.add(a.optString(i));
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public List<String> getDevTidList() {
        return devTidList;
    }
}
