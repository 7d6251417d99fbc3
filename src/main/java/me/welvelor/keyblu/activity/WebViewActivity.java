/*
 * Hosts a device's H5 control page in a HekrWebView and shows dialogs for pushed device alerts.
 * onCreate inflates the layout and registers with EventBus. The sticky DeviceEvent then supplies
 * the device, and its handler runs initData. initData checks the network, the device, its page and
 * a phone identifier before creating the HekrJSSDK object. Result, back and destroy callbacks go
 * to that SDK while it is still reachable. Alert events are de-duplicated through alertKeys and
 * confirmed by a device lookup. Each is then shown as a dialog whose confirm button loads the
 * pushed device's page through the SDK.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.litesuits.android.log.Log;
import com.litesuits.common.assist.Network;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.TelephoneUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.hekrWeb.HekrWebView;
import me.welvelor.keyblu.util.HekrJSSDK;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 与设备交互的H5界面
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";
    /**
     *  JSSKD对象
     */
    private WeakReference<HekrJSSDK> hekrJSSDK;
    private DeviceBean deviceBean;
    /**
     * Read from the launching intent's "errno" extra, -1 when absent, and passed to the SDK.
     */
    private int errno;
    /**
     * 推送数据
     */
    private String pushJsonMessage;

    private RelativeLayout layout;
    private HekrWebView hekrWebView;
    private HekrUserAction hekrUserAction;
    /**
     * Holds the keys (devTid followed by the message) of alerts being looked up or shown. A key
     * stays here until its dialog is confirmed, dismissed or cancelled, or until its lookup fails
     * or finds no device.
     */
    private CopyOnWriteArrayList<String> alertKeys = new CopyOnWriteArrayList<>();
    private String IMEI;
    /**
     * The last dialog created, kept so onStop can cancel it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doX5WebViewConstruction();
        layout = findViewById(R.id.webView_layout);
        hekrWebView = findViewById(R.id.webView);
        hekrUserAction = HekrUserAction.getInstance(this);
        // Registering comes after the views are found because an already posted sticky DeviceEvent
        // can be delivered during this call. Its handler then runs initData, which uses those
        // views.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        try {
            // An exception from any of these reads is only printed. The checks below still run
            // with whatever values were set before it.
            errno = getIntent().getIntExtra("errno", -1);
            pushJsonMessage = getIntent().getStringExtra("pushJsonMessage");
            IMEI = TelephoneUtil.getIMEI(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toastor toaster = new Toastor(this);
        // Each failed check shows a toast and closes the activity, except for a missing
        // identifier. With neither IMEI nor ANDROID_ID the activity stays open without an SDK, and
        // back then simply finishes it.
        if (Network.isConnected(this)) { // 网络是否连接
            if (deviceBean != null) {  // 不为空
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(deviceBean.getAndroidH5Page())) {
                    if (TextUtils.isEmpty(IMEI) && TextUtils.isEmpty(androidId)) {
                        toaster.showSingletonToast(getString(R.string.activity_webView_imei_tip));
                    } else {
                        // getInstance receives the activity twice, the container layout, the
                        // WebView, the device, and the errno and push message read from the
                        // intent.
                        hekrJSSDK = HekrJSSDK.getInstance(this, this, layout, hekrWebView, deviceBean, errno, pushJsonMessage);
                    }
                } else {
                    toaster.showSingletonToast(getString(R.string.activity_webView_not_control_tip));
                    finish();
                }
            } else {
                toaster.showSingletonToast(getString(R.string.activity_webView_not_useful_device));
                finish();
            }
        } else {
            toaster.showSingletonToast(getString(R.string.activity_webView_not_useful_network));
            finish();
        }
    }

    /**
     * This only passes the intent to super. getIntent() still returns the launching intent, so its
     * extras are the ones initData reads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the SDK object is still reachable; otherwise they are
        // dropped here.
        if (hekrJSSDK != null && hekrJSSDK.get() != null) {
            hekrJSSDK.get().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The SDK's onDestroy runs first. Unregistering afterwards stops further device and alert
        // events reaching this activity.
        if (hekrJSSDK != null && hekrJSSDK.get() != null) {
            hekrJSSDK.get().onDestroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When an SDK exists, back handling is left entirely to it. The activity finishes here
        // only when none is reachable.
        if (hekrJSSDK != null && hekrJSSDK.get() != null) {
            hekrJSSDK.get().onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * x5webView
     */
    private void doX5WebViewConstruction() {
        setContentView(R.layout.activity_webview);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Each delivered DeviceEvent replaces the device and runs initData again, which calls
        // getInstance again.
        deviceBean = event.getDeviceBean();
        Log.i(TAG, "deviceBean:" + deviceBean.toString());
        initData();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceAlertEvent event) {
        if (event.isPushFlag() && event.getWhichPage() == 2){ //判断该消息的来源Activity
            final String title = event.getTitle();
            final String message = event.getMessage();
            // Title, message and language are captured as finals for the callbacks below.
            final String lang = getLanguage();
            // Example: tid "T1" with message "Door open" gives the key "T1Door open". The same
            // pair arriving again while that key is listed shows no second dialog.
            final String alertKey = TextUtils.concat(event.getDeviceBean().getDevTid(), message).toString();
            if (alertKeys.isEmpty() || !alertKeys.contains(alertKey)) {  //去除重复推送的警报框
                alertKeys.add(alertKey);
                // The key is added before the lookup; a lookup that fails or finds no device
                // removes it again.
                hekrUserAction.getDevices(event.getDeviceBean().getDevTid(), new HekrUser.GetDevicesListener() {
                    @Override
                    public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                        // Only the first device in the result is used. An empty or null result
                        // drops the key, so a later identical push can alert again.
                        if (devicesLists != null && !devicesLists.isEmpty() && devicesLists.get(0) != null) {
                            final DeviceBean pushDevice = devicesLists.get(0);
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.scrolling_activity_dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Opens the pushed device's page in the current
                                            // WebView, passing device keys, language and the push
                                            // payload as query parameters; without a page (no
                                            // IMEI or ANDROID_ID) there is nothing to open.
                                            if (hekrJSSDK != null && hekrJSSDK.get() != null) {
                                                hekrJSSDK.get().loadNewUrl
                                                        (pushDevice.getAndroidH5Page() + "?devTid=" + pushDevice.getDevTid()
                                                                + "&ctrlKey=" + pushDevice.getCtrlKey()
                                                                + "&ppk=" + pushDevice.getProductPublicKey()
                                                                + "&lang=" + lang
                                                                + "&notifydata=" + Uri.encode(event.getPushJsonMessage()), pushDevice.getDevTid());
                                            }
                                            // Confirming releases the key whether or not a page
                                            // was loaded.
                                            alertKeys.remove(alertKey);
                                        }
                                    }).setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertKeys.remove(alertKey);
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            alertKeys.remove(alertKey);
                                        }
                                    });
                            // No dialog is built or shown once the activity is finishing, since
                            // the lookup answers asynchronously.
                            if (!isFinishing()) {
                                alertDialog = builder.create();
                                if (alertDialog != null) alertDialog.show();
                            }
                        } else {
                            alertKeys.remove(alertKey);
                        }
                    }

                    @Override
                    public void getDevicesFail(int errorCode) {
                        alertKeys.remove(alertKey);
                    }
                });
            }
        }
    }

    /**
     * 获取手机Local语言环境  语言-国家
     */
    private String getLanguage() {
        String lang;
        // Locale.toString() gives, for example, "zh_CN", which becomes "zh-CN". A locale without a
        // country, such as "de", has no underscore and falls back to "en-US".
        if (Locale.getDefault().toString().contains("_"))
            lang = Locale.getDefault().toString().replace("_", "-");
        else lang = "en-US";
        return lang;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Closing the dialog here keeps it from outliving the visible activity; cancelling calls
        // the cancel listener, which removes its key from alertKeys.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        super.onStop();
    }

}
