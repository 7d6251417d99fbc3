package me.welvelor.hekrsdk.util;

import org.json.JSONObject;

/**
 * The cloud addresses of config.json: its "online" site, or its "test" site after setDebugSite(true).
 */
public class ConstantsUtil {

    private static JSONObject sites;
    private static JSONObject site;

    static void load(JSONObject config) {
        sites = config.optJSONObject("Site");
        setDebugSite(SpCache.getBoolean("debug_site", false));
    }

    /**
     * 切换到测试环境 (true) or back to the online site (false).
     */
    public static void setDebugSite(boolean test) {
        SpCache.putBoolean("debug_site", test);
        site = sites.optJSONObject(test ? "test" : "online");
    }

    public static String getHost() {
        return site.optString("host");
    }

    public static String getUrl() {
        return "http://" + getHost() + ":" + site.optInt("http");
    }

    public static int getMsgPort() {
        return site.optInt("msg");
    }

    public static int getUdpPort() {
        return site.optInt("udp");
    }
}
