package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * A session the cloud issued: its access token and the user it belongs to.
 */
public class JWTBean {

    private String accessToken;
    private String tokenType;
    private long expiresIn;
    private ProfileBean user;

    public JWTBean(JSONObject o) {
        accessToken = o.optString("access_token");
        tokenType = o.optString("token_type");
        expiresIn = o.optLong("expires_in");
        user = new ProfileBean(o.optJSONObject("user") == null ? new JSONObject() : o.optJSONObject("user"));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public ProfileBean getUser() {
        return user;
    }
}
