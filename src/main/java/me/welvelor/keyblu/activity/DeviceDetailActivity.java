/*
 * Shows the details of one device and lets the user rename, control, update or remove it. The
 * device arrives as a sticky DeviceEvent that EventBus delivers when the activity registers in
 * onStart; onEvent stores it in deviceBean, fills the views through updateUI and, for anything but
 * a sub-device, starts a firmware check. Click handling in onClick reads the same deviceBean.
 * Removal takes one of three routes: a gateway message for sub-devices, a delete for the owner, or
 * an authorization cancel for other users. Each route refreshes other screens through a
 * RefreshEvent and closes this one.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FirmwareBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.listener.DataReceiverListener;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.MsgUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.ui.CircleImageView;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.util.DensityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详情页
 */

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceDetailActivity";
    private Toastor toastor;
    /**
     * Clickable rows of the detail list; layout_auth and layout_router are also hidden by updateUI
     * depending on ownership and device type.
     */
    private RelativeLayout layout_auth, layout_share, layout_update, layout_ed, layout_cid, layout_router;
    private TextView tv_cid, tv_user_name, tv_now_ssid, tv_update;
    private CircleImageView img_user_icon;
    private Toolbar toolbar;
    /**
     * Account-level API object used for renaming, deleting, cancelling authorization, checking
     * firmware and reading the current user id.
     */
    private HekrUserAction hekrUserAction;
    private TextView btn_delete, btn_ctrl;
    /**
     * Set only by onEvent, so every click handler and updateUI relies on the sticky event having
     * been delivered first.
     */
    private DeviceBean deviceBean;
    /**
     * Created only in updateUI for devices that are not sub-devices, so it can stay null;
     * dismissDialog and the refresh click check for that.
     */
    private CustomProgress customProgress;
    private ImageView img_refresh;
    private DisplayImageOptions options;
    /**
     * Taps counted inside the current two-second window on the device icon.
     */
    private int pressNumber = 0;
    /**
     * Start time of that window; it moves only when a tap comes more than 2000 ms after it, not on
     * every tap.
     */
    private long firsTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);
    }

    @Override
    protected void initData() {

        // The click listeners set below use views found in initView, so initView must already have
        // run when this method is called.
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        layout_auth.setOnClickListener(this);
        layout_share.setOnClickListener(this);
        layout_update.setOnClickListener(this);
        layout_ed.setOnClickListener(this);
        layout_cid.setOnClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_delete.setOnClickListener(this);
        btn_ctrl.setOnClickListener(this);
        img_user_icon.setOnClickListener(this);
        img_refresh.setOnClickListener(this);
        // Memory and disk caching avoid reloading the device logo each time the screen is shown;
        // RGB_565 stores 2 bytes per pixel instead of 4, at the cost of transparency.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected void initView() {
        layout_auth = findViewById(R.id.layout_auth);
        layout_share = findViewById(R.id.layout_share);
        layout_update = findViewById(R.id.layout_update);
        layout_cid = findViewById(R.id.layout_cid);
        layout_ed = findViewById(R.id.layout_ed);
        layout_router = findViewById(R.id.layout_router);
        toolbar = findViewById(R.id.toolbar);
        // On API levels above 19 the app bar gets 25 dp of top padding, converted to pixels for
        // the screen density.
        if (Build.VERSION.SDK_INT > 19) {
            AppBarLayout appBarLayout = findViewById(R.id.appBar);
            if (appBarLayout != null) {
                appBarLayout.setPadding(0, DensityUtils.dp2px(this, 25), 0, 0);
            }
        }
        tv_cid = findViewById(R.id.tv_cid);
        img_user_icon = findViewById(R.id.img_user_icon);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_now_ssid = findViewById(R.id.now_ssid);
        btn_delete = findViewById(R.id.btn_delete_device);
        btn_ctrl = findViewById(R.id.btn_ctrl_device);
        img_refresh = findViewById(R.id.img_refresh);
        tv_update = findViewById(R.id.tv_update);


    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.img_user_icon:
                // The window is measured from its first tap, not from the previous tap. Example:
                // taps at 0, 0.3, 0.6, 0.9, 1.2 and 1.5 s: the first resets the count to 0, the
                // next five raise it to 5, which is over 4, so the devTid toast appears and the
                // count restarts. A tap at 2.1 s would have opened a new window.
                long secondTime = System.currentTimeMillis();
                if (secondTime - firsTime > 2000) {//两次点击间隔大于2秒，重新计数
                    pressNumber = 0;
                    firsTime = System.currentTimeMillis();//更新firstTime
                } else {//连续快速点击多次后显示devTid
                    pressNumber++;
                    if (pressNumber > 4) {
                        pressNumber = 0;
                        toastor.showSingleLongToast(deviceBean.getDevTid());
                    }
                }
                break;
            case R.id.layout_ed://修改名字
                // The dialog's text field starts with the current displayed name as both text and
                // hint, so an unchanged confirm resends the same name.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_remove_item, null);
                final AppCompatEditText editText = view.findViewById(R.id.et_folder_name);
                editText.setText(tv_user_name.getText().toString().trim());
                editText.setHint(tv_user_name.getText().toString().trim());
                editText.setFocusable(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.update_device_name)).setView(view)
                        .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The empty check runs on the trimmed text, so a name of only
                                // spaces is refused like an empty one.
                                if (TextUtils.isEmpty(editText.getText().toString().trim()))
                                    toastor.showSingletonToast(R.string.devices_name_null);
                                else
                                    hekrUserAction.renameDevice(deviceBean.getDevTid(), deviceBean.getCtrlKey(), editText.getText().toString().trim(), null, new HekrUser.RenameDeviceListener() {
                                        @Override
                                        public void renameDeviceSuccess() {
                                            toastor.showSingletonToast(getString(R.string.success_update));
                                            // The local bean, the title text and, through
                                            // RefreshEvent, the device list are updated only after
                                            // the server reports success.
                                            deviceBean.setDeviceName(editText.getText().toString().trim());
                                            EventBus.getDefault().post(new RefreshEvent(1));
                                            tv_user_name.setText(editText.getText().toString().trim());
                                        }

                                        @Override
                                        public void renameDeviceFail(int errorCode) {
                                            toastor.showSingletonToast(getString(R.string.fail_update) + errorCode);

                                        }
                                    });

                            }
                        }).setNegativeButton(getString(R.string.negative_button), null);
                builder.create().show();
                break;
            case R.id.layout_auth://分享列表
                // Only the owner may open the sharing screen; TextUtils.equals also gives false,
                // not an exception, if either id is null.
                if (TextUtils.equals(deviceBean.getOwnerUid(), hekrUserAction.getUserId()))
                    start(ShareActivity.class);
                else
                    toastor.showSingletonToast(getString(R.string.activity_device_detail_not_user_tip));
                break;
            case R.id.layout_share://验证列表
                start(AuthInfoActivity.class);
                break;
            case R.id.layout_update:
                // The firmware screen gets the device id as the "devTid" extra; without a
                // non-empty id it is not opened.
                if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevTid()))
                    startActivity(new Intent(this, FirmwareUpdateActivity.class).putExtra("devTid", deviceBean.getDevTid()));
                else
                    toastor.showSingletonToast(getString(R.string.activity_device_detail_devTid_null_tip));
                break;
            case R.id.img_refresh:
                // The refresh icon is shown only after a failed check, so this retries it. The
                // progress exists only for non-sub-devices.
                if (customProgress != null)
                    customProgress.show();
                checkUpdate();
                break;
            case R.id.btn_ctrl_device:
                // A device with no Android H5 page cannot be controlled. The bean is posted as a
                // sticky event so WebViewActivity can receive it when it registers, even though it
                // starts after the post.
                if (!TextUtils.isEmpty(deviceBean.getAndroidH5Page())) {
                    EventBus.getDefault().postSticky(new DeviceEvent(deviceBean));
                    start(WebViewActivity.class);
                } else
                    toastor.showSingletonToast(getString(R.string.activity_webView_not_control_tip));
                break;
            case R.id.btn_delete_device:
                AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(getString(R.string.delete_device))
                        .setMessage(getString(R.string.delete_device_tip))
                        .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A gateway sub-device is removed by a message to its gateway.
                                // Otherwise the owner deletes the binding, and any other user only
                                // drops their own authorization.
                                if (deviceBean.getGateWaySubDeviceBean() == null) {
                                    if (deviceBean.getOwnerUid().equals(hekrUserAction.getUserId()))
                                        delete_device();
                                    else
                                        delete_oauth();
                                } else
                                    deleteSubDevice();

                            }
                        }).setNegativeButton(getString(R.string.negative_button), null);
                alert.create().show();
                break;


        }

    }

    /**
     * Sticky delivery on the main thread means this runs right when onStart registers, including
     * each time the activity is restarted, so the views and the firmware check are redone on every
     * return to this screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        deviceBean = event.getDeviceBean();
        updateUI();
        if (deviceBean != null && !"SUBDEVICE".equals(deviceBean.getDevType())) {
            checkUpdate();
        }
    }

    private void updateUI() {
        // The progress shown here is dismissed only by the checkUpdate callbacks, which is why it
        // is skipped for sub-devices that never run the check.
        if (!"SUBDEVICE".equals(deviceBean.getDevType())) {
            customProgress = CustomProgress.show(this, true, null);
        }

        String cateName;
        // Language code 1 selects the Chinese names; any other value uses English.
        if (HekrCodeUtil.getLanguage(this) == 1)
            cateName = deviceBean.getCategoryName().getZh_CN();
        else
            cateName = deviceBean.getCategoryName().getEn_US();
        tv_cid.setText(cateName);
        if (TextUtils.isEmpty(deviceBean.getDeviceName())) {
            String productName;
            if (HekrCodeUtil.getLanguage(this) == 1)
                productName = deviceBean.getProductName().getZh_CN();
            else
                productName = deviceBean.getProductName().getEn_US();
            // With no product name, the text after the first "/" of the category name is used:
            // "Lights/Bulb" gives "Bulb". Without a slash, indexOf returns -1, so substring(0)
            // keeps the whole category name.
            productName = TextUtils.isEmpty(productName) ? cateName.substring(cateName.indexOf("/") + 1) : productName;
            tv_user_name.setText(productName);
        } else
            tv_user_name.setText(deviceBean.getDeviceName());
        ImageLoader.getInstance().displayImage(deviceBean.getLogo(), img_user_icon, options);
        // Non-owners lose the row that opens the sharing screen, matching the owner check in
        // onClick.
        if (!TextUtils.equals(deviceBean.getOwnerUid(), hekrUserAction.getUserId())) {
            layout_auth.setVisibility(View.GONE);

        }
        if (!TextUtils.isEmpty(deviceBean.getSsid()))
            tv_now_ssid.setText(deviceBean.getSsid());

        if ("GATEWAY".equals(deviceBean.getDevType()))
            layout_router.setVisibility(View.GONE);

        // Sub-devices hide every row that needs a directly connected device: sharing,
        // authorization, router and firmware update.
        if ("SUBDEVICE".equals(deviceBean.getDevType())) {
            layout_auth.setVisibility(View.GONE);
            layout_router.setVisibility(View.GONE);
            layout_share.setVisibility(View.GONE);
            layout_update.setVisibility(View.GONE);
        }

    }

    private void start(Class clazz) {
        startActivity(new Intent(this, clazz));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is what triggers delivery of the sticky DeviceEvent; unregistering in
        // onStop stops any further events reaching a stopped activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    private void delete_device() {

        // The owner's delete needs the bind key. On success the list is refreshed and the screen
        // closes, since the device no longer exists for this user.
        hekrUserAction.deleteDevice(deviceBean.getDevTid(), deviceBean.getBindKey(), new HekrUser.DeleteDeviceListener() {
            @Override
            public void deleteDeviceSuccess() {
                toastor.showSingletonToast(getString(R.string.success_delete_device));
                EventBus.getDefault().post(new RefreshEvent(1));
                finish();
            }

            @Override
            public void deleteDeviceFail(int errorCode) {
                toastor.showSingletonToast(getString(R.string.fail_delete_device) + errorCode);
            }
        });


    }

    private void deleteSubDevice() {

        // The request has the form {"action":"devDelete","params":{"devTid":gateway
        // id,"ctrlKey":...,"subDevTid":sub-device id}}. It is sent to the parent gateway, not to
        // the sub-device itself.
        final JSONObject deleteSubDeviceObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {

            params.put("devTid", deviceBean.getGateWaySubDeviceBean().getParentId());
            params.put("ctrlKey", deviceBean.getCtrlKey());
            params.put("subDevTid", deviceBean.getGateWaySubDeviceBean().getDevTid());
            deleteSubDeviceObject.put("action", "devDelete");
            deleteSubDeviceObject.put("params", params);

            MsgUtil.sendMsg(this, deviceBean.getGateWaySubDeviceBean().getParentId(), deleteSubDeviceObject, new DataReceiverListener() {
                @Override
                public void onReceiveSuccess(String msg) {
                    Log.i(TAG, "msg:" + msg);
                    // A reply counts as success only if it is a devDeleteResp, echoes the same
                    // gateway id, control key and sub-device id, and has code 200. Any other reply
                    // is ignored without feedback, and a reply that fails to parse only prints its
                    // stack trace.
                    if (!TextUtils.isEmpty(msg)) {
                        try {
                            if (TextUtils.equals(new JSONObject(msg).getString("action"), "devDeleteResp")
                                    && TextUtils.equals(new JSONObject(msg).getJSONObject("params").getString("devTid"), deviceBean.getGateWaySubDeviceBean().getParentId())
                                    && TextUtils.equals(new JSONObject(msg).getJSONObject("params").getString("ctrlKey"), deviceBean.getCtrlKey())
                                    && TextUtils.equals(new JSONObject(msg).getJSONObject("params").getString("subDevTid"), deviceBean.getGateWaySubDeviceBean().getDevTid())
                                    && new JSONObject(msg).getInt("code") == 200
                                    ) {
                                // The toast, event post and finish are run on the UI thread
                                // because the code does not assume the listener is called there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toastor.showSingletonToast(getString(R.string.success_delete_device));
                                        EventBus.getDefault().post(new RefreshEvent(1));
                                        finish();
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onReceiveTimeout() {
                    Log.i(TAG, "msg:超时");

                    // A timeout shows only the generic failure text, since there is no error code
                    // to append.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastor.showSingletonToast(getString(R.string.fail_delete_device));
                        }
                    });

                }
            }, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delete_oauth() {

        // Called for non-owners: it removes the current user's authorization from the owner's
        // device, so the device disappears for this user only.
        hekrUserAction.cancelOAuth(deviceBean.getOwnerUid(), deviceBean.getCtrlKey(), hekrUserAction.getUserId(), deviceBean.getDevTid(), new HekrUser.CancelOAuthListener() {
            @Override
            public void CancelOAuthSuccess() {
                toastor.showSingletonToast(getString(R.string.success_delete_device));
                EventBus.getDefault().post(new RefreshEvent(1));

                finish();
            }

            @Override
            public void CancelOauthFail(int errorCode) {
                toastor.showSingletonToast(getString(R.string.fail_delete_device) + errorCode);

            }
        });
    }

    /**
     * The device's product key, binary type and version go to the server, and each of the three
     * callbacks sets the update text and the refresh icon and then closes the progress. Update
     * available: text shown, icon hidden. Up to date: both hidden. Failure: only the retry icon is
     * shown.
     */
    private void checkUpdate() {
        hekrUserAction.checkFirmwareUpdate(deviceBean.getDevTid(), deviceBean.getProductPublicKey(), deviceBean.getBinType(), deviceBean.getBinVersion(), new HekrUser.CheckFwUpdateListener() {
            @Override
            public void checkNotNeedUpdate() {
                tv_update.setVisibility(View.GONE);
                img_refresh.setVisibility(View.GONE);
                dismissDialog();
            }

            @Override
            public void checkNeedUpdate(FirmwareBean firmwareBean) {
                tv_update.setVisibility(View.VISIBLE);
                // An offline device shows the update notice in the normal text color, and an
                // online one in a fixed accent color.
                if (!deviceBean.isOnline())
                    tv_update.setTextColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.text_color));
                else
                    tv_update.setTextColor(Color.parseColor("#f56735"));
                img_refresh.setVisibility(View.GONE);
                dismissDialog();
            }

            @Override
            public void checkFail(int errorCode) {
                tv_update.setVisibility(View.GONE);
                img_refresh.setVisibility(View.VISIBLE);
                dismissDialog();
            }
        });

    }

    /**
     * Null-safe because customProgress is never created for sub-devices.
     */
    private void dismissDialog() {
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }
}
