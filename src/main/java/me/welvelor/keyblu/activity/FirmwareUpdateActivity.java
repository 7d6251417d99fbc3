/*
 * Shows a device's current firmware version, checks whether a newer build exists and drives the
 * upgrade. initData looks up the device from the devTid extra and then runs the update check. The
 * check's result fills isNeedUpdate, mFirmwareBean and newVersion, which onClick reads later. A
 * tap sends a devUpgrade command through sendCommand and registers a progress listener through
 * receiveCommand. The command's acknowledgement starts the spinning ring, and later state reports
 * stop it; switchTextView is the only method that changes the button and the ring.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FirmwareBean;
import me.welvelor.hekrsdk.event.ClearFilterEvent;
import me.welvelor.hekrsdk.listener.DataReceiverListener;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.MsgUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.CircleProgress;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "FirmwareUpdateActivity";
    private DeviceBean deviceBean;
    private HekrUserAction hekrUserAction;
    /**
     * 1 means a newer build is known and the upgrade may start. switchTextView(NEED_UPDATE_TV_TIP)
     * sets it; a no-update result clears it, and so does onClick just before sending the command.
     */
    private int     isNeedUpdate = 0;
    private TextView now_firmware_version, update_status;
    private CircleProgress mProgressRing;
    /**
     * Latest-build details from checkNeedUpdate. onClick copies its URL, md5, type, version and
     * size into the devUpgrade params and will not send without it.
     */
    private FirmwareBean mFirmwareBean;
    private Toastor     toastor;
    /**
     * Latest version string from the update check. refreshBinVersion copies it to the version
     * label once the device reports completion.
     */
    private String      newVersion;
    /**
     * Codes passed to switchTextView, each selecting one set of view changes.
     */
    private static final int NEED_UPDATE_TV_TIP           = 0x001;
    private static final int NOT_NEED_UPDATE_TV_TIP       = 0x002;
    private static final int CLOSE_CIRCLE_PROGRESS        = 0x003;
    private static final int CLOSE_TV_OPEN_CIRCLE_PROGRESS= 0x004;
    private CustomProgress customProgress;
    /**
     * Runs the 60-second timer that onClick posts; a new tap and onDestroy remove the one pending.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        if (titleBar != null) {
            titleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }

        //当前版本
        now_firmware_version = findViewById(R.id.firmware_version_content);
        //更新状态
        update_status = findViewById(R.id.update_status);
        //进度条
        mProgressRing = findViewById(R.id.circle);

        toastor = new Toastor(this);

        update_status.setOnClickListener(this);


        // Loading dialog shown while device and firmware data load. Cancelling it also closes the
        // screen; the update-check callbacks and a device lookup that ends without a check dismiss
        // it.
        customProgress = CustomProgress.show(this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });


    }

    @Override
    protected void initData() {

        hekrUserAction = HekrUserAction.getInstance(this);
        // The devTid extra selects the device, and only the first entry of the returned list is
        // used.
        String devTid = getIntent().getStringExtra("devTid");

        hekrUserAction.getDevices(devTid, new HekrUser.GetDevicesListener() {
            @Override
            public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                if (devicesLists == null || devicesLists.isEmpty()) {
                    customProgress.dismiss();
                    return;
                }
                deviceBean = devicesLists.get(0);
                if (deviceBean == null)
                    return;


                if (!TextUtils.isEmpty(deviceBean.getBinVersion())) {
                    now_firmware_version.setText(deviceBean.getBinVersion());
                }

                // checkFirmwareUpdate needs all four values, so if any is empty the check is
                // skipped, the loading dialog closes and the button keeps its layout state.
                if (TextUtils.isEmpty(deviceBean.getDevTid()) || TextUtils.isEmpty(deviceBean.getProductPublicKey())
                        || TextUtils.isEmpty(deviceBean.getBinType()) || TextUtils.isEmpty(deviceBean.getBinVersion())) {
                    customProgress.dismiss();
                    return;
                }

                hekrUserAction.checkFirmwareUpdate(deviceBean.getDevTid(), deviceBean.getProductPublicKey(), deviceBean.getBinType(), deviceBean.getBinVersion(), new HekrUser.CheckFwUpdateListener() {
                    @Override
                    public void checkNotNeedUpdate() {
                        isNeedUpdate = 0;
                        switchTextView(NOT_NEED_UPDATE_TV_TIP);
                        customProgress.dismiss();
                    }

                    @Override
                    public void checkNeedUpdate(FirmwareBean firmwareBean) {
                        // switchTextView(NEED_UPDATE_TV_TIP) reads deviceBean.isOnline, so it
                        // relies on deviceBean having been set above before this callback runs.
                        switchTextView(NEED_UPDATE_TV_TIP);
                        mFirmwareBean = firmwareBean;
                        customProgress.dismiss();
                        newVersion=firmwareBean.getLatestBinVer();
                    }

                    @Override
                    public void checkFail(int errorCode) {
                        customProgress.dismiss();
                        toastor.showSingletonToast(getString(R.string.activity_firmware_get_information_fail));
                    }
                });

            }

            @Override
            public void getDevicesFail(int errorCode) {
                Log.i(TAG,"errorCode:"+errorCode);
                if(customProgress!=null){
                    customProgress.dismiss();
                }
            }
        });

    }


    /**
     * Applies one UI state from the codes above to the status button and the progress ring.
     * Upgrade result handlers call it twice in a row, stopping the ring and then restyling the
     * button.
     */
    private void switchTextView(int type) {
        switch (type) {
            case NEED_UPDATE_TV_TIP:
                isNeedUpdate = 1;
                update_status.setVisibility(View.VISIBLE);
                update_status.setBackgroundResource(R.drawable.firmware_btn_bg_press);
                update_status.setText(getString(R.string.activity_firmware_update));
                update_status.setTextColor(ContextCompat.getColor(this, R.color.firmware_update_text_color));
                update_status.setClickable(true);

                // An offline device keeps the update label but gets the offline background and
                // colour; onClick still refuses the tap with a toast.
                if (!deviceBean.isOnline()) {
                    update_status.setBackgroundResource(R.drawable.firmware_btn_bg_offline_press);
                    update_status.setTextColor(ContextCompat.getColor(this, R.color.img_device_online));
                }

                break;

            // Up-to-date state: the button is shown but not clickable, and its text becomes the
            // marker the 60-second timer in onClick compares against.
            case NOT_NEED_UPDATE_TV_TIP:
                update_status.setVisibility(View.VISIBLE);
                update_status.setBackgroundColor(ContextCompat.getColor(this, R.color.firmware_update_text_color));
                update_status.setText(getString(R.string.activity_firmware_is_updated));
                update_status.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                update_status.setClickable(false);
                break;

            case CLOSE_CIRCLE_PROGRESS:
                mProgressRing.stopAnim();
                mProgressRing.setVisibility(View.GONE);
                break;

            // Hides and disables the button while the ring spins, so the upgrade cannot be started
            // twice during a run.
            case CLOSE_TV_OPEN_CIRCLE_PROGRESS:
                mProgressRing.setVisibility(View.VISIBLE);
                mProgressRing.startAnim();
                update_status.setVisibility(View.GONE);
                update_status.setClickable(false);
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_status: {

                // The offline check comes before the upgrade check, so an offline device never
                // gets a command.
                if (deviceBean != null && !deviceBean.isOnline()){
                    toastor.showSingletonToast(getString(R.string.device_offline));
                    break;
                }



                //触发升级
                if (isNeedUpdate==1&&deviceBean!=null&&mFirmwareBean!=null){

                    // The devUpgrade command carries this device's devTid and ctrlKey plus the
                    // firmware details. receiveDevUpgradeObject is the devSend message for this
                    // devTid that receiveCommand registers to catch progress reports.
                    final JSONObject devUpgradeObject = new JSONObject();
                    final JSONObject params = new JSONObject();

                    final JSONObject receiveDevUpgradeObject = new JSONObject();
                    final JSONObject receiveParams = new JSONObject();

                    try {
                        params.put("devTid", deviceBean.getDevTid());
                        params.put("ctrlKey", deviceBean.getCtrlKey());
                        params.put("binUrl", mFirmwareBean.getBinUrl());
                        params.put("md5", mFirmwareBean.getMd5());
                        params.put("binType", mFirmwareBean.getLatestBinType());
                        params.put("binVer", mFirmwareBean.getLatestBinVer());
                        params.put("size", mFirmwareBean.getSize());

                        devUpgradeObject.put("action", "devUpgrade");
                        devUpgradeObject.put("params", params);


                        receiveParams.put("devTid", deviceBean.getDevTid());
                        receiveParams.put("upgradeProgress",null);
                        receiveParams.put("upgradeState",null);

                        receiveDevUpgradeObject.put("action", "devSend");
                        receiveDevUpgradeObject.put("params", receiveParams);

                        // Cleared before sending so that further taps do nothing. A failure report
                        // or the timer below later sets it back to 1 through NEED_UPDATE_TV_TIP.
                        isNeedUpdate=0;

                        sendCommand(devUpgradeObject);
                        receiveCommand(receiveDevUpgradeObject);

                        //设置超时任务

                        // An earlier tap's timer is dropped, so it cannot end this run early.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After 60000 ms, if the label is not the up-to-date text, the
                                // ring is stopped, the update button returns for another try and a
                                // retry snackbar is shown. Only states 0, or state 1 with progress
                                // of 100 or more, set that text.
                                if (!getString(R.string.activity_firmware_is_updated).equals(update_status.getText())){
                                    switchTextView(CLOSE_CIRCLE_PROGRESS);
                                    switchTextView(NEED_UPDATE_TV_TIP);
                                    Snackbar.make(update_status,R.string.activity_firmware_update_fail_try_again_tip,Snackbar.LENGTH_LONG).show();
                                }
                            }
                        },60000);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Sends the upgrade command and starts the ring only when the matching acknowledgement
     * arrives.
     */
    private void sendCommand(JSONObject devUpgradeObject){


        // UDP flag from the cache, defaulting to 1, so it is true unless another value was stored;
        // it is passed as the last argument of sendMsg.
        final boolean isOpenUdp = SpCache.getInt("isOpenUDP", 1) == 1;

        MsgUtil.sendMsg(this, deviceBean.getDevTid(), devUpgradeObject, new DataReceiverListener() {
            @Override
            public void onReceiveSuccess(String msg) {

                Log.i(TAG,"msg:"+msg);
                if(TextUtils.isEmpty(msg)){
                    return;
                }
                try {
                    // Only a devUpgradeResp whose devTid and ctrlKey both match this device starts
                    // the ring; any other reply is ignored. A reply that lacks params or these
                    // keys throws, and the exception is caught and printed below.
                    if (TextUtils.equals(new JSONObject(msg).getString("action"), "devUpgradeResp")
                            && TextUtils.equals(new JSONObject(msg).getJSONObject("params").getString("devTid"), deviceBean.getDevTid())
                            && TextUtils.equals(new JSONObject(msg).getJSONObject("params").getString("ctrlKey"), deviceBean.getCtrlKey())) {

                        // The ring change goes through runOnUiThread because it touches views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //开始转圈
                                switchTextView(CLOSE_TV_OPEN_CIRCLE_PROGRESS);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onReceiveTimeout() {
                // A timeout is only logged, so the ring never starts, but the 60-second timer from
                // onClick still runs.
                Log.i(TAG,"msg:超时");
            }
        }, isOpenUdp);
    }

    /**
     * Listens for devSend progress reports for this device and maps upgradeState to UI changes and
     * toasts.
     */
    private void receiveCommand(JSONObject receiveDevUpgradeObject){

        MsgUtil.receiveMsg(this, receiveDevUpgradeObject, new DataReceiverListener() {



            @Override
            public void onReceiveSuccess(final String msg) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG,"msg:"+msg);
                        if (TextUtils.isEmpty(msg))
                            return;
                        try {
                            // Expected shape: params holds devTid and a data object with
                            // upgradeState and, optionally, upgradeProgress. A missing params or
                            // data key throws JSONException, which is caught and printed.
                            JSONObject params = new JSONObject(msg).getJSONObject("params");

                            // Reports for other devices are ignored.
                            if (TextUtils.equals(deviceBean.getDevTid(), params.getString("devTid"))) {

                                JSONObject backDevUpgradeStatus = params.getJSONObject("data");
                                if (backDevUpgradeStatus.has("upgradeState")){

                                    switch (backDevUpgradeStatus.getInt("upgradeState")) {

                                        case 0: //没有升级任务

                                            // 关闭转圈
                                            switchTextView(NOT_NEED_UPDATE_TV_TIP);
                                            // Completion: the button shows the up-to-date text,
                                            // the ring stops and the label takes newVersion.
                                            switchTextView(CLOSE_CIRCLE_PROGRESS);
                                            refreshBinVersion();
                                            break;

                                        case 1: {//升级进行中
                                            // Progress of 100 or more finishes like state 0. A
                                            // lower value such as 40 changes nothing, so the ring
                                            // keeps spinning until a later report or the timer.
                                            if (backDevUpgradeStatus.has("upgradeProgress")
                                                    && backDevUpgradeStatus.getInt("upgradeProgress")>=100){

                                                // 关闭转圈
                                                switchTextView(NOT_NEED_UPDATE_TV_TIP);
                                                switchTextView(CLOSE_CIRCLE_PROGRESS);
                                                refreshBinVersion();
                                            }

                                        }
                                        break;
                                        case 2://校验失败

                                            // 关闭转圈
                                            switchTextView(CLOSE_CIRCLE_PROGRESS);
                                            // Failure: the ring stops and the update styling
                                            // returns, which sets isNeedUpdate back to 1.
                                            switchTextView(NEED_UPDATE_TV_TIP);
                                            toastor.showSingletonToast(getString(R.string.activity_firmware_update_fail_check_fail));

                                            break;

                                        // States 3 and 4 are handled like state 2; only the toast
                                        // text differs.
                                        case 3:

                                            // 关闭转圈
                                            switchTextView(CLOSE_CIRCLE_PROGRESS);
                                            switchTextView(NEED_UPDATE_TV_TIP);
                                            toastor.showSingletonToast(getString(R.string.activity_firmware_update_fail_timeout));
                                            break;

                                        case 4:

                                            // 关闭转圈
                                            switchTextView(CLOSE_CIRCLE_PROGRESS);
                                            switchTextView(NEED_UPDATE_TV_TIP);
                                            toastor.showSingletonToast(getString(R.string.activity_firmware_update_fail_connect_fail));

                                            break;
                                        default:
                                            break;

                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onReceiveTimeout() {

            }
        });
    }


    /**
     * Leaves the label unchanged when no newer version was reported by the update check.
     */
    private void refreshBinVersion() {
        if (!TextUtils.isEmpty(newVersion)){
            now_firmware_version.setText(newVersion);
        }
    }

    @Override
    public void onStop() {
        // Posts a ClearFilterEvent carrying this activity on every stop, before the superclass
        // handles the stop.
        EventBus.getDefault().post(new ClearFilterEvent(true, this));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


}
