/*
 * Shows the signed-in user's profile screen and sends taps on its rows to other screens. The
 * profile screen covers the avatar, name, age, gender, account, city, account protection and
 * linked third-party accounts. initView finds the views and registers with the event bus. initData
 * wires the click listeners, seeds profileBean from the cached profile, and asks whether the phone
 * account is protected. Each onResume and each RefreshEvent with tag 2 fetch the profile again; a
 * successful fetch replaces profileBean and redraws the screen through updateUI. Logging out ends
 * the session, stops push delivery, clears notifications and the sticky alert, then finishes.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.igexin.sdk.PushManager;
import com.litesuits.common.assist.Toastor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.hekrsdk.event.LogoutEvent;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.broadcast.PushReceiver;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.ui.CircleImageView;
import me.welvelor.keyblu.util.HekrCommandUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PersonalCenterActivity";

    @BindView(R.id.img_bind_qq)
    ImageView img_bind_qq;
    @BindView(R.id.img_bind_wechat)
    ImageView img_bind_wechat;
    @BindView(R.id.img_bind_sina)
    ImageView img_bind_sina;
    @BindView(R.id.img_bind_twitter)
    ImageView img_bind_twitter;
    @BindView(R.id.img_bind_google)
    ImageView img_bind_google;
    @BindView(R.id.img_bind_facebook)
    ImageView img_bind_facebook;

    @BindView(R.id.tv_security)
    TextView tv_security;
    @BindView(R.id.tv_status)
    TextView tv_status;
    @BindView(R.id.tv_user_location)
    TextView tv_user_location;

    private Toolbar toolbar;
    private RelativeLayout user_security, user_status, user_name, user_bind;

    private HekrUserAction hekrUserAction;

    private CircleImageView circleImageView;
    private TextView tv_user_name, tv_user_age, tv_user_account, tv_logout;
    private ImageView img_user_sex;
    private DisplayImageOptions options;

    /**
     * Set only by the protection check's success callback. It stays false while the check is
     * pending, when it fails, or when there is no phone number, so the security row then opens in
     * set-up mode.
     */
    private boolean isSecurityAccount = false;
    /**
     * Starts as the cached profile and is replaced by each profile request that succeeds; the
     * name and status rows read it.
     */
    private ProfileBean profileBean;

    private Toastor toastor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
    }

    @Override
    protected void initData() {


        // On Lollipop and later finishAfterTransition plays any shared-element transition back in
        // reverse before closing; older versions simply finish.
        toolbar.setNavigationIcon(R.drawable.ic_left_white);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PersonalCenterActivity.this.finishAfterTransition();
                } else {
                    finish();
                }
            }
        });

        // Avatar images are cached in memory and on disk. RGB_565 stores two bytes per pixel
        // instead of four, which halves bitmap memory at the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Every view registered here reports to this activity's onClick, which dispatches on the
        // view id.
        user_name.setOnClickListener(this);
        user_security.setOnClickListener(this);
        user_status.setOnClickListener(this);
        user_bind.setOnClickListener(this);
        circleImageView.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        tv_user_name.setOnClickListener(this);
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        // Seeding from the cache lets the name and status rows decide on phone and email before
        // the first profile request returns.
        profileBean = hekrUserAction.getUserCache();

        String phoneNumber = hekrUserAction.getUserCache().getPhoneNumber();

        // The protection check is keyed on the phone number, so an account without one has the
        // security row hidden and never runs the check.
        if (TextUtils.isEmpty(phoneNumber)) {
            user_security.setVisibility(View.GONE);
        } else {
            hekrUserAction.isSecurityAccount(phoneNumber, new HekrUser.IsSecurityAccountListener() {
                @Override
                public void checkSuccess(boolean isSecurity) {
                    isSecurityAccount = isSecurity;
                    Drawable arrow = ContextCompat.getDrawable(PersonalCenterActivity.this, R.drawable.ic_right);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so each
                    // icon is first sized to its minimum width and height.
                    arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
                    // A protected account shows its text in the normal colour with only the arrow.
                    // An unprotected one uses the accent colour with an error icon on the left and
                    // the arrow on the right.
                    if (isSecurity) {
                        tv_security.setText(R.string.user_center_protected);
                        tv_security.setTextColor(ContextCompat.getColor(PersonalCenterActivity.this, R.color.text_color));
                        tv_security.setCompoundDrawables(null, null, arrow, null);
                    } else {
                        tv_security.setText(R.string.user_center_unprotected);
                        tv_security.setTextColor(ContextCompat.getColor(PersonalCenterActivity.this, R.color.colorAccent));
                        Drawable errorIcon = ContextCompat.getDrawable(PersonalCenterActivity.this, R.drawable.ic_error);
                        errorIcon.setBounds(0, 0, errorIcon.getMinimumWidth(), errorIcon.getMinimumHeight());
                        tv_security.setCompoundDrawables(errorIcon, null, arrow, null);
                    }
                }

                // A failed check leaves the row as the layout drew it and leaves isSecurityAccount
                // false.
                @Override
                public void checkFail(int errorCode) {
                }
            });
        }

    }

    @Override
    protected void initView() {
        // bind fills the @BindView fields, such as tv_user_location read at the end of this
        // method, and wires the @OnClick ids. The event-bus registration here is paired with
        // unregister in onDestroy.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        toolbar = findViewById(R.id.toolbar);

        user_security = findViewById(R.id.user_center_security);
        user_status = findViewById(R.id.user_center_status);
        user_name = findViewById(R.id.user_center_user_name);
        user_bind = findViewById(R.id.user_center_bind);
        circleImageView = findViewById(R.id.img_user_icon);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_user_age = findViewById(R.id.tv_user_age);
        img_user_sex = findViewById(R.id.img_user_sex);
        tv_user_account = findViewById(R.id.tv_user_account);

        tv_logout = findViewById(R.id.tv_logout);

        AppCompatTextView tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText("");
        }

        // Shows the city cached in SpCache. When none is stored, the fallback text depends on
        // whether HekrCodeUtil.getLanguage returns 1.
        tv_user_location.setText(SpCache.getString("Hekr_city", HekrCodeUtil.getLanguage(this)==1?"北京":"New York"));
    }

    @OnClick({R.id.tv_user_age, R.id.tv_user_location, R.id.tv_user_name})
    @Override
    public void onClick(View v) {
        // Avatar, name, age and location all open UserInformationActivity. On Jelly Bean and later
        // the avatar and name views travel as shared elements named "user_logo" and "user_name";
        // the transition only pairs them with views in the next screen that carry the same names.
        switch (v.getId()) {
            case R.id.img_user_icon:
            case R.id.tv_user_name:
            case R.id.tv_user_age:
            case R.id.tv_user_location:
                Intent intent = new Intent(this, UserInformationActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            Pair.create(circleImageView, "user_logo"),
                            Pair.create(tv_user_name, "user_name"));

                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                }

                break;
            case R.id.tv_logout:
                // Only the positive button acts; the negative button has a null listener, so it
                // just dismisses the dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.app_name));
                alert.setMessage(getString(R.string.logout));
                alert.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The order is: end the session, announce LogoutEvent(true) to other
                        // subscribers, turn off push, and unbind this user's push alias. Then it
                        // clears shown notifications and drops the sticky DeviceAlertEvent so no
                        // later subscriber receives a stale alert, and finishes.
                        hekrUserAction.userLogout();
                        EventBus.getDefault().post(new LogoutEvent(true));
                        PushManager.getInstance().turnOffPush(PersonalCenterActivity.this);
                        // retry the alias unbinding once if the first attempt fails
                        if (!PushManager.getInstance().unBindAlias(PersonalCenterActivity.this, hekrUserAction.getUserId(), true)) {
                            PushManager.getInstance().unBindAlias(PersonalCenterActivity.this, hekrUserAction.getUserId(), true);
                        }

                        PushReceiver.clearAllNotify(MyApplication.context);
                        EventBus.getDefault().removeStickyEvent(DeviceAlertEvent.class);
                        finish();
                    }
                });
                alert.setNegativeButton(getString(R.string.negative_button), null).create().show();
                break;
            // With neither a phone number nor an email on the profile, the name row opens
            // OAuthBindActivity; if either is present it opens ChangeBindActivity.
            case R.id.user_center_user_name:

                //修改绑定
                if (TextUtils.isEmpty(profileBean.getPhoneNumber()) && TextUtils.isEmpty(profileBean.getEmail())) {
                    start(OAuthBindActivity.class);
                } else {
                    start(ChangeBindActivity.class);
                }
                break;
            case R.id.user_center_status:

                // Resetting the password needs a phone number or email. Without either, the user
                // gets a toast asking them to bind one, and no screen opens.
                if (TextUtils.isEmpty(profileBean.getPhoneNumber()) && TextUtils.isEmpty(profileBean.getEmail())) {
                    toastor.showSingletonToast(getString(R.string.bind_manage_please_bind_tips));
                } else {
                    start(ResetPwdActivity.class);
                }

                break;
            case R.id.user_center_security:
                Intent securityIntent = new Intent(this, SecurityActivity.class);
                // isSecurityAccount reflects the last completed check; if that check has not
                // answered yet, the screen opens in change mode.
                if (isSecurityAccount) {
                    // A protected account checks its answers before changing them; an unprotected
                    // one sets them at once.
                    securityIntent.putExtra(SecurityActivity.INTENT_SECURITY_TYPE, SecurityActivity.INTENT_TYPE_CHECK);
                } else {
                    securityIntent.putExtra(SecurityActivity.INTENT_SECURITY_TYPE, SecurityActivity.INTENT_TYPE_CHANGE);
                }
                startActivity(securityIntent);
                break;
            case R.id.user_center_bind:
                start(BindManageActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the given activity with a plain intent and no extras.
     */
    private void start(Class c) {
        startActivity(new Intent(this, c));
    }


    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // The request is asynchronous. On success it replaces profileBean so later row taps see
        // fresh phone and email values, loads the avatar only when its URL is non-empty (otherwise
        // the current image stays), and redraws the text. On failure it only logs the message
        // mapped from the error code, and the screen keeps its old values.
        hekrUserAction.getProfile(new HekrUser.GetProfileListener() {
            @Override
            public void getProfileSuccess(ProfileBean bean) {
                profileBean = bean;
                //获取成功后，更新头像和文字
                String img_logo = bean.avatarUrl();
                if (!TextUtils.isEmpty(img_logo)) {
                    ImageLoader.getInstance().displayImage(img_logo, circleImageView, options);
                }
                updateUI(bean);
            }

            @Override
            public void getProfileFail(int errorCode) {
                Log.e(TAG, "getProfileFail: " + HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }


    @Subscribe
    public void onEvent(RefreshEvent event) {
        // Only refresh tag 2 triggers a new profile fetch; other tags are ignored here.
        switch (event.getRefreshTag()) {
            case 2:
                Log.d(TAG, "onEvent: 刷新刷新");
                getUserInfo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in initView, so no RefreshEvent reaches a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * All six third-party icons are first reset to their unlinked images. Without this, an account
     * unlinked since the last refresh would keep its highlight, because the loop below only ever
     * turns icons on.
     */
    private void updateUI(ProfileBean profileBean) {
        //重置三方登录图标状态
        img_bind_qq.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_qq));
        img_bind_wechat.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_wechat));
        img_bind_sina.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_weibo));
        img_bind_twitter.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_twitter));
        img_bind_google.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_google));
        img_bind_facebook.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_facebook));

        // The name is overwritten only when the last name is non-empty, so a blank value keeps
        // whatever text was shown before.
        if (!TextUtils.isEmpty(profileBean.getLastName())) {
            tv_user_name.setText(profileBean.getLastName());
        }
        // An empty age falls back to "21", which is inserted into the user_age format string.
        tv_user_age.setText(getString(R.string.user_age, TextUtils.isEmpty(profileBean.getAge()) ? "21" : profileBean.getAge()));

        // Only a gender exactly equal to "MAN" shows the man icon; any other value, including null
        // or lower case, shows the woman icon.
        img_user_sex.setImageDrawable(TextUtils.equals("MAN", profileBean.getGender()) ?
                ContextCompat.getDrawable(this, R.mipmap.ic_user_center_man) :
                ContextCompat.getDrawable(this, R.mipmap.ic_user_center_woman));
        // With neither phone nor email, both the status and account rows show the unset text.
        // Otherwise the phone number wins over the email; for example, an empty phone and a set
        // email shows the email.
        if (TextUtils.isEmpty(profileBean.getPhoneNumber()) && TextUtils.isEmpty(profileBean.getEmail())) {
            tv_status.setText(R.string.user_center_unset);
            tv_user_account.setText(R.string.user_center_unset);
        } else {
            tv_status.setText("");
            tv_user_account.setText(TextUtils.isEmpty(profileBean.getPhoneNumber()) ? profileBean.getEmail() : profileBean.getPhoneNumber());
        }

        //更新三方登录图标状态
        List<String> thirdAccounts = profileBean.getThirdAccount();
        // Each entry must match one of the six names exactly and in upper case. Unknown names are
        // skipped, and a repeated name just sets the same icon again.
        if (!thirdAccounts.isEmpty()) {
            for (String account : thirdAccounts) {
                switch (account) {
                    case "QQ":
                        img_bind_qq.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_qq_focus));
                        break;
                    case "WECHAT":
                        img_bind_wechat.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_wechat_focus));
                        break;
                    case "SINA":
                        img_bind_sina.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_weibo_focus));
                        break;
                    case "TWITTER":
                        img_bind_twitter.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_twitter_focus));
                        break;
                    case "GOOGLE":
                        img_bind_google.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_google_focus));
                        break;
                    case "FACEBOOK":
                        img_bind_facebook.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_user_center_facebook_focus));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume shows changes made in the screens opened from here, such as
        // user info, binding or password, as soon as the user returns.
        getUserInfo();
    }
}
