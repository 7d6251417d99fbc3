package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A name the cloud gives in two languages (device category and product names).
 */
public class NameBean implements Serializable {

    private String zh_CN;
    private String en_US;

    public NameBean(String zh_CN, String en_US) {
        this.zh_CN = zh_CN;
        this.en_US = en_US;
    }

    /** Null when the cloud sent no name object. */
    static NameBean of(JSONObject o) {
        return o == null ? null : new NameBean(o.optString("zh_CN"), o.optString("en_US"));
    }

    public String getZh_CN() {
        return zh_CN;
    }

    public String getEn_US() {
        return en_US;
    }

    @Override
    public String toString() {
        return zh_CN + "/" + en_US;
    }
}
