/*
 * Copies the profile fields out of one JSON object at construction. Absent strings become "" and
 * an absent security flag becomes false. The third-party accounts are gathered into a list that
 * exists even when the JSON has none.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile. Built from the cloud's JSON, which is also what the session cache keeps.
 */
public class ProfileBean {

    private String uid;
    private String phoneNumber;
    private String email;
    private String lastName;
    private String age;
    private String gender;
    private String avatarUrl;
    private boolean security;
    /**
     * Created at declaration, so the list exists, possibly empty, even when the array is absent.
     */
    private List<String> thirdAccount = new ArrayList<>();

    public ProfileBean(JSONObject o) {
        uid = o.optString("uid");
        phoneNumber = o.optString("phoneNumber");
        email = o.optString("email");
        lastName = o.optString("lastName");
        age = o.optString("age");
        gender = o.optString("gender");
        avatarUrl = o.optString("avatarUrl");
        // optBoolean yields false when the key is absent or not a boolean.
        security = o.optBoolean("security");
        JSONArray a = o.optJSONArray("thirdAccount");
        // The null check sits in the loop condition, so a missing array just skips the loop. For
        // example, "thirdAccount":["QQ"] adds one entry.
        for (int i = 0; a != null && i < a.length(); i++) {
            thirdAccount.add(a.optString(i));
        }
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String avatarUrl() {
        return avatarUrl;
    }

    public boolean isSecurity() {
        return security;
    }

    /** Third-party identities bound to the account ("QQ", "WECHAT", ...); never null. */
    public List<String> getThirdAccount() {
        // Returns the bean's own list rather than a copy, so changes made by a caller show up in
        // this profile.
        return thirdAccount;
    }

    @Override
    public String toString() {
        return "ProfileBean{uid=" + uid + ", phoneNumber=" + phoneNumber + ", email=" + email + ", lastName="
                + lastName + ", age=" + age + ", gender=" + gender + ", avatarUrl=" + avatarUrl
                + ", thirdAccount=" + thirdAccount + "}";
    }
}
