/*
 * Runs one Wi-Fi provisioning session for new devices and shows its outcome. initData reads ssid
 * and pwd from the launching intent, resets the screen with startConfigUI and starts SmartConfig.
 * Each device reported to getNewDevice goes into the gallery list and, by bind result code, into
 * the success or failure list, while ConfigStatusEvent messages from EventBus collect in
 * devBindDeviceList. A run ends when the user taps complete or when the 35 second timer fires;
 * both paths call stopAnimation, which picks the final animation, tip text and buttons from those
 * lists. Retrying must call startConfigUI before config so the lists are empty before new results
 * arrive.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.android.log.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.hekrsdk.event.ConfigStatusEvent;
import me.welvelor.hekrsdk.util.SmartConfig;
import me.welvelor.hekrsdk.util.ViewWindow;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.adapter.GalleryAdapter;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.ConfirmView;
import me.welvelor.keyblu.ui.MyRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceLinkActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceLinkActivity";

    /**
     * These values serve both as btnSwitch cases and as per-widget flags for widgetStateSet, where
     * each widget is shown only when its argument equals its own constant: complete and the
     * config-fail link use 1, back-to-home uses 2, and again and the discover-fail link use 3.
     */
    private static final int UI_STATUS_DEFAULT = 0;
    private static final int UI_STATUS_COMPLETE_VISIBLE = 1;
    private static final int UI_STATUS_BACK_TO_HOME_VISIBLE = 1 << 1;// 2
    private static final int UI_STATUS_AGAIN_VISIBLE = 3;

    /**
     * Read through get() each time; stopAnimation skips its view updates when this returns null.
     */
    private WeakReference<ConfirmView> confirmView;
    private Button backToHome;
    private Button complete;
    private Button again;
    private TextView config_tip_tv;
    private Button config_fail_click_here_tv;
    private TextView discover_fail_click_here_tv;
    private MyRecyclerView mRecyclerView;
    private GalleryAdapter mAdapter;
    /**
     * Every reported device, whatever its bind result, is added here and shown by the horizontal
     * gallery; it is handed to GalleryAdapter, which is refreshed with notifyDataSetChanged after
     * each add.
     */
    private List<NewDeviceBean> m_Data = new CopyOnWriteArrayList<>();

    private String ssid;
    private String pwd;
    private SmartConfig smartConfig;
    private List<NewDeviceBean> successConfigDevice = new CopyOnWriteArrayList<>();
    /**
     * Holds the raw message of each ConfigStatusEvent received during the current run;
     * stopAnimation reports its size and contents.
     */
    private List<String> devBindDeviceList = new CopyOnWriteArrayList<>();
    /**
     * Devices with bind result code 1; its size decides which help link is shown, and it is sent
     * to QuestionSolveActivity as the "discover_list" extra.
     */
    private List<NewDeviceBean> failConfigDevice = new ArrayList<>();
    private int connectSuccessDeviceCount = 0;
    /**
     * Becomes true when the user taps complete, so the pending timer does not run stopAnimation a
     * second time; startConfigUI sets it back to false.
     */
    private AtomicBoolean isShowAnimation = new AtomicBoolean(false);
    /** Runs the 35 second timer of the current run; startConfigUI and onDestroy remove it. */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_link);
    }

    @Override
    protected void initView() {
        ImageView config_back_dialog_img = findViewById(R.id.config_dialog_back);
        if (config_back_dialog_img != null) {
            config_back_dialog_img.setOnClickListener(this);
        }
        backToHome = findViewById(R.id.back_to_home);
        if (backToHome != null) {
            backToHome.setOnClickListener(this);
        }
        complete = findViewById(R.id.complete);
        if (complete != null) {
            complete.setOnClickListener(this);
        }
        again = findViewById(R.id.again);
        if (again != null) {
            again.setOnClickListener(this);
        }
        config_fail_click_here_tv = findViewById(R.id.config_fail_click_here_tv);
        if (config_fail_click_here_tv != null) { // 配置失败
            config_fail_click_here_tv.setOnClickListener(this);
        }
        config_tip_tv = findViewById(R.id.config_tip_tv);
        discover_fail_click_here_tv = findViewById(R.id.config_discover_all_fail_click_here_tv);
        if (discover_fail_click_here_tv != null) {
            discover_fail_click_here_tv.setOnClickListener(this);
        }
        confirmView = new WeakReference<ConfirmView>((ConfirmView) findViewById(R.id.confirmView));
        mRecyclerView = findViewById(R.id.id_recyclerview_horizontal);
        // The gallery scrolls sideways, one card per reported device.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new GalleryAdapter(this, m_Data);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {
            }
        });
        mAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
    }

    @Override
    protected void initData() {
        // Registered before provisioning starts so that ConfigStatusEvent messages sent during the
        // run reach onEvent.
        EventBus.getDefault().register(this);
        Intent i = getIntent();
        ssid = i.getStringExtra("ssid");
        pwd = i.getStringExtra("pwd");
        // 首先检测该 ssid 的合法性
        if (!TextUtils.isEmpty(ssid)) {
            smartConfig = new SmartConfig(this);
            startConfigUI();
            config();
        } else { // ssid 不可用
            // toast 提示 wifi 不可用并退出
            Toast.makeText(this, R.string.activity_device_link_ssid_null_tip, Toast.LENGTH_LONG).show();
            // Returning here skips configCallback, since no SmartConfig was created for an empty
            // ssid.
            finish();
            return;
        }
        configCallback();
    }

    private void configCallback() {
        // 监听 getNewDevice 回调设备情况
        smartConfig.setNewDeviceListener(new SmartConfig.NewDeviceListener() {

            @Override
            public void getDeviceList(List<NewDeviceBean> newDeviceList) {
            }

            // A device is stored in m_Data whatever its code; only code 0 counts as success and
            // code 1 as failure. For example, codes 0, 1 and 0 give three gallery cards, two
            // successes and one failure, and the tip reads "2" followed by the count text.
            @Override
            public void getNewDevice(NewDeviceBean newDeviceBean) {
                m_Data.add(newDeviceBean);
                if (newDeviceBean.getBindResultCode() == 0) { // 成功
                    successConfigDevice.add(newDeviceBean);
                    // The count is taken from the list size, not incremented, so it stays right
                    // after startConfigUI clears the lists and resets it to 0.
                    connectSuccessDeviceCount = successConfigDevice.size();
                }
                // The failure reason is decoded by getErrorInformation and shown in the debug
                // overlay only.
                if (newDeviceBean.getBindResultCode() == 1) { // 无法绑定
                    failConfigDevice.add(newDeviceBean);
                    debugView(TextUtils.concat("无法绑定设备>>",
                            "devTid:", newDeviceBean.getDevTid(),
                            " 无法绑定原因:", getErrorInformation(newDeviceBean.getBindResultMsg())
                    ).toString());
                }
                // 成功数大于0时更新提示
                if (connectSuccessDeviceCount > 0) {
                    config_tip_tv.setText(new StringBuilder().append(connectSuccessDeviceCount).append(getString(R.string.activity_device_link_connect_device_number_tip)));
                }
                mRecyclerView.setVisibility(View.VISIBLE);
                // Shows the complete button as soon as any device appears, plus the config-fail
                // link when failConfigDevice is not empty.
                btnSwitch(UI_STATUS_COMPLETE_VISIBLE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void getDeviceSuccess() {
            }

            @Override
            public void getDeviceFail() {
            }

        });
    }

    /**
     * Turns one screen state into the five widget flags. For example,
     * UI_STATUS_BACK_TO_HOME_VISIBLE with no failed devices passes (0, 2, 0, 3, 0), so
     * back-to-home and the discover-fail link are shown and everything else is hidden.
     */
    private void btnSwitch(int type) {
        switch (type) {
            case UI_STATUS_DEFAULT:
                Log.i(TAG, "UI_STATUS_DEFAULT");
                widgetStateSet(UI_STATUS_DEFAULT, UI_STATUS_DEFAULT,
                        UI_STATUS_DEFAULT, UI_STATUS_DEFAULT, UI_STATUS_DEFAULT);
                mRecyclerView.setVisibility(View.GONE);
                break;
            case UI_STATUS_COMPLETE_VISIBLE:
                Log.i(TAG, "UI_STATUS_COMPLETE_VISIBLE");
                if (!failConfigDevice.isEmpty()) {
                    widgetStateSet(UI_STATUS_COMPLETE_VISIBLE, UI_STATUS_DEFAULT,
                            UI_STATUS_DEFAULT, UI_STATUS_DEFAULT, UI_STATUS_COMPLETE_VISIBLE);
                } else {
                    widgetStateSet(UI_STATUS_COMPLETE_VISIBLE, UI_STATUS_DEFAULT,
                            UI_STATUS_DEFAULT, UI_STATUS_DEFAULT, UI_STATUS_DEFAULT);
                }
                break;
            case UI_STATUS_BACK_TO_HOME_VISIBLE:
                Log.i(TAG, "UI_STATUS_BACK_TO_HOME_VISIBLE");
                if (failConfigDevice != null && !failConfigDevice.isEmpty()) {
                    widgetStateSet(UI_STATUS_DEFAULT, UI_STATUS_BACK_TO_HOME_VISIBLE,
                            UI_STATUS_DEFAULT, UI_STATUS_DEFAULT, UI_STATUS_COMPLETE_VISIBLE);
                } else {
                    widgetStateSet(UI_STATUS_DEFAULT, UI_STATUS_BACK_TO_HOME_VISIBLE,
                            UI_STATUS_DEFAULT, UI_STATUS_AGAIN_VISIBLE, UI_STATUS_DEFAULT);
                }
                break;
            case UI_STATUS_AGAIN_VISIBLE:
                Log.i(TAG, "UI_STATUS_AGAIN_VISIBLE");
                widgetStateSet(UI_STATUS_DEFAULT, UI_STATUS_DEFAULT,
                        UI_STATUS_AGAIN_VISIBLE, UI_STATUS_AGAIN_VISIBLE, UI_STATUS_DEFAULT);
                break;
        }

    }

    /**
     * Any argument that does not equal that widget's own constant hides the widget. The three
     * buttons also change clickability, while the two links change visibility only.
     */
    private void widgetStateSet(int completeStatus, int backToHomeStatus,
                                int againStatus, int discoverFailTvStatus, int configFailTvStatus) {
        if (completeStatus == UI_STATUS_COMPLETE_VISIBLE) {
            complete.setVisibility(View.VISIBLE);
            complete.setClickable(true);
        } else {
            complete.setVisibility(View.GONE);
            complete.setClickable(false);
        }
        if (backToHomeStatus == UI_STATUS_BACK_TO_HOME_VISIBLE) {
            backToHome.setVisibility(View.VISIBLE);
            backToHome.setClickable(true);
        } else {
            backToHome.setVisibility(View.GONE);
            backToHome.setClickable(false);
        }
        if (againStatus == UI_STATUS_AGAIN_VISIBLE) {
            again.setVisibility(View.VISIBLE);
            again.setClickable(true);
        } else {
            again.setVisibility(View.GONE);
            again.setClickable(false);
        }
        if (discoverFailTvStatus == UI_STATUS_AGAIN_VISIBLE) {
            discover_fail_click_here_tv.setVisibility(View.VISIBLE);
        } else {
            discover_fail_click_here_tv.setVisibility(View.GONE);
        }

        if (configFailTvStatus == UI_STATUS_COMPLETE_VISIBLE) {
            config_fail_click_here_tv.setVisibility(View.VISIBLE);
        } else {
            config_fail_click_here_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all per-run lists, the success count and the animation flag before config() restarts
     * the SDK, so results from an earlier run are not mixed in.
     */
    private void startConfigUI() {
        isShowAnimation.set(false);
        // Starts the progress animation that stopAnimation later replaces with the success or fail
        // state.
        confirmView.get().animatedWithState(ConfirmView.State.Progressing); // 开始动画
        config_tip_tv.setText(getResources().getString(R.string.activity_config_connecting));
        devBindDeviceList.clear();
        m_Data.clear();
        successConfigDevice.clear();
        failConfigDevice.clear();
        connectSuccessDeviceCount = 0;
        // Hides every button, every help link and the gallery until the first device is reported.
        btnSwitch(UI_STATUS_DEFAULT);
        // The Handler binds to the main looper because the activity is created on it. Each
        // "again" click removes the earlier run's timer and posts a new 35 second one, which
        // checks only isShowAnimation.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 35秒后若动画未被手动结束则自动结束
                if (!isShowAnimation.get()) {
                    // The timer passes UI_STATUS_COMPLETE_VISIBLE, so when some device succeeded
                    // the complete button stays visible and the user can still finish the run.
                    stopAnimation(UI_STATUS_COMPLETE_VISIBLE);
                }
            }
        }, 35 * 1000L);
    }

    // 根据条件执行相应ui
    private void stopAnimation(int type) {
        if (confirmView.get() != null) {
            if (!successConfigDevice.isEmpty()) { // 有成功
                if (type == UI_STATUS_COMPLETE_VISIBLE) {
                    btnSwitch(UI_STATUS_COMPLETE_VISIBLE);
                } else {
                    btnSwitch(UI_STATUS_BACK_TO_HOME_VISIBLE);
                }
                confirmView.get().animatedWithState(ConfirmView.State.Success);
                config_tip_tv.setText(new StringBuilder().append(connectSuccessDeviceCount).append(getString(R.string.activity_device_link_connect_device_number_tip)));
            } else { // 全部失败
                btnSwitch(UI_STATUS_AGAIN_VISIBLE);
                confirmView.get().animatedWithState(ConfirmView.State.Fail);
                config_tip_tv.setText(R.string.activity_scan_add_device_error_tip);
            }
            // This block overrides the links set by btnSwitch: failures show the config-fail link,
            // no devices at all show the discover-fail link, and successes without failures hide
            // both.
            if (!failConfigDevice.isEmpty()) { // 有失败提示
                discover_fail_click_here_tv.setVisibility(View.GONE);
                config_fail_click_here_tv.setVisibility(View.VISIBLE);
            } else {
                discover_fail_click_here_tv.setVisibility(View.VISIBLE);
                config_fail_click_here_tv.setVisibility(View.GONE);
                if (!successConfigDevice.isEmpty()) { // 成功的时候
                    discover_fail_click_here_tv.setVisibility(View.GONE);
                    config_fail_click_here_tv.setVisibility(View.GONE);
                }
            }
        }
        // 这里判断是否收到 devBind 事件
        if (devBindDeviceList != null) {
            if (!devBindDeviceList.isEmpty()) {
                Log.i(TAG, TextUtils.concat("本次配网期间devBind个数为:", "" + devBindDeviceList.size(),
                        "---具体详情如下:", "\n", devBindDeviceList.toString()).toString());
                debugView(TextUtils.concat("本次配网期间devBind个数为:", "" + devBindDeviceList.size(),
                        "---具体详情如下:", "\n", devBindDeviceList.toString()).toString());
            } else {
                Log.i(TAG, "本次配网内未接收到任何devBind动作");
                ViewWindow.showView("本次配网内未接收到任何devBind动作");
            }
        }

    }

    private void config() {
        // The third argument is passed straight to SmartConfig; the separate 35 second UI timer is
        // set in startConfigUI.
        smartConfig.startConfig(ssid, pwd, 30);
    }

    private void cancelConfig() {
        smartConfig.stopConfig();
    }

    private void debugView(String content) {// 用于调试
        ViewWindow.showView(content);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, the same thread that reads the list
     * in stopAnimation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigStatusEvent event) {
        if (event != null && devBindDeviceList != null) {
            devBindDeviceList.add(event.getMsg());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.config_dialog_back:
                cancelConfig();
                finish();
                break;
            // startConfigUI clears the previous results and restarts the timer before config
            // starts a new SmartConfig run.
            case R.id.again:
                startConfigUI();
                config();
                break;
            case R.id.back_to_home:
                cancelConfig();
                // Opens ScrollingActivity with the "logout" extra set to 2 and closes this screen.
                startActivity(new Intent(this, ScrollingActivity.class).
                        putExtra("logout", 2));
                finish();
                break;
            // Stops SmartConfig first so no more devices arrive, sets the flag that makes the
            // pending timer do nothing, then finishes the run with back-to-home in place of
            // complete.
            case R.id.complete:
                cancelConfig();
                isShowAnimation.set(true);
                stopAnimation(UI_STATUS_BACK_TO_HOME_VISIBLE);
                break;
            case R.id.config_fail_click_here_tv:
                Intent intent = new Intent(this, QuestionSolveActivity.class);
                // failConfigDevice is an ArrayList, so the cast to Serializable holds and the list
                // can go into the intent.
                intent.putExtra("discover_list", (Serializable) failConfigDevice);
                startActivity(intent);
                break;
            case R.id.config_discover_all_fail_click_here_tv:
                Intent i = new Intent(this, AnswerActivity.class);
                i.putExtra("number", 3);
                startActivity(i);
                break;
        }
    }

    /**
     * Turns a bind result message into user-facing text. A null or empty message, one shorter than
     * four characters, or one without "E00" gives the unknown-reason text, and so does a message
     * whose first four characters are not E001 to E004 even if it contains "E00" later on.
     */
    private String getErrorInformation(String bindResultMsg) {
        String error;
        if (!TextUtils.isEmpty(bindResultMsg) && bindResultMsg.length() >= 4 && bindResultMsg.contains("E00")) {
            String title = bindResultMsg.substring(0, 4);
            String content;
            switch (title) {
                case "E001":
                    // The detail starts at index 5, one past the code and a separator; "E001" of
                    // exactly four characters has no detail.
                    content = bindResultMsg.substring(Math.min(5, bindResultMsg.length()));
                    // 隐藏账号中第4位到 @ 之间的字符
                    if (bindResultMsg.contains("@") && !TextUtils.isEmpty(content) && content.length() > 4
                            && content.lastIndexOf("@") > 4) {
                        content = content.replace(content.substring(4, content.lastIndexOf("@")), "*****");
                    }
                    // The regex runs over the whole assembled sentence, and any run of eleven
                    // digits keeps its first three and last four, so "13812345678" becomes
                    // "138****5678".
                    error = TextUtils.concat(getString(R.string.activity_question_solve_by_tip),
                            content, getString(R.string.activity_question_solve_bound_tip)).toString()
                            .replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                    break;
                case "E002":
                    // The E002 to E004 cases ignore everything after the code and return a fixed
                    // string resource.
                    error = getString(R.string.activity_question_solve_time_out);
                    break;
                case "E003":
                    error = getString(R.string.activity_question_solve_not_support_bind);
                    break;
                case "E004":
                    error = getString(R.string.activity_question_solve_bind_this_account);
                    break;
                default:
                    error = getString(R.string.activity_question_solve_unknown_reason);
                    break;
            }
        } else {
            error = getString(R.string.activity_question_solve_unknown_reason);
        }
        return error;
    }

    @Override
    protected void onDestroy() {
        // Unregister before super so that no event reaches an activity that is being destroyed,
        // and drop the pending 35 second timer.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
