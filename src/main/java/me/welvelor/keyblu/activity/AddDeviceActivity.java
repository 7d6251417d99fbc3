/*
 * Lets the user add a device in one of two ways. Tapping the Wi-Fi row shows a tip dialog whose
 * next button opens the SSID and password screen, and whose tip text opens an online help page.
 * Tapping the scan row starts a QR capture screen for a result. onActivityResult splits the
 * scanned text's query part into key/value pairs and acts on the "action" key. A "rauth" action
 * registers an authorization token through HekrUserAction. A "bind" action forwards devTid and
 * bindKey to the scan-add screen. The tip dialog is built once in initView, reused by onClick, and
 * dismissed in onStop.
 */
package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.android.log.Log;
import com.litesuits.common.assist.Toastor;

import java.util.HashMap;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

public class AddDeviceActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request code for the QR capture screen; onActivityResult handles only this code.
     */
    private static final int SCAN_AUTH_WHAT = 10002;
    private static final String TAG = "AddDeviceActivity";
    /**
     * Help page opened in the browser when the dialog's tip text is tapped.
     */
    private static final String CONFIG_HELP_URL = "https://docs.example/kb/articles/1672";
    /**
     * Built once in initView and reused for every Wi-Fi row tap, so its buttons keep their
     * listeners between showings.
     */
    private Dialog dialog;
    private TitleBar titleBar;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;//提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.add_title);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_add_device_tip,
                (ViewGroup) findViewById(R.id.dialog));

        dialog = new AlertDialog.Builder(this).setView(view).create();

        // 调用此方法，设置背景透明度
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.9f;

        // The changed attributes take effect only once they are written back to the window;
        // changing lp alone leaves the window as it was.
        window.setAttributes(lp);


        // The dialog's views use this activity as their click listener, so their ids share the
        // same onClick switch as the activity's own rows.
        Button nextStep = view.findViewById(R.id.nextStep);
        nextStep.setOnClickListener(this);
        ImageView back_dialog_img = (ImageView) view
                .findViewById(R.id.dialog_back);
        back_dialog_img.setOnClickListener(this);
        TextView config_tip_tv = (TextView) view
                .findViewById(R.id.config_tip_tv);
        config_tip_tv.setOnClickListener(this);
        RelativeLayout wifi_ry = findViewById(R.id.wifi_ry);
        if (wifi_ry != null) {
            wifi_ry.setOnClickListener(this);
        }
        RelativeLayout scan_ry = findViewById(R.id.scan_ry);
        if (scan_ry != null) {
            scan_ry.setOnClickListener(this);
        }
        toastor = new Toastor(this);

    }

    @Override
    public void initData() {
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
        // onActivityResult calls this instance for "rauth" codes, so it must be set before any
        // scan result arrives.
        hekrUserAction = HekrUserAction.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_ry:
                // 显示设置Wi-Fi信息dialog
                if (!isFinishing()) {
                    dialog.show();
                }

                break;
            case R.id.scan_ry:

                startActivityForResult(new Intent(this,
                        CaptureActivity.class), SCAN_AUTH_WHAT);
                break;
            case R.id.config_tip_tv:
                // 在浏览器中打开配网教程
                Intent browser = new Intent("android.intent.action.VIEW",
                        Uri.parse(CONFIG_HELP_URL));
                startActivity(browser);
                break;
            case R.id.dialog_back:

                // The back icon can be tapped only while the dialog is visible, but the check also
                // keeps dismiss from running on a dialog that is not showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case R.id.nextStep:

                // 跳转进输入SSID和密码活动
                Intent intent = new Intent(AddDeviceActivity.this,
                        SendSSIDActivity.class);
                startActivity(intent);

                break;
        }
    }


    /**
     * 扫描二维码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_AUTH_WHAT:
                if (data != null) {
                    // A cancelled scan or a missing result intent is ignored with no message.
                    if (resultCode == RESULT_OK) {
                        String result = data.getExtras().getString("result");
                        Log.i(TAG, "result:" + result);
                        HashMap<String, String> hashMap = new HashMap<>();


                        if (!TextUtils.isEmpty(result)) {
                            // A result needs "?", "&" and "=" to be parsed. For example,
                            // "x?action=bind&devTid=A&bindKey=B" gives the param
                            // "action=bind&devTid=A&bindKey=B" and then the map {action=bind,
                            // devTid=A, bindKey=B}. A single-parameter string has no "&", so it
                            // stays unparsed and gets the unsupported-code toast.
                            if (result.contains("?") && result.contains("&") && result.contains("=")) {
                                String param = result.substring(result.indexOf("?") + 1, result.length());
                                String[] pairs = param.split("&");


                                if (pairs.length > 0) {
                                    String[] keyValue;
                                    for (String pair : pairs) {
                                        keyValue = pair.split("=");
                                        // Pairs without exactly one "=" are dropped, including
                                        // "k=" (which splits to one part) and values that
                                        // themselves contain "=". A repeated key keeps its last
                                        // value.
                                        if (keyValue.length == 2) {
                                            hashMap.put(keyValue[0].trim(), keyValue[1].trim());
                                        }
                                    }
                                }
                            }
                        }

                        Log.i(TAG, hashMap.toString());
                        if (hashMap.containsKey("action")) {
                            // Any action other than "rauth" or "bind" falls through without a
                            // message.
                            switch (hashMap.get("action")) {
                                case "rauth":
                                    if (!TextUtils.isEmpty(hashMap.get("token"))) {
                                        Log.i(TAG, "reallyResult:" + hashMap.get("token"));
                                        // The outcome is reported only through the listener
                                        // callbacks, which show a toast either way.
                                        hekrUserAction.registerAuth(hashMap.get("token"), new HekrUser.RegisterOAuthQRCodeListener() {
                                            @Override
                                            public void registerSuccess() {
                                                toastor.showSingletonToast(getResources().getString(R.string.activity_after_scan_tip));
                                            }

                                            @Override
                                            public void registerFail(int errorCode) {
                                                // Error code 6400017 gets its own
                                                // authorization-error message; every other code gets
                                                // the general failure message.
                                                if (errorCode == 6400017) {
                                                    toastor.showSingletonToast(R.string.activity_add_device_auth_error);
                                                } else {
                                                    toastor.showSingletonToast(R.string.share_fail);
                                                }
                                            }
                                        });
                                    } else {
                                        toastor.showSingletonToast(getResources().getString(R.string.activity_not_support_this_code));
                                    }
                                    break;
                                case "bind":
                                    // Both values must be non-empty; they are forwarded under the
                                    // same extra names they had in the scanned text.
                                    if (!TextUtils.isEmpty(hashMap.get("devTid")) && !TextUtils.isEmpty(hashMap.get("bindKey"))) {
                                        Intent intent = new Intent(this, ScanAddDeviceActivity.class);
                                        intent.putExtra("devTid", hashMap.get("devTid"));
                                        intent.putExtra("bindKey", hashMap.get("bindKey"));
                                        startActivity(intent);
                                    } else {
                                        toastor.showSingletonToast(getResources().getString(R.string.activity_not_support_this_code));
                                    }
                                    break;
                            }
                        } else {

                            // Reached when nothing parsed, or when the parsed pairs lack an
                            // "action" key.
                            toastor.showSingletonToast(getResources().getString(R.string.activity_not_support_this_code));
                        }


                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed when the activity stops, so it is not left showing behind
        // another screen; a later Wi-Fi tap shows it again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
