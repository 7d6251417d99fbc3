package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.hekrWeb.HekrWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends CloudTest {

    private WebViewActivity a;
    private WebView web;
    private ShadowWebView shadow;

    private DeviceBean device(String devTid) {
        DeviceBean[] d = {null};
        HekrUserAction.getInstance(app).getDevices(devTid, new HekrUser.GetDevicesListener() {
            public void getDevicesSuccess(List<DeviceBean> list) {
                d[0] = list.get(0);
            }

            public void getDevicesFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> d[0] != null);
        return d[0];
    }

    /** Opens the control page of the device, as the detail screen does (sticky DeviceEvent). */
    private void open(DeviceBean d) {
        EventBus.getDefault().postSticky(new DeviceEvent(d));
        a = launch(WebViewActivity.class);
        web = a.findViewById(R.id.webView);
        shadow = shadowOf(web);
    }

    /** The page calls the bridge's native side, as its script does through HekrNative. */
    private void pageCalls(String message) {
        ((HekrWebView.JsInterface) shadow.getJavascriptInterface(HekrWebView.JS_INTERFACE)).onJsFunctionCalled(message);
    }

    /** The message native last handed to the page's bridge, or null. */
    private JSONObject toPage() throws Exception {
        String js = shadow.getLastEvaluatedJavascript();
        int at = js == null ? -1 : js.indexOf("_handleMessageFromNative(");
        if (at < 0) return null;
        String literal = js.substring(at + "_handleMessageFromNative(".length(), js.lastIndexOf(')'));
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    private JSONObject waitToPage(String key, String value) {
        JSONObject[] m = {null};
        waitFor(() -> (m[0] = toPage()) != null && value.equals(m[0].optString(key)));
        return m[0];
    }

    @Test
    public void pageControlsItsDevice() throws Exception {
        login();
        DeviceBean d = device("DEV0001");
        open(d);
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        assertTrue(url.toString().startsWith(d.getAndroidH5Page() + "?"));
        assertEquals("DEV0001", url.getQueryParameter("devTid"));
        assertEquals(cloud.device("DEV0001").ctrlKey, url.getQueryParameter("ctrlKey"));
        assertEquals("PPK-LAMP-01", url.getQueryParameter("ppk"));

        shadow.getWebViewClient().onPageFinished(web, url.toString());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("WebViewJavascriptBridge"));

        pageCalls("{\"handlerName\":\"send\",\"data\":{\"power\":1}}");
        JSONObject report = waitToPage("handlerName", "onReceive").getJSONObject("data");
        assertEquals("devSend", report.getString("action"));
        assertEquals(1, report.getJSONObject("params").getJSONObject("data").getInt("power"));
        assertEquals(1, cloud.device("DEV0001").state.get("power"));

        pageCalls("{\"handlerName\":\"send\",\"data\":{\"brightness\":40},\"callbackId\":\"cb2\"}");
        JSONObject reply = waitToPage("callbackId", "cb2").getJSONObject("data");
        assertEquals("appSendResp", reply.getString("action"));
        assertEquals(200, reply.getInt("code"));
        JSONObject state = reply.getJSONObject("params").getJSONObject("data");
        assertEquals(1, state.getInt("power"));
        assertEquals(40, state.getInt("brightness"));
    }

    @Test
    public void bridgeAnswersDeviceQueriesUnknownHandlersAndClose() throws Exception {
        login();
        open(device("DEV0001"));
        pageCalls("{\"handlerName\":\"getDevice\",\"callbackId\":\"c1\"}");
        JSONObject dev = waitToPage("callbackId", "c1").getJSONObject("data");
        assertEquals("DEV0001", dev.getString("devTid"));
        assertEquals(cloud.device("DEV0001").ctrlKey, dev.getString("ctrlKey"));
        assertEquals("PPK-LAMP-01", dev.getString("ppk"));

        pageCalls("{\"handlerName\":\"fly\",\"callbackId\":\"c2\"}");
        assertEquals(400, waitToPage("callbackId", "c2").getJSONObject("data").getInt("code"));

        cloud.device("DEV0001").online = false;
        pageCalls("{\"handlerName\":\"send\",\"data\":{\"power\":0},\"callbackId\":\"c3\"}");
        assertEquals(404, waitToPage("callbackId", "c3").getJSONObject("data").getInt("code"));

        pageCalls("{\"handlerName\":\"close\"}");
        waitFor(a::isFinishing);
    }

    @Test
    public void failedLoadShowsTheErrorViewWithoutTheBridge() {
        login();
        open(device("DEV0001"));
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onReceivedError(web, -2, "host lookup", url);
        shadow.getWebViewClient().onPageFinished(web, url);
        assertNull(shadow.getLastEvaluatedJavascript());
        RelativeLayout layout = a.findViewById(R.id.webView_layout);
        TextView error = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) error = (TextView) layout.getChildAt(i);
        }
        assertEquals(a.getString(R.string.hekr_web_load_error), error.getText().toString());
        assertTrue(error.isShown());
    }

    @Test
    public void deviceWithoutControlPageClosesTheScreen() {
        login();
        DeviceBean d = device("DEV0001");
        d.setAndroidH5Page("");
        open(d);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.activity_webView_not_control_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushAlertOpensTheAlertedDevicesPageOnce() {
        login();
        open(device("DEV0001"));
        DeviceBean pushed = new DeviceBean();
        pushed.setDevTid("GW0001");
        DeviceAlertEvent alert = new DeviceAlertEvent(2, 7, pushed, "Alarm", "door open", true, 3, "eyJ9");
        EventBus.getDefault().post(alert);
        EventBus.getDefault().post(alert);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).count());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        assertEquals("GW0001", url.getQueryParameter("devTid"));
        assertEquals(cloud.device("GW0001").ctrlKey, url.getQueryParameter("ctrlKey"));
        assertEquals("eyJ9", url.getQueryParameter("notifydata"));

        EventBus.getDefault().post(alert);   // answered: the same alert may show again
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).count() == 2);
    }
}
