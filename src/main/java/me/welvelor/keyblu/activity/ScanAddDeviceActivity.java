/*
 * Binds one device, identified by the devTid and bindKey intent extras, to the current user. It
 * shows the result as a progress animation, a tip text and a horizontal list of device cards.
 * initData checks the extras, then startConfigUI resets the lists and the UI, and config asks
 * HekrUserAction to check the bind status and bind. Callbacks add NewDeviceBean entries to m_Data
 * and to the success or failure list, and btnSwitch and widgetStateSet decide from those lists
 * which buttons and help links show. A 3-second timer or the complete button ends the animation
 * through stopAnimation, and retry repeats startConfigUI followed by config.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.android.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.DeviceStatusBean;
import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.hekrsdk.util.BaseHttpUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.adapter.GalleryAdapter;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.ConfirmView;
import me.welvelor.keyblu.ui.MyRecyclerView;
import me.welvelor.keyblu.util.HekrCommandUtil;

public class ScanAddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceLinkActivity";
    private Button backToHome;

    private Button complete;

    private Button again;

    private GalleryAdapter mAdapter;

    /**
     * Handed to GalleryAdapter at construction, so entries added here appear once
     * notifyDataSetChanged is called. startConfigUI clears it on every start or retry.
     */
    private List<NewDeviceBean> m_Data = new CopyOnWriteArrayList<>();

    /**
     * If this list is non-empty, at least one bind succeeded. stopAnimation uses that to pick the
     * success or the fail state, and its size feeds connectSuccessDeviceCount.
     */
    private List<NewDeviceBean> successConfigDevice = new CopyOnWriteArrayList<>(); //存放配置成功的数据

    /**
     * Whether this list is empty decides if the config-fail button or the discover-fail link is
     * shown. The list is also passed as the discover_list extra to QuestionSolveActivity.
     */
    private List<NewDeviceBean> failConfigDevice = new ArrayList<>(); //存放配对失败的数据

    private MyRecyclerView mRecyclerView;

    private TextView config_tip_tv;

    private Button config_fail_click_here_tv;

    private TextView discover_fail_click_here_tv;

    /**
     * Mirrors successConfigDevice.size(). It is updated only in bindDeviceSuccess and is shown in
     * the tip text.
     */
    private int connectSuccessDeviceCount = 0;

    /**
     * Modes for btnSwitch. Each one maps to a fixed visibility pattern for the complete, back and
     * again buttons and the two help links, and some patterns depend on whether failConfigDevice
     * is empty.
     */
    private static final int UI_STATUS_DEFAULT = 0; //不显示按钮

    private static final int UI_STATUS_COMPLETE_VISIBLE = 1; //显示完成按钮

    private static final int UI_STATUS_BACK_TO_HOME_VISIBLE = 2; //显示返回按钮

    private static final int UI_STATUS_AGAIN_VISIBLE = 3;  //显示重试按钮

    private HekrUserAction hekrUserAction;

    private ConfirmView confirmView;

    /**
     * Set to true when complete is tapped, so the timer started by startConfigUI skips its own
     * stopAnimation. Reset to false on each start.
     */
    private AtomicBoolean isShowAnimation = new AtomicBoolean(false);  //是否显示动画

    /** Runs the 3-second timer of the current attempt; startConfigUI removes an earlier one. */
    private Handler handler = new Handler();


    /**
     * Read from the intent. Both this and bindKey must be non-empty, or initData finishes the
     * activity.
     */
    private String devTid;

    private String bindKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts window features requested
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan_add_device);
    }

    @Override
    protected void initView() {

        // Each clickable view gets this as its listener only if the layout contains it; onClick
        // then dispatches by view id.
        ImageView config_back_dialog_img = findViewById(R.id.scan_config_dialog_back);
        if (config_back_dialog_img != null) {
            config_back_dialog_img.setOnClickListener(this);
        }

        //btn
        backToHome = findViewById(R.id.scan_back_to_home);
        if (backToHome != null) {
            backToHome.setOnClickListener(this);
        }

        complete = findViewById(R.id.scan_complete);
        if (complete != null) {
            complete.setOnClickListener(this);
        }

        again = findViewById(R.id.scan_again);
        if (again != null) {
            again.setOnClickListener(this);
        }

        config_fail_click_here_tv = findViewById(R.id.scan_config_fail_click_here_tv);
        if (config_fail_click_here_tv != null) {
            config_fail_click_here_tv.setOnClickListener(this);
        }

        config_tip_tv = findViewById(R.id.scan_config_tip_tv);

        discover_fail_click_here_tv = findViewById(R.id.scan_config_discover_all_fail_click_here_tv);
        if (discover_fail_click_here_tv != null) {
            discover_fail_click_here_tv.setOnClickListener(this);
        }

        confirmView = findViewById(R.id.scan_confirmView);

        mRecyclerView = findViewById(R.id.scan_id_recyclerview_horizontal);
        //设置布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The horizontal orientation makes the device cards scroll sideways like a gallery.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        //设置adapter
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
        Intent i = getIntent();
        devTid = i.getStringExtra("devTid");
        bindKey = i.getStringExtra("bindKey");

        // If either extra is missing, the snackbar is shown and the activity finishes without
        // binding. Otherwise the UI and lists are reset before the request, so results land on
        // empty lists.
        if(TextUtils.isEmpty(devTid) || TextUtils.isEmpty(bindKey)){
            Snackbar.make(config_tip_tv, "devTid or bindKey is null", Snackbar.LENGTH_LONG).show();
            finish();
        }else{
            // Created once here and reused when the again button calls config().
            if (hekrUserAction == null) {
                hekrUserAction = HekrUserAction.getInstance(this);
            }
            startConfigUI();
            config();
        }
    }

    /**
     * Turns a mode into the five flags of widgetStateSet: complete, back, again, discover-fail
     * link and config-fail button. Example: UI_STATUS_COMPLETE_VISIBLE with one failed device
     * gives (1,0,0,0,1), so only complete and the config-fail button show.
     */
    private void btnSwitch(int type) {
        switch (type) {
            case UI_STATUS_DEFAULT:
                Log.i(TAG, "UI_STATUS_DEFAULT");
                widgetStateSet(0, 0, 0, 0, 0);
                // Only the default mode hides the device list; each callback that adds a card
                // makes it visible again.
                mRecyclerView.setVisibility(View.GONE);
                break;
            case UI_STATUS_COMPLETE_VISIBLE:
                Log.i(TAG, "UI_STATUS_COMPLETE_VISIBLE");
                if (!failConfigDevice.isEmpty()) {
                    widgetStateSet(1, 0, 0, 0, 1);
                } else {
                    widgetStateSet(1, 0, 0, 0, 0);
                }
                break;
            case UI_STATUS_BACK_TO_HOME_VISIBLE:
                Log.i(TAG, "UI_STATUS_BACK_TO_HOME_VISIBLE");
                if (failConfigDevice != null && !failConfigDevice.isEmpty()) {
                    //设备连接完成，有失败的设备,显示返回按钮
                    widgetStateSet(0, 1, 0, 0, 1);
                } else {
                    // With no failures, the back button shows together with the discover-fail
                    // link.
                    widgetStateSet(0, 1, 0, 1, 0);
                }
                break;
            case UI_STATUS_AGAIN_VISIBLE:
                Log.i(TAG, "UI_STATUS_AGAIN_VISIBLE");
                // Retry state: the again button plus the discover-fail link.
                widgetStateSet(0, 0, 1, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 布局组件状态设置
     *
     * @param completeStatus
     * @param backToHomeStatus
     * @param againStatus
     */
    private void widgetStateSet(int completeStatus, int backToHomeStatus, int againStatus, int discoverFailTvStatus, int configFailTvStatus) {

        // A flag of 1 shows the view and any other value hides it. The three buttons also have
        // their clickable state toggled with their visibility, while the two help views only
        // change visibility.
        if (completeStatus == 1) {
            complete.setVisibility(View.VISIBLE);
            complete.setClickable(true);
        } else {
            complete.setVisibility(View.GONE);
            complete.setClickable(false);
        }

        if (backToHomeStatus == 1) {
            backToHome.setVisibility(View.VISIBLE);
            backToHome.setClickable(true);
        } else {
            backToHome.setVisibility(View.GONE);
            backToHome.setClickable(false);
        }

        if (againStatus == 1) {
            again.setVisibility(View.VISIBLE);
            again.setClickable(true);
        } else {
            again.setVisibility(View.GONE);
            again.setClickable(false);
        }

        if (discoverFailTvStatus == 1) {
            discover_fail_click_here_tv.setVisibility(View.VISIBLE);
        } else {
            discover_fail_click_here_tv.setVisibility(View.GONE);
        }

        if (configFailTvStatus == 1) {
            config_fail_click_here_tv.setVisibility(View.VISIBLE);
        } else {
            config_fail_click_here_tv.setVisibility(View.GONE);
        }
    }

    private void startConfigUI() {
        // Cleared so that the timer posted below is allowed to call stopAnimation.
        isShowAnimation.set(false);
        confirmView.animatedWithState(ConfirmView.State.Progressing);
        config_tip_tv.setText(getResources().getString(R.string.activity_config_connecting));
        m_Data.clear();
        successConfigDevice.clear();
        failConfigDevice.clear();
        btnSwitch(UI_STATUS_DEFAULT);
        // The Handler is created on the main thread, so the runnable runs there after 3000 ms and
        // ends the animation unless complete was tapped first. An earlier attempt's
        // timer is removed so that it cannot end this one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShowAnimation.get()) {
                    stopAnimation(UI_STATUS_COMPLETE_VISIBLE);
                }
            }
        }, 3000);
    }

    private void stopAnimation(int type) {
        // If any bind succeeded, it shows success with the count. The timer's type offers
        // complete, and any other type (the complete button's) offers back to home. With no
        // success it shows fail and the again button.
        if (!successConfigDevice.isEmpty()) {
            if (type == UI_STATUS_COMPLETE_VISIBLE) {
                btnSwitch(UI_STATUS_COMPLETE_VISIBLE);
            } else {
                btnSwitch(UI_STATUS_BACK_TO_HOME_VISIBLE);
            }
            confirmView.animatedWithState(ConfirmView.State.Success);
            config_tip_tv.setText(connectSuccessDeviceCount + getString(R.string.activity_device_link_connect_device_number_tip));
        } else {
            btnSwitch(UI_STATUS_AGAIN_VISIBLE);
            confirmView.animatedWithState(ConfirmView.State.Fail);
            config_tip_tv.setText(R.string.activity_scan_add_device_error_tip);
        }

        // Overrides the help-link visibility that btnSwitch just set. Example: the timer fires
        // with one success and no failure, so btnSwitch hides both links, and this block then
        // shows the discover-fail link.
        if (!failConfigDevice.isEmpty()) {
            discover_fail_click_here_tv.setVisibility(View.GONE);
            config_fail_click_here_tv.setVisibility(View.VISIBLE);
        } else {
            discover_fail_click_here_tv.setVisibility(View.VISIBLE);
            config_fail_click_here_tv.setVisibility(View.GONE);
        }
    }


    /**
     * 查询设备绑定状态并绑定
     * 查询应用程序的绑定用户
     */
    private void config() {

        // A single SDK call checks the bind status and then binds. Its listener reports the status
        // step and the bind step through separate callbacks.
        hekrUserAction.deviceBindStatusAndBind(devTid, bindKey, new HekrUser.GetBindStatusAndBindListener() {
            @Override
            public void getStatusSuccess(List<DeviceStatusBean> deviceStatusBeanLists) {
                // Only the first status entry is examined.
                final DeviceStatusBean deviceStatusBean = deviceStatusBeanLists.get(0);
                Log.i(TAG, "deviceStatusBean:" + deviceStatusBean.toString());
                //非强绑定，设备已被绑定，不给绑定
                if (!deviceStatusBean.isForceBind() && deviceStatusBean.isBindToUser()) {
                    Log.i(TAG, "不可强绑");
                    hekrUserAction.queryOwner(devTid, bindKey, new HekrUser.GetQueryOwnerListener() {
                        @Override
                        public void queryOwnerSuccess(String message) {
                            Log.i(TAG, "message:" + message);

                            NewDeviceBean newDeviceBean = new NewDeviceBean();
                            newDeviceBean.setLogo(deviceStatusBean.getLogo());
                            newDeviceBean.setBindResultMsg(TextUtils.concat("E001:", message).toString());
                            newDeviceBean.setBindResultCode(1); //1 :失败, 代表有一台设备绑定失败了
                            failConfigDevice.add(newDeviceBean);
                            m_Data.add(newDeviceBean);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            // Shows complete while results are still arriving. Because a failure
                            // was just recorded, the config-fail button shows as well.
                            btnSwitch(UI_STATUS_COMPLETE_VISIBLE);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void queryOwnerFail(int errorCode) {

                        }
                    });
                }
            }

            @Override
            public void getStatusFail(int errorCode) {
                // Only logged. The UI leaves the progress state when the 3-second timer calls
                // stopAnimation, which finds no success and shows fail.
                Log.i(TAG, HekrCommandUtil.errorCode2Msg(errorCode));
            }

            @Override
            public void bindDeviceSuccess(DeviceBean deviceBean) {
                Log.i(TAG, "绑定成功!");
                NewDeviceBean newDeviceBean = new NewDeviceBean();
                newDeviceBean.setLogo(deviceBean.getLogo());
                newDeviceBean.setBindResultCode(0); //0 :success

                successConfigDevice.add(newDeviceBean);
                // Taken from the list size, so each success raises it by one. Example: the first
                // success gives 1, and the tip reads 1 followed by the connected-devices string.
                connectSuccessDeviceCount = successConfigDevice.size();
                if (connectSuccessDeviceCount > 0) {
                    config_tip_tv.setText(connectSuccessDeviceCount + getString(R.string.activity_device_link_connect_device_number_tip));
                }
                m_Data.add(newDeviceBean);
                mRecyclerView.setVisibility(View.VISIBLE);
                btnSwitch(UI_STATUS_COMPLETE_VISIBLE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void bindDeviceFail(int errorCode) {
                // Only logged and no failure card is added, so the timer-driven stopAnimation
                // decides the final state.
                Log.i(TAG, HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_config_dialog_back:
                // Cancels every outstanding request on the client returned by BaseHttpUtil, not
                // only the bind request, and then closes the screen.
                BaseHttpUtil.getClient().cancelAllRequests(true);
                finish();
                break;
            case R.id.scan_again:
                // Retry runs the same reset-then-bind sequence as initData and posts a new
                // 3-second timer in place of the earlier one.
                startConfigUI();
                config();
                break;
            case R.id.scan_back_to_home:
                startActivity(new Intent(this, ScrollingActivity.class).putExtra("logout", 2));
                finish();
                break;
            case R.id.scan_complete:
                // Marked before stopAnimation so that the pending timer does nothing when it
                // fires.
                isShowAnimation.set(true);
                stopAnimation(UI_STATUS_BACK_TO_HOME_VISIBLE);
                break;
            case R.id.scan_config_fail_click_here_tv:
                Intent intent = new Intent(this, QuestionSolveActivity.class);
                // failConfigDevice is an ArrayList, which implements Serializable, so the cast
                // succeeds.
                intent.putExtra("discover_list", (Serializable) failConfigDevice);
                startActivity(intent);
                break;
            case R.id.scan_config_discover_all_fail_click_here_tv:
                //点击这里，跳转搜索不到设备解决方案页面
                Intent i = new Intent(this, AnswerActivity.class);
                i.putExtra("number", 3);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
