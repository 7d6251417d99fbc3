/*
 * Holds a user folder's id, its name and the devTids it holds, all parsed from a JSON object.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom folder of the user with the devTids it holds.
 */
public class FolderListBean {

    private String folderId;
    private String folderName;
    /**
     * The list is created here, so it is never null, even when the JSON has no "devTidList".
     */
    private List<String> devTidList = new ArrayList<>();

    public FolderListBean(JSONObject o) {
        folderId = o.optString("folderId");
        folderName = o.optString("folderName");
        JSONArray a = o.optJSONArray("devTidList");
        // When the array is absent, a is null and the loop adds nothing. The ids are added in the
        // order the array gives.
        for (int i = 0; a != null && i < a.length(); i++) {
            devTidList.add(a.optString(i));
        }
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public List<String> getDevTidList() {
        return devTidList;
    }
}
