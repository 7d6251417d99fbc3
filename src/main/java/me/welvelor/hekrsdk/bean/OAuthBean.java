/*
 * Reads one grant or grant request from a cloud JSON object once, at construction. The fields are
 * then read-only through getters.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A grant on a device (grantor = owner uid, grantee = uid holding it), or a pending request for
 * one (then with its requestId).
 */
public class OAuthBean implements Serializable {

    private String requestId;
    private String devTid;
    private String deviceName;
    private String grantor;
    private String grantorName;
    private String grantee;
    private String granteeName;
    private long createTime;

    /**
     * o must not be null. Absent string keys become "" through optString, so no field is ever
     * null, and an absent createTime becomes 0.
     */
    public OAuthBean(JSONObject o) {
        // Empty when the JSON carries no requestId, as for a grant that is not a pending request.
        requestId = o.optString("requestId");
        devTid = o.optString("devTid");
        deviceName = o.optString("deviceName");
        grantor = o.optString("grantor");
        grantorName = o.optString("grantorName");
        grantee = o.optString("grantee");
        granteeName = o.optString("granteeName");
        createTime = o.optLong("createTime");
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDevTid() {
        return devTid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getGrantor() {
        return grantor;
    }

    public String getGrantorName() {
        return grantorName;
    }

    public String getGrantee() {
        return grantee;
    }

    public String getGranteeName() {
        return granteeName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
