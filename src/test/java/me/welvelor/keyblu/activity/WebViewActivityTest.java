/*
 * Exercises WebViewActivity, which hosts a device's H5 control page. page looks the device up in
 * the cloud, posts it as a sticky DeviceEvent and launches the screen. pageCalls plays the page's
 * side of the JS bridge, and toPage reads the messages native code evaluates back into the
 * WebView. The alert tests post DeviceAlertEvents on EventBus and count AlertDialogs with alerts.
 * They check that one dialog shows at a time, that OK loads the alerted device's page, and when
 * the same alert may show again. Each test must call page first, because page sets a, web and
 * shadow.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.hekrWeb.HekrWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends ScreenTest {

    private WebViewActivity a;
    private WebView web;
    private ShadowWebView shadow;
    /**
     * page writes this value into Settings.Secure.ANDROID_ID, so a test can change it before
     * calling page.
     */
    private String androidId = "3f2a9c1e7b5d4a60";

    /**
     * Logs in, then fetches the device and keeps the first list entry. A failed lookup leaves d[0]
     * null, so the wait never succeeds, and an empty list throws on get(0).
     */
    private void page(String devTid) {
        login();
        DeviceBean[] d = {null};
        HekrUserAction.getInstance(app).getDevices(devTid, new HekrUser.GetDevicesListener() {
            public void getDevicesSuccess(List<DeviceBean> list) { d[0] = list.get(0); }
            public void getDevicesFail(int errorCode) { }
        });
        waitFor(() -> d[0] != null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        EventBus.getDefault().postSticky(new DeviceEvent(d[0]));
        a = launch(WebViewActivity.class);
        web = a.findViewById(R.id.webView);
        shadow = shadowOf(web);
    }

    /** The page calls the bridge's native side (HekrNative). */
    private void pageCalls(String message) {
        ((HekrWebView.JsInterface) shadow.getJavascriptInterface(HekrWebView.JS_INTERFACE)).onJsFunctionCalled(message);
    }

    /** Waits for native to hand the page a message with key = value; returns its data. */
    private JSONObject toPage(String key, String value) throws Exception {
        String call = "window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleMessageFromNative(";
        JSONObject[] m = {null};
        waitFor(() -> {
            String js = shadow.getLastEvaluatedJavascript();
            // Scripts that are not bridge calls are skipped and the wait goes on.
            if (js == null || !js.startsWith(call)) return false;
            // Cuts off the prefix and the closing ")" to get the call's argument, a quoted JS
            // string. Wrapping it in [] and parsing it as a JSONArray unescapes that string, and
            // getString(0) gives the message's JSON text.
            m[0] = new JSONObject(new JSONArray("[" + js.substring(call.length(), js.length() - 1) + "]").getString(0));
            // Only the last evaluated script is examined, so a message replaced between polls is
            // never seen.
            return value.equals(m[0].optString(key));
        });
        return m[0].getJSONObject("data");
    }

    /**
     * Counts every AlertDialog shown since the test began, dismissed ones included, so the count
     * only grows.
     */
    private static long alerts() {
        return ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).count();
    }

    private static DeviceAlertEvent alert(String devTid) {
        DeviceBean pushed = new DeviceBean();
        pushed.setDevTid(devTid);
        // The last argument, "eyJ9", is expected back as the notifydata query parameter of the
        // alerted device's page.
        return new DeviceAlertEvent(2, 7, pushed, "Alarm", "door open", true, 3, "eyJ9");
    }

    @Test
    public void pageControlsItsDevice() throws Exception {
        page("DEV0001");
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        // The loaded URL is the device's androidH5Page with a query string appended.
        assertTrue(url.toString().startsWith(cloud.device("DEV0001").androidH5Page + "?"));
        assertEquals("DEV0001", url.getQueryParameter("devTid"));
        assertEquals(cloud.device("DEV0001").ctrlKey, url.getQueryParameter("ctrlKey"));
        // onPageFinished is invoked by hand, and it must make the bridge script evaluate.
        shadow.getWebViewClient().onPageFinished(web, url.toString());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("WebViewJavascriptBridge"));

        // A send without a callbackId is answered by an onReceive message. The next send, with
        // callbackId cb2, is matched by that id.
        pageCalls("{handlerName:'send',data:{power:1}}");
        JSONObject report = toPage("handlerName", "onReceive");
        assertEquals(1, report.getJSONObject("params").getJSONObject("data").getInt("power"));
        assertEquals(1, cloud.device("DEV0001").state.get("power"));

        pageCalls("{handlerName:'send',data:{brightness:40},callbackId:'cb2'}");
        JSONObject reply = toPage("callbackId", "cb2");
        assertEquals(200, reply.getInt("code"));
        JSONObject state = reply.getJSONObject("params").getJSONObject("data");
        // The reply's state still holds power 1 from the earlier send next to the new brightness
        // 40, so device state builds up across commands.
        assertEquals(1, state.getInt("power"));
        assertEquals(40, state.getInt("brightness"));
    }

    @Test
    public void pushAlertOpensTheAlertedDevicesPageOnceAtATime() {
        page("DEV0001");
        DeviceAlertEvent alert = alert("GW0001");
        EventBus.getDefault().post(alert);
        // The same alert posted twice must still give one dialog.
        EventBus.getDefault().post(alert);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        settle();
        assertEquals(1, alerts());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        assertEquals("GW0001", url.getQueryParameter("devTid"));
        assertEquals("eyJ9", url.getQueryParameter("notifydata"));
        EventBus.getDefault().post(alert);  // answered, so it may show again
        // Once answered, the same alert opens a second dialog, so alerts() counts 2.
        waitFor(() -> alerts() == 2);
    }

    @Test
    public void okOnAnAlertWithoutAPageKeepsTheScreen() {
        // The screen is opened with ANDROID_ID set to the empty string, and OK on the alert must
        // leave it running.
        androidId = "";
        page("DEV0001");
        EventBus.getDefault().post(alert("GW0001"));
        waitFor(() -> alerts() == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void alertWhoseLookupFailedShowsNextTime() {
        page("DEV0001");
        // Dropping the session makes the device lookup fail. The alert must not be marked as
        // shown, so it appears after logging in again.
        cloud.reset();  // session gone: the lookup fails
        EventBus.getDefault().post(alert("GW0001"));
        quiet();
        login();
        EventBus.getDefault().post(alert("GW0001"));
        waitFor(() -> alerts() == 1);
    }

    @Test
    public void alertClosedWhenTheScreenStopsShowsAgain() {
        page("DEV0001");
        EventBus.getDefault().post(alert("GW0001"));
        waitFor(() -> alerts() == 1);
        // Stopping the screen closes the dialog; after a restart the same alert shows again,
        // making 2 in total.
        opened.get(0).pause().stop();
        settle();
        opened.get(0).restart().resume();
        EventBus.getDefault().post(alert("GW0001"));
        waitFor(() -> alerts() == 2);
    }
}
