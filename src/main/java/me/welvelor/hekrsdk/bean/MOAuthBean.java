package me.welvelor.hekrsdk.bean;

/**
 * Answer to a third-party login whose identity belongs to no account yet: the token that binds it.
 */
public class MOAuthBean {

    private String bindToken;

    public MOAuthBean(String bindToken) {
        this.bindToken = bindToken;
    }

    public String getBindToken() {
        return bindToken;
    }
}
