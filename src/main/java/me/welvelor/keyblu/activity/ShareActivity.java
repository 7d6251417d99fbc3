/*
 * Handles owner-side sharing of the one device taken from the sticky DeviceEvent; without that
 * event the screen closes at once. initData requests a share token and draws it as a QR bitmap.
 * onResume reloads the grant list into the adapter, and each row offers revoke behind a
 * confirmation dialog. A successful revoke reloads the list from the server. Every server call
 * uses the device's devTid and ctrlKey, and failures are shown as toasts through HekrCommandUtil.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.litesuits.common.assist.Toastor;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 分享列表 (owner only): a share code shown as a QR image for another user to scan in
 * AddDeviceActivity, and the users who hold grants on the device, each with a revoke button.
 */
public class ShareActivity extends BaseActivity {

    /**
     * QR_SIZE is the requested width and height, in pixels, of the encoded matrix, including its
     * margin.
     */
    private static final int QR_SIZE = 480;
    private ImageView img_qr;
    private TextView tv_empty;
    private ListView lv_users;
    /**
     * This list backs the adapter. loadGrants is the only place that changes it, and it calls
     * notifyDataSetChanged afterwards.
     */
    private final List<OAuthBean> grants = new ArrayList<>();
    private CommonAdapter<OAuthBean> adapter;
    private HekrUserAction hekrUserAction;
    private DeviceBean deviceBean;
    private Toastor toastor;
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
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
        img_qr = findViewById(R.id.img_share_qr);
        tv_empty = findViewById(R.id.tv_share_empty);
        lv_users = findViewById(R.id.lv_share_users);
        // A tap on the code asks for a fresh one.
        img_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCode();
            }
        });
    }

    @Override
    protected void initData() {
        toastor = new Toastor(this);
        hekrUserAction = HekrUserAction.getInstance(this);
        // getStickyEvent reads the last posted DeviceEvent without consuming it, so the device is
        // whichever one was posted last before this screen opened.
        DeviceEvent event = EventBus.getDefault().getStickyEvent(DeviceEvent.class);
        deviceBean = event == null ? null : event.getDeviceBean();
        // Returning here leaves deviceBean null. onResume checks for that, so no grant load starts
        // for a closing screen.
        if (deviceBean == null) {
            toastor.showSingletonToast(R.string.activity_webView_not_useful_device);
            finish();
            return;
        }
        adapter = new CommonAdapter<OAuthBean>(this, R.layout.layout_share_item, grants) {
            @Override
            public void convert(ViewHolder holder, final OAuthBean bean) {
                // The row falls back to the grantee id when no display name is set.
                holder.setText(R.id.tv_name, TextUtils.isEmpty(bean.getGranteeName()) ? bean.getGrantee() : bean.getGranteeName());
                // DateFormat.format renders the creation time as year-month-day hour:minute.
                holder.setText(R.id.tv_time, DateFormat.format("yyyy-MM-dd HH:mm", bean.getCreateTime()).toString());
                View revoke = holder.getView(R.id.btn_revoke);
                // The listener is set on every bind because list rows are recycled. Setting it
                // again ties the button to this position's bean rather than an earlier one.
                revoke.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRevoke(bean);
                    }
                });
            }
        };
        lv_users.setAdapter(adapter);
        createCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grants accepted elsewhere (the push dialog) show up when the user comes back.
        if (deviceBean != null) {
            loadGrants();
        }
    }

    private void createCode() {
        // The dialog is kept in a field so dismissDialog can close it from either callback.
        customProgress = CustomProgress.show(this, true, null);
        hekrUserAction.oAuthCreateCode(deviceBean.getDevTid(), deviceBean.getCtrlKey(), new HekrUser.CreateOAuthQRCodeListener() {
            @Override
            public void createSuccess(String token) {
                dismissDialog();
                // AddDeviceActivity reads only the query: action=rauth sends the token to registerAuth.
                Bitmap bitmap = createQRImage(ConstantsUtil.getUrl() + "/rauth?action=rauth&token=" + token);
                // When encoding fails and the bitmap is null, the previous code stays on screen.
                if (bitmap != null) {
                    img_qr.setImageBitmap(bitmap);
                }
            }

            @Override
            public void createFail(int errorCode) {
                dismissDialog();
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    private void loadGrants() {
        hekrUserAction.getOAuthList(deviceBean.getDevTid(), deviceBean.getCtrlKey(), new HekrUser.GetOAuthListener() {
            @Override
            public void getOAuthListSuccess(List<OAuthBean> list) {
                // The list is cleared before adding, so repeated loads from onResume or after a
                // revoke do not duplicate rows. A null list counts as empty.
                grants.clear();
                if (list != null) {
                    grants.addAll(list);
                }
                adapter.notifyDataSetChanged();
                // The empty text shows only when the server returned no grants.
                tv_empty.setVisibility(grants.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void getOAuthListFail(int errorCode) {
                // When the load fails, the previously shown list stays as it was.
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    private void confirmRevoke(final OAuthBean bean) {
        // The message names the grantee the same way the row does, falling back to the id.
        new AlertDialog.Builder(this).setTitle(R.string.share_revoke)
                .setMessage(getString(R.string.share_revoke_tip, TextUtils.isEmpty(bean.getGranteeName()) ? bean.getGrantee() : bean.getGranteeName()))
                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revoke(bean);
                    }
                }).setNegativeButton(R.string.negative_button, null).create().show();
    }

    /**
     * The owner cancels another user's grant: its own uid as owner, the grantee's uid as the user.
     */
    private void revoke(final OAuthBean bean) {
        hekrUserAction.cancelOAuth(deviceBean.getOwnerUid(), deviceBean.getCtrlKey(), bean.getGrantee(), deviceBean.getDevTid(), new HekrUser.CancelOAuthListener() {
            @Override
            public void CancelOAuthSuccess() {
                toastor.showSingletonToast(R.string.share_revoke_success);
                // The list is fetched again rather than the row being removed locally, so it
                // matches the server after the revoke.
                loadGrants();
            }

            @Override
            public void CancelOauthFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    private Bitmap createQRImage(String text) {
        try {
            // MARGIN 1 asks for a one-module quiet zone, narrower than the encoder's default,
            // which leaves more of the image for the code.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            // The matrix can be larger than QR_SIZE when the code needs more modules than fit, so
            // the bitmap takes the matrix's real width and height.
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are filled row by row, so module (x, y) goes to index y * width + x.
                    // For example, x 3 and y 2 in a 480-wide matrix land at index 963.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This does nothing when no dialog has been created yet.
     */
    private void dismissDialog() {
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }
}
