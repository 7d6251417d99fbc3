package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.hekrsdk.event.ConfigStatusEvent;
import me.welvelor.hekrsdk.listener.DataReceiverListener;

/**
 * Wi-Fi setup: hands the network name and password (and the session token the devices bind to)
 * to devices waiting for setup, by UDP every few seconds, and reports each device the cloud then
 * announces with a devBind message, until the time is up. Listener calls come on the main thread.
 */
public class SmartConfig {

    private static final String TAG = "SmartConfig";

    public interface NewDeviceListener {
        void getDeviceList(List<NewDeviceBean> newDeviceList);

        void getNewDevice(NewDeviceBean newDeviceBean);

        void getDeviceSuccess();

        void getDeviceFail();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NewDeviceBean> devices = new ArrayList<>();
    private NewDeviceListener listener;
    private DataReceiverListener receiver;
    private Runnable sender;
    private Runnable finisher;

    public SmartConfig(Context context) {
        this.context = context;
    }

    public void setNewDeviceListener(NewDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Runs one setup for the given number of seconds; then getDeviceList and getDeviceSuccess (some
     * device bound) or getDeviceFail follow, unless stopConfig came first.
     */
    public void startConfig(String ssid, String pwd, int seconds) {
        stopConfig();
        devices.clear();
        final String packet;
        try {
            packet = new JSONObject().put("action", "smartConfig").put("params", new JSONObject().put("ssid", ssid)
                    .put("pwd", pwd).put("token", HekrUserAction.getInstance(context).getJWT_TOKEN())).toString();
            receiver = new DataReceiverListener() {
                @Override
                public void onReceiveSuccess(String msg) {
                    if (receiver == this) {
                        onDevBind(msg);
                    }
                }

                @Override
                public void onReceiveTimeout() {
                }
            };
            // Opens the cloud connection first, so the devBind messages reach this app.
            MsgUtil.receiveMsg(context, new JSONObject().put("action", "devBind"), receiver);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return;
        }
        final InetSocketAddress to = new InetSocketAddress(ConstantsUtil.getHost(), ConstantsUtil.getUdpPort());
        sender = new Runnable() {
            @Override
            public void run() {
                MsgUtil.sendUdp(packet, to);
                handler.postDelayed(this, 3000);
            }
        };
        finisher = new Runnable() {
            @Override
            public void run() {
                stopConfig();
                boolean bound = false;
                for (NewDeviceBean device : devices) {
                    bound |= device.getBindResultCode() == 0;
                }
                if (listener != null) {
                    listener.getDeviceList(new ArrayList<>(devices));
                    if (bound) {
                        listener.getDeviceSuccess();
                    } else {
                        listener.getDeviceFail();
                    }
                }
            }
        };
        handler.post(sender);
        handler.postDelayed(finisher, seconds * 1000L);
    }

    public void stopConfig() {
        handler.removeCallbacks(sender);
        handler.removeCallbacks(finisher);
        if (receiver != null) {
            MsgUtil.removeReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * One devBind message: posted as a ConfigStatusEvent, and its device reported once per run.
     */
    private void onDevBind(String msg) {
        EventBus.getDefault().post(new ConfigStatusEvent(msg));
        try {
            JSONObject params = new JSONObject(msg).getJSONObject("params");
            String devTid = params.getString("devTid");
            for (NewDeviceBean device : devices) {
                if (devTid.equals(device.getDevTid())) {
                    return;
                }
            }
            NewDeviceBean device = new NewDeviceBean();
            device.setDevTid(devTid);
            device.setLogo(params.optString("logo"));
            device.setBindResultCode(params.optInt("bindResultCode"));
            device.setBindResultMsg(params.optString("bindResultMsg"));
            devices.add(device);
            if (listener != null) {
                listener.getNewDevice(device);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad devBind: " + msg);
        }
    }
}
