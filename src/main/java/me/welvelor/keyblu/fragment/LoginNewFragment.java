/*
 * Login screen that prefills the account name, checks the typed account and password, and signs in
 * through hekrUserAction. The name comes from the cached "uname" entry, from the "user_mess"
 * argument, or later from IsLogin events posted on EventBus. After a successful login it starts a
 * security check for mobile accounts. If a third-party account was stored for the same name, it
 * binds that account before calling pushAndStart. On failure it shows the mapped error text, or
 * offers to resend a verification email. EventBus registration in initView is undone in onDestroy,
 * so the two calls must stay paired.
 */
package me.welvelor.keyblu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.ForgotPwdActivity;
import me.welvelor.keyblu.activity.SecurityActivity;
import me.welvelor.keyblu.event.IsLogin;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.util.HekrAlert;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginNewFragment extends BaseFragment {
    @BindView(R.id.et_user_name)
    EditText et_user_name;
    @BindView(R.id.et_pwd)
    EditText et_pwd;

    @BindView(R.id.ti_cbstatus)
    CheckBox cbstatus;

    @Override
    protected void initView() {
        // Registering here is what lets onEvent receive IsLogin posts; it stays active until
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        cbstatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The password variation alone, with no input class, shows the text; adding the
                // text class masks it again.
                if (isChecked){
                    //设置EditText的密码为可见的
                    et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    //设置PassWordEditText的密码为隐藏的
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    @Override
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fra_loginnew, container, false);
    }

    @Override
    protected void initData() {
        // With no arguments, or with type 1, the cached "uname" is used. Any other type uses the
        // "user_mess" argument, which defaults to an empty field when the key is absent.
        if (getArguments() == null) {
            et_user_name.setText(SpCache.getString("uname", ""));
        } else {
            if (getArguments().getInt("type") == 1) {
                et_user_name.setText(SpCache.getString("uname", ""));
            } else {
                et_user_name.setText(getArguments().getString("user_mess", ""));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Butter Knife routes clicks on all three ids to this one handler, and the switch picks the
     * action by view id.
     */
    @OnClick({R.id.iv_back, R.id.btn_login, R.id.tv_reset_pwd})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.btn_login:
                btn_login();
                break;
            case R.id.tv_reset_pwd:
                Intent intent = new Intent(getActivity(), ForgotPwdActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
        }
    }

    private void btn_login() {
        // Both fields are trimmed first, so a name typed as "  " is treated as empty and stops at
        // the first check.
        final String userName = et_user_name.getText().toString().trim();
        final String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(userName)||TextUtils.isEmpty(pwd)) {
            toastor.showSingletonToast(getString(R.string.input_username));
            return;
        }
        // The account must pass either the mobile or the email test in Validator. For example,
        // "abc" fails both and shows error_user_name without contacting the server.
        if (!Validator.isMobile(userName) && !Validator.isEmail(userName)) {
            toastor.showSingleLongToast(R.string.error_user_name);
            return;
        }

        if (!Validator.isPwdNumber(pwd)){
            toastor.showSingletonToast(getString(R.string.pwd_least_six_number));
            return;
        }
        // customProgress is dismissed in loginFail and bindFail, but on the paths that reach
        // pushAndStart without a bind failure it is not dismissed here.
        customProgress = CustomProgress.show(getActivity(), false, null);
        hekrUserAction.login(userName, pwd, new HekrUser.LoginListener() {
            @Override
            public void loginSuccess(String token) {
                //登陆成功
                user_Name = userName;
                // The security check runs alongside the bind flow below and does not wait for it;
                // it only acts for mobile numbers.
                security(userName);
                String temp_bind_email = SpCache.getString("temp_account", "");
                String temp_bind_token = SpCache.getString("temp_bind_token", "");
                if (TextUtils.equals(userName, temp_bind_email) && !TextUtils.isEmpty(temp_bind_token)) {
                    //绑定暂存的第三方登录帐号
                    hekrUserAction.bindOAuth(temp_bind_token, new HekrUser.BindOAuthListener() {
                        @Override
                        public void bindSuccess() {
                            // Both cached entries are cleared on success and on failure, so each
                            // stored bind is attempted once.
                            SpCache.putString("temp_account", "");
                            SpCache.putString("temp_bind_token", "");
                            toastor.showSingletonToast(getString(R.string.bind_success));
                            pushAndStart();
                        }

                        @Override
                        public void bindFail(int errorCode) {
                            SpCache.putString("temp_account", "");
                            SpCache.putString("temp_bind_token", "");
                            toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
                            customProgress.dismiss();
                            pushAndStart();
                        }
                    });
                } else {
                    pushAndStart();
                }

            }

            @Override
            public void loginFail(int errorCode) {
                //登陆失败
                customProgress.dismiss();
                // Error code 3400009 opens a dialog offering to resend the verification email.
                // Choosing the negative button just closes the dialog, and every other code shows
                // a toast instead.
                if (errorCode == 3400009) {
                    //重新发送邮箱验证链接
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.email_registered))
                            .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A fresh progress dialog is shown because the login one was
                                    // already dismissed at the start of loginFail.
                                    customProgress = CustomProgress.show(getActivity(), false, null);
                                    hekrUserAction.reSendVerifiedEmail(userName, new HekrUser.ReSendVerifiedEmailListener() {
                                        @Override
                                        public void reSendVerifiedEmailSuccess() {
                                            customProgress.dismiss();
                                            HekrAlert.hekrAlert(getActivity(), getString(R.string.email_register_title), getString(R.string.email_register_success));
                                        }

                                        @Override
                                        public void reSendVerifiedEmailFail(int errorCode) {
                                            customProgress.dismiss();
                                            toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getString(R.string.negative_button), null)
                            .create().show();
                } else {
                    toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            }
        });
    }

    /**
     * Any IsLogin event overwrites whatever is in the name field, even text the user has already
     * typed.
     */
    @Subscribe
    public void onEvent(IsLogin event) {
        et_user_name.setText(event.getUser_mess());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Only mobile numbers are checked. When the result reports the account as not secure,
     * SecurityActivity is opened with INTENT_TYPE_START.
     */
    private void security(String phone) {
        if (Validator.isMobile(phone)) {
            hekrUserAction.isSecurityAccount(phone, new HekrUser.IsSecurityAccountListener() {
                @Override
                public void checkSuccess(boolean isSecurity) {
                    if (!isSecurity) {
                        Intent intent = new Intent(getActivity(), SecurityActivity.class);
                        intent.putExtra(SecurityActivity.INTENT_SECURITY_TYPE, SecurityActivity.INTENT_TYPE_START);
                        startActivity(intent);
                    }
                }

                // A failed check is ignored, so login continues without the security prompt.
                @Override
                public void checkFail(int errorCode) {
                }
            });
        }
    }
}
