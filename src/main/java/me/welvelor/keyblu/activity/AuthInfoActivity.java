/*
 * Lists who may use a device. The device comes from the sticky DeviceEvent, and the screen closes
 * with a toast if there is none. The owner line is shown at once, and the grant list is then
 * fetched from the cloud with the device's devTid and ctrlKey. On success, grants is refilled in
 * place for the adapter, the owner's display name is taken from any grant the owner gave, and the
 * empty text is toggled. On failure, the empty text and an error toast are shown. Every name
 * passes through who, which prefers "me" for the signed-in user.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 验证列表: the authorisations on the device as the cloud reports them; the owner sees every grant,
 * a user who was granted the device sees its own.
 */
public class AuthInfoActivity extends BaseActivity {

    private TextView tv_owner, tv_empty;
    private ListView lv_auth;
    /**
     * The adapter holds this list itself, so it is only cleared and refilled, never replaced.
     */
    private final List<OAuthBean> grants = new ArrayList<>();
    private CommonAdapter<OAuthBean> adapter;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    /**
     * The signed-in user's id. who compares against it, and it must be set before the first call
     * to who.
     */
    private String me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_info);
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
        tv_owner = findViewById(R.id.tv_auth_owner);
        tv_empty = findViewById(R.id.tv_auth_empty);
        lv_auth = findViewById(R.id.lv_auth);
    }

    @Override
    protected void initData() {
        toastor = new Toastor(this);
        hekrUserAction = HekrUserAction.getInstance(this);
        // A sticky event stays on the bus after it is posted, so this screen reads the device
        // chosen on an earlier screen without an intent extra.
        DeviceEvent event = EventBus.getDefault().getStickyEvent(DeviceEvent.class);
        final DeviceBean deviceBean = event == null ? null : event.getDeviceBean();
        if (deviceBean == null) {
            toastor.showSingletonToast(R.string.activity_webView_not_useful_device);
            finish();
            return;
        }
        me = hekrUserAction.getUserId();
        final String ownerUid = deviceBean.getOwnerUid();
        // The owner's name is not known until the grant list arrives, so this first shows "me" or
        // the raw uid.
        tv_owner.setText(getString(R.string.auth_info_owner, who(ownerUid, null)));
        adapter = new CommonAdapter<OAuthBean>(this, R.layout.layout_auth_info_item, grants) {
            @Override
            public void convert(ViewHolder holder, OAuthBean bean) {
                holder.setText(R.id.tv_name, who(bean.getGrantee(), bean.getGranteeName()));
                holder.setText(R.id.tv_grantor, getString(R.string.auth_info_grantor,
                        who(bean.getGrantor(), bean.getGrantorName())));
                holder.setText(R.id.tv_time, DateFormat.format("yyyy-MM-dd HH:mm", bean.getCreateTime()).toString());
            }
        };
        lv_auth.setAdapter(adapter);
        final CustomProgress customProgress = CustomProgress.show(this, true, null);
        hekrUserAction.getOAuthList(deviceBean.getDevTid(), deviceBean.getCtrlKey(), new HekrUser.GetOAuthListener() {
            @Override
            public void getOAuthListSuccess(List<OAuthBean> list) {
                customProgress.dismiss();
                // Clears before adding, so a second answer replaces the first, and a null list
                // leaves the screen empty.
                grants.clear();
                if (list != null) {
                    grants.addAll(list);
                }
                // The owner's name comes with the grants it gave (grantor = owner).
                for (OAuthBean bean : grants) {
                    // If the owner granted more than once, the last matching grant sets the name.
                    // If the owner granted nothing, the line keeps the uid from the first pass.
                    if (TextUtils.equals(bean.getGrantor(), ownerUid)) {
                        tv_owner.setText(getString(R.string.auth_info_owner, who(ownerUid, bean.getGrantorName())));
                    }
                }
                adapter.notifyDataSetChanged();
                // The empty text shows only when the cloud returned no grants.
                tv_empty.setVisibility(grants.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void getOAuthListFail(int errorCode) {
                customProgress.dismiss();
                // After a failure the list keeps whatever it held, which is nothing on first load.
                tv_empty.setVisibility(View.VISIBLE);
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    /** "me" for the signed-in user, else the name from the cloud's answer, else the uid. */
    private String who(String uid, String name) {
        // TextUtils.equals accepts nulls, so a missing uid does not throw here.
        if (TextUtils.equals(uid, me)) {
            return getString(R.string.auth_info_me);
        }
        // A null or empty name falls back to the uid.
        return TextUtils.isEmpty(name) ? uid : name;
    }
}
