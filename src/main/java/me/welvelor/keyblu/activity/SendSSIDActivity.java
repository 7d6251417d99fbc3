/*
 * Prefills the SSID field with the network the phone is on. On Next, it hands the entered name and
 * password to DeviceLinkActivity as the "ssid" and "pwd" extras. Only the SSID is required; the
 * password may be empty and is sent untrimmed.
 */
package me.welvelor.keyblu.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.common.assist.Toastor;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * 输入SSID和密码: the Wi-Fi the new device should join, then DeviceLinkActivity configures it.
 */
public class SendSSIDActivity extends BaseActivity implements View.OnClickListener {

    /**
     * et_ssid starts with the current network's name but stays editable. et_pwd starts blank.
     */
    private EditText et_ssid, et_pwd;
    private Toastor toastor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_ssid);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
        et_ssid = findViewById(R.id.et_ssid);
        et_pwd = findViewById(R.id.et_pwd);
        Button btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        toastor = new Toastor(this);
        // This needs et_ssid from initView. An empty result leaves the field blank for typing.
        et_ssid.setText(getCurrentSSID());
    }

    /**
     * The Wi-Fi the phone is on now; the system wraps a readable name in quotes and reports
     * "<unknown ssid>" when there is none.
     */
    private String getCurrentSSID() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Either the service or the connection info can be absent, and each null falls through to
        // the empty result below.
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // Strips one pair of surrounding quotes, so "\"Home\"" becomes Home. The length check
        // stops a lone quote character from counting as both ends, which would make substring(1,
        // 0) throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public void onClick(View v) {
        // The check below uses the trimmed text, but the untrimmed value is sent, because spaces
        // can be part of an SSID.
        String ssid = et_ssid.getText().toString();
        if (TextUtils.isEmpty(ssid.trim())) {
            toastor.showSingletonToast(R.string.send_ssid_null_tip);
            return;
        }
        Intent intent = new Intent(this, DeviceLinkActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("pwd", et_pwd.getText().toString());
        startActivity(intent);
    }
}
