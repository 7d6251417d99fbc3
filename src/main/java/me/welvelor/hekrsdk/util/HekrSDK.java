/*
 * init must run before anything else. It keeps the application context, starts SpCache and parses
 * the raw config resource into the pid, one AppBean per sign-in service, and the cloud sites
 * handed to ConstantsUtil. Until init runs, the pid is "" and the AppBean getters return null.
 * Separately, debugView keeps at most one floating button in the window manager and ties its taps
 * to ViewWindow.
 */
package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import me.welvelor.hekrsdk.R;

/**
 * SDK entry: reads config.json (app ids of the sign-in services, pid, cloud sites) and owns the
 * floating debug button.
 */
public class HekrSDK {

    public static String pid = "";
    static Context appContext;
    /**
     * These stay null until init runs.
     */
    private static AppBean qq, weiXin, weiBo, twitter, google;
    private static View debugButton;

    public static void init(Context context, int rawRes) {
        appContext = context.getApplicationContext();
        // This must come before ConstantsUtil.load further down, which reads the stored debug_site
        // flag from SpCache.
        SpCache.init(context);
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            // The "\\A" delimiter makes the whole stream a single token. An empty resource makes
            // next() throw NoSuchElementException, which is not among the exceptions caught below.
            JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // getJSONObject throws when "Hekr" or "Social" is absent, and that surfaces as the
            // IllegalStateException below. A missing service entry only yields null, which AppBean
            // accepts.
            pid = config.getJSONObject("Hekr").optString("pid");
            JSONObject social = config.getJSONObject("Social");
            qq = new AppBean(social.optJSONObject("QQ"));
            weiXin = new AppBean(social.optJSONObject("Weixin"));
            weiBo = new AppBean(social.optJSONObject("Weibo"));
            twitter = new AppBean(social.optJSONObject("Twitter"));
            google = new AppBean(social.optJSONObject("Google"));
            ConstantsUtil.load(config);
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException("Config.json can not be read", e);
        }
    }

    public static void openLog(boolean open) {
        // With this off, Log skips everything: logcat, the kept list and the events.
        Log.open = open;
    }

    /**
     * Shows (true) or removes (false) the floating debug button; a tap on it shows the debug window.
     */
    public static void debugView(Context context, boolean show) {
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Repeated calls with the same value do nothing, so there is never more than one button.
        if (show && debugButton == null) {
            // Inflated with the application context and no parent, since the window manager is the
            // view's host.
            debugButton = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.debug, null);
            debugButton.findViewById(R.id.btn_debug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewWindow.toggle(v.getContext());
                }
            });
            wm.addView(debugButton, ViewWindow.params(Gravity.END | Gravity.CENTER_VERTICAL));
        } else if (!show && debugButton != null) {
            wm.removeView(debugButton);
            // Clearing the field lets a later show create a fresh button. The debug window opened
            // from the button is hidden as well.
            debugButton = null;
            ViewWindow.hide(context);
        }
    }

    public static AppBean getQqBean() {
        return qq;
    }

    public static AppBean getWeiXinBean() {
        return weiXin;
    }

    public static AppBean getWeiBoBean() {
        return weiBo;
    }

    public static AppBean getTwitterBean() {
        return twitter;
    }

    public static AppBean getGoogleBean() {
        return google;
    }

    /**
     * One sign-in service's entry of config.json.
     */
    public static class AppBean {
        private final String appId, appKey, appSecurit;

        AppBean(JSONObject json) {
            // A null entry becomes an empty object, so every field reads "".
            json = json == null ? new JSONObject() : json;
            appId = json.optString("AppId");
            appKey = json.optString("AppKey");
            // Prefers the "AppSecret" key and falls back to "AppSecurit". For example,
            // {"AppSecurit":"x"} gives "x", and when both keys are present, "AppSecret" wins.
            appSecurit = json.optString(json.has("AppSecret") ? "AppSecret" : "AppSecurit");
        }

        public String getAppId() {
            return appId;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecurit() {
            return appSecurit;
        }
    }
}
