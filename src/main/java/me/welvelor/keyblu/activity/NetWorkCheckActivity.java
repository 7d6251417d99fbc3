/*
 * Checks connectivity in two stages each time the screen opens or the button is tapped. The first
 * stage reads the phone's own network state, and the second sends an HTTP GET to the cloud address
 * from ConstantsUtil. Each result goes into its own status view. The check button is disabled
 * while a request is in flight, and whichever callback ends the request enables it again. Latency
 * is measured from just before the request is sent.
 */
package me.welvelor.keyblu.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.litesuits.common.assist.Network;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import me.welvelor.hekrsdk.util.BaseHttpUtil;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * 网络检测: whether the phone has a network, and whether the cloud answers HTTP at its address.
 */
public class NetWorkCheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * tv_network holds the phone-side result and tv_cloud holds the cloud-side result; check()
     * overwrites both on every run.
     */
    private TextView tv_network, tv_cloud;
    private Button btn_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_check);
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
        tv_network = findViewById(R.id.tv_network_state);
        tv_cloud = findViewById(R.id.tv_cloud_state);
        btn_check = findViewById(R.id.btn_check);
        btn_check.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        check();
    }

    @Override
    public void onClick(View v) {
        check();
    }

    /**
     * check() reads the views from initView, so it must not run before them. Without a connection
     * it stops before any request and marks the cloud check as skipped. Otherwise the active
     * network's type name fills the first status, or an empty string when the system gives none.
     */
    private void check() {
        if (!Network.isConnected(this)) {
            tv_network.setText(R.string.net_check_no_network);
            tv_cloud.setText(R.string.net_check_cloud_skipped);
            return;
        }
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        tv_network.setText(getString(R.string.net_check_connected, info == null || info.getTypeName() == null ? "" : info.getTypeName()));
        final String url = ConstantsUtil.getUrl();
        tv_cloud.setText(getString(R.string.net_check_cloud_checking, url));
        // The button is disabled so a second tap cannot start an overlapping request; every
        // callback path below enables it again.
        btn_check.setEnabled(false);
        // elapsedRealtime is monotonic, so a wall-clock change during the request does not skew
        // the latency shown.
        final long start = SystemClock.elapsedRealtime();
        // Any HTTP answer, whatever its status, shows that the cloud is reachable.
        BaseHttpUtil.getClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                reachable(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A positive status means the server replied, for example with 404 or 503, so it
                // still counts as reachable. Zero means no reply arrived, and the exception's
                // simple class name is shown instead, or an empty string when there is no
                // exception.
                if (statusCode > 0) {
                    reachable(statusCode);
                } else {
                    btn_check.setEnabled(true);
                    tv_cloud.setText(getString(R.string.net_check_cloud_fail, url,
                            error == null ? "" : error.getClass().getSimpleName()));
                }
            }

            // Shows the status code and the milliseconds since start. For example, a reply with
            // status 200 that arrives 120 ms after the request shows the url, 200 and 120.
            private void reachable(int statusCode) {
                btn_check.setEnabled(true);
                tv_cloud.setText(getString(R.string.net_check_cloud_ok, url, statusCode,
                        SystemClock.elapsedRealtime() - start));
            }
        });
    }
}
