/*
 * Drives one device's H5 page. getInstance adds a top progress bar and a tap-to-reload error
 * overlay, makes this object the web view's state, link, file-chooser and JavaScript listener,
 * subscribes to device reports and loads the page. Load events toggle the bar and overlay, and
 * after each successful load the bridge script is injected. Page calls are moved to the main
 * thread and dispatched by handler name in handle; replies go back through answer and callPage.
 * devTid and ctrlKey, set by loadNewUrl, are shared by the report filter, send and getDevice. The
 * host must forward onActivityResult, onBackPressed and onDestroy.
 */
package me.welvelor.keyblu.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Scanner;

import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.event.ClearFilterEvent;
import me.welvelor.hekrsdk.listener.DataReceiverListener;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.MsgUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.hekrWeb.HekrWebView;
import me.welvelor.keyblu.hekrWeb.LoadingInterceptor;
import me.welvelor.keyblu.hekrWeb.WebViewJavaScriptFunction;
import me.welvelor.keyblu.hekrWeb.WebViewState;
import me.welvelor.keyblu.hekrWeb.WebViewStateListener;

/**
 * Runs a device's H5 control page in a HekrWebView. The page is opened with devTid, ctrlKey, ppk
 * and lang in its query; once loaded it gets raw/webviewjavascriptbridge, through which it calls
 * the handlers "send" (data goes to the device as appSend, the callback gets the device's reply),
 * "getDevice" and "close"; the device's devSend reports reach the page's handler "onReceive".
 * The web view holds the only strong reference to this object, so callers keep a WeakReference.
 */
public class HekrJSSDK implements WebViewStateListener, LoadingInterceptor, WebViewJavaScriptFunction {

    private static final String TAG = "HekrJSSDK";
    /**
     * Request code given to setFileChooser and matched again in onActivityResult.
     */
    private static final int FILE_CHOOSER = 10101;
    private final Activity activity;
    private final HekrWebView webView;
    private final DeviceBean deviceBean;
    private final ProgressBar progressBar;
    private final TextView errorView;
    /**
     * Main-thread handler that receives bridge messages; onDestroy clears it so none runs
     * afterwards.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once in the constructor; if the raw resource cannot be read, readBridge throws and no
     * instance is built.
     */
    private final String bridgeScript;
    /**
     * Not final: each loadNewUrl may point the page, the report filter and sends at another
     * device.
     */
    private String devTid;
    private String ctrlKey;

    private HekrJSSDK(Context context, Activity activity, RelativeLayout layout, HekrWebView webView, DeviceBean deviceBean) {
        this.activity = activity;
        this.webView = webView;
        this.deviceBean = deviceBean;
        bridgeScript = readBridge(context);
        // Horizontal bar 3 dp tall across the top; onProgressChanged feeds it 0 to 100.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dp2px(activity, 3));
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(progressBar, barParams);
        errorView = new TextView(activity);
        errorView.setText(R.string.hekr_web_load_error);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        // Added after the bar, so it covers the web view and the bar; it stays hidden until
        // onError.
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                HekrJSSDK.this.webView.reload();
            }
        });
        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(errorView, errorParams);
        webView.setWebViewStateListener(this);
        webView.setLoadingInterceptor(this);
        webView.setJavaScriptFunction(this);
        webView.setFileChooser(activity, FILE_CHOOSER);
        // Reports of every device arrive here; only those of the device on the page are passed on.
        try {
            // The filter reads devTid when each report arrives, not now (it is still null here),
            // so it follows the latest loadNewUrl.
            MsgUtil.receiveMsg(activity, new JSONObject().put("action", "devSend"), new DataReceiverListener() {
                @Override
                public void onReceiveSuccess(String msg) {
                    try {
                        JSONObject report = new JSONObject(msg);
                        JSONObject params = report.optJSONObject("params");
                        // A report without params or devTid never matches a loaded device and is
                        // dropped.
                        if (params != null && TextUtils.equals(params.optString("devTid"), devTid)) {
                            callPage(new JSONObject().put("handlerName", "onReceive").put("data", report));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "report: " + e);
                    }
                }

                @Override
                public void onReceiveTimeout() {
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static WeakReference<HekrJSSDK> getInstance(Context context, Activity activity, RelativeLayout layout, HekrWebView webView,
                                                       DeviceBean deviceBean, int errno, String pushJsonMessage) {
        HekrJSSDK sdk = new HekrJSSDK(context, activity, layout, webView, deviceBean);
        // Each value is Uri-encoded, e.g. a devTid "ab c" becomes "ab%20c"; lang is appended as
        // getLanguage builds it.
        StringBuilder url = new StringBuilder(deviceBean.getAndroidH5Page())
                .append("?devTid=").append(Uri.encode(deviceBean.getDevTid()))
                .append("&ctrlKey=").append(Uri.encode(deviceBean.getCtrlKey()))
                .append("&ppk=").append(Uri.encode(deviceBean.getProductPublicKey()))
                .append("&lang=").append(getLanguage());
        // Opened from a device alert: the page also gets the alert's number and payload.
        if (!TextUtils.isEmpty(pushJsonMessage)) {
            // errno is only added together with the payload; with an empty pushJsonMessage neither
            // goes in.
            url.append("&errno=").append(errno).append("&notifydata=").append(Uri.encode(pushJsonMessage));
        }
        // Loading through loadNewUrl sets devTid and ctrlKey before the page can call send.
        sdk.loadNewUrl(url.toString(), deviceBean.getDevTid());
        return new WeakReference<>(sdk);
    }

    /**
     * Opens a page for devTid; its ctrlKey is taken from the url's query.
     */
    public void loadNewUrl(String url, String devTid) {
        this.devTid = devTid;
        String key = Uri.parse(url).getQueryParameter("ctrlKey");
        // With ctrlKey=k1 in the query the key is k1; without it the bean's key is used only when
        // devTid is the bean's own, otherwise null, and org.json then leaves ctrlKey out of send
        // and getDevice replies.
        ctrlKey = !TextUtils.isEmpty(key) ? key : TextUtils.equals(devTid, deviceBean.getDevTid()) ? deviceBean.getCtrlKey() : null;
        Log.i(TAG, "load:" + url);
        webView.loadUrl(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are not touched.
        if (requestCode == FILE_CHOOSER) {
            webView.onFileChooserResult(resultCode, data);
        }
    }

    public void onBackPressed() {
        // Back walks the page history first; only on the first page does it finish the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
    }

    public void onDestroy() {
        EventBus.getDefault().post(new ClearFilterEvent(true, activity));
        // Cleared before the view is removed and destroyed so no queued bridge message runs
        // against a dead web view.
        handler.removeCallbacksAndMessages(null);
        // Removing the view also makes callPage drop replies that still arrive after this point,
        // since it checks for a parent.
        if (webView.getParent() instanceof RelativeLayout) {
            ((RelativeLayout) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    @Override
    public void onStartLoading(String url, Bitmap icon) {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }

    @Override
    public void onFinishLoaded(String url) {
        progressBar.setVisibility(View.GONE);
        // A failed load keeps the error overlay and gets no bridge, so its page cannot call
        // handlers.
        if (webView.getState() != WebViewState.ERROR) {
            webView.evaluateJavascript(bridgeScript, null);
        }
    }

    @Override
    public void onError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "load error " + errorCode + " " + description + ": " + failingUrl);
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Links the web view does not load (tel:, mailto:, ...) go to the app that handles them.
     */
    @Override
    public void interceptor(String url) {
        try {
            // Without an app for the link it is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + url);
        }
    }

    /**
     * A bridge message from the page, {handlerName, data, callbackId}; it arrives off the main
     * thread.
     */
    @Override
    public void onJsFunctionCalled(final String tag) {
        // Posted because WebView calls and view changes must run on the main thread; an unparsable
        // message is logged and dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(new JSONObject(tag));
                } catch (JSONException e) {
                    Log.e(TAG, "bad bridge message " + tag);
                }
            }
        });
    }

    private void handle(JSONObject message) throws JSONException {
        // The null fallback means a message without callbackId is handled but gets no reply.
        final String callbackId = message.optString("callbackId", null);
        switch (message.optString("handlerName")) {
            case "send":
                JSONObject data = message.optJSONObject("data");
                // E.g. page data {"power":1} is sent as
                // {"action":"appSend","params":{"devTid":…,"ctrlKey":…,"data":{"power":1}}};
                // missing data becomes {}.
                JSONObject params = new JSONObject().put("devTid", devTid).put("ctrlKey", ctrlKey)
                        .put("data", data == null ? new JSONObject() : data);
                // The device's reply, or a timeout, comes later and is matched to the page by the
                // captured callbackId.
                MsgUtil.sendMsg(activity, devTid, new JSONObject().put("action", "appSend").put("params", params), new DataReceiverListener() {
                    @Override
                    public void onReceiveSuccess(String msg) {
                        try {
                            answer(callbackId, new JSONObject(msg));
                        } catch (JSONException e) {
                            Log.e(TAG, "reply: " + e);
                        }
                    }

                    @Override
                    public void onReceiveTimeout() {
                        try {
                            // A timeout reaches the page as {"code":-1,"desc":"timeout"}.
                            answer(callbackId, new JSONObject().put("code", -1).put("desc", "timeout"));
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }, Global.isUDPOpen);
                break;
            case "getDevice":
                // devTid and ctrlKey come from the current fields, while ppk, name and online come
                // from the bean given to getInstance.
                answer(callbackId, new JSONObject().put("devTid", devTid).put("ctrlKey", ctrlKey)
                        .put("ppk", deviceBean.getProductPublicKey()).put("deviceName", deviceBean.getDeviceName())
                        .put("online", deviceBean.isOnline()).put("lang", getLanguage()));
                break;
            case "close":
                // The page gets no reply; the activity just closes.
                activity.finish();
                break;
            default:
                // Names other than send, getDevice and close get code 400.
                answer(callbackId, new JSONObject().put("code", 400).put("desc", "unknown handler"));
                break;
        }
    }

    private void answer(String callbackId, JSONObject data) throws JSONException {
        if (callbackId != null) {
            callPage(new JSONObject().put("callbackId", callbackId).put("data", data));
        }
    }

    private void callPage(JSONObject message) {
        // No parent means onDestroy has run; the message is dropped.
        if (webView.getParent() == null) {
            return;
        }
        // The message is passed as a quoted JS string, e.g. {"callbackId":"cb_1","data":{}}
        // becomes "{\"callbackId\":\"cb_1\",\"data\":{}}", and the check on
        // window.WebViewJavascriptBridge skips the call until the bridge is injected.
        webView.evaluateJavascript("window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ")", null);
    }

    private static String readBridge(Context context) {
        try (InputStream in = context.getResources().openRawResource(me.welvelor.hekrsdk.R.raw.webviewjavascriptbridge)) {
            // The \A delimiter makes the whole resource one token, so next() returns the entire
            // script.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException("webviewjavascriptbridge can not be read", e);
        }
    }

    /**
     * 手机语言-国家, e.g. zh-CN; en-US when the locale has no country.
     */
    private static String getLanguage() {
        // Locale.toString gives e.g. zh_CN, turned into zh-CN; a bare language such as fr has no
        // underscore and yields en-US.
        String locale = Locale.getDefault().toString();
        return locale.contains("_") ? locale.replace("_", "-") : "en-US";
    }
}
