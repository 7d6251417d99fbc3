/*
 * Registers a new account by phone or by email, using the toaster, user action and progress dialog
 * from BaseFragment. A get-code tap opens VerfyDialog for a mobile number, and when the dialog
 * reports success through getToken, a 60-second countdown locks the button. On a register tap, a
 * phone account first exchanges the typed code for a token with checkVerifyCode, then calls
 * registerByPhone with it, while an email account calls registerByEmail directly. Both calls
 * report to one shared listener that closes the progress dialog and, on success, opens the login
 * screen with the name.
 */
package me.welvelor.keyblu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.LoginNewActivity;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.VerfyDialog;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

/**
 * 注册账号: a phone number is confirmed with an SMS code before the account is made; an email
 * account is made at once and activated through the mail the cloud sends. Either way the login
 * screen opens next with the new account filled in.
 */
public class RegisterNewFragment extends BaseFragment implements View.OnClickListener, VerfyDialog.VerifyCodeSuccess {

    private EditText et_user_name, et_code, et_pwd_1, et_pwd_2;
    private TextView tv_get_code;
    private View layout_code;
    /**
     * One dialog is made in initData and reused for every code request.
     */
    private VerfyDialog dialog;
    private TimeCount timeCount;

    @Override
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_new, container, false);
    }

    @Override
    protected void initView() {
        View view = getView();
        et_user_name = view.findViewById(R.id.et_user_name);
        et_code = view.findViewById(R.id.et_code);
        et_pwd_1 = view.findViewById(R.id.et_pwd_1);
        et_pwd_2 = view.findViewById(R.id.et_pwd_2);
        tv_get_code = view.findViewById(R.id.tv_get_code);
        layout_code = view.findViewById(R.id.layout_code);
        tv_get_code.setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // An email account needs no code, so the code row is hidden while the name is an email.
        et_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The row is shown again as soon as the trimmed text stops passing the email
                // check.
                layout_code.setVisibility(Validator.isEmail(s.toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void initData() {
        dialog = new VerfyDialog();
        // 60000 ms in ticks of 1000 ms, so the button shows whole seconds left.
        timeCount = new TimeCount(60000, 1000);
    }

    @Override
    public void onClick(View v) {
        // The trimmed name is read once, so the code and register branches both check the same
        // value.
        String userName = et_user_name.getText().toString().trim();
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.tv_get_code:
                // Only a phone number gets a code, and an email name shows the error toast here.
                if (!Validator.isMobile(userName)) {
                    toastor.showSingleLongToast(R.string.error_user_name);
                    break;
                }
                // Type 0 asks for a registration code.
                dialog.showDiog(getActivity(), hekrUserAction, userName, 0);
                dialog.show();
                // The dialog calls getToken below through this listener once the code has been
                // sent.
                dialog.setVerifyCodeSuccess(this);
                break;
            case R.id.btn_register:
                register(userName);
                break;
        }
    }

    @Override
    public void getToken(String tokenId) {
        // The token passed in is not kept, since registration gets its own token later from
        // checkVerifyCode.
        toastor.showSingletonToast(getString(R.string.success_send));
        // While the countdown runs, onTick keeps the get-code button disabled.
        timeCount.start();
    }

    /**
     * Checks run in order: a phone or email, the password rule, both passwords equal, and for a
     * phone a typed code. The first failure shows a toast.
     */
    private void register(final String userName) {
        final String pwd = et_pwd_1.getText().toString().trim();
        if (!Validator.isMobile(userName) && !Validator.isEmail(userName)) {
            toastor.showSingleLongToast(R.string.error_user_name);
            return;
        }
        // The password rule lives in Validator.isPwdNumber, and the second field is only compared
        // after the first one passes.
        if (!Validator.isPwdNumber(pwd)) {
            toastor.showSingletonToast(getString(R.string.pwd_least_six_number));
            return;
        }
        if (!TextUtils.equals(pwd, et_pwd_2.getText().toString().trim())) {
            toastor.showSingletonToast(getString(R.string.same_new_new));
            return;
        }
        // The listener is shared by both paths, so each ends the same way with the progress dialog
        // dismissed.
        final HekrUser.RegisterListener registerListener = new HekrUser.RegisterListener() {
            @Override
            public void registerSuccess(String uid) {
                customProgress.dismiss();
                // The email check is run again here to choose between the mail dialog and a plain
                // toast.
                if (Validator.isEmail(userName)) {
                    // The account works once the link in the mail is opened.
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.email_register_title)
                            .setMessage(getString(R.string.email_register_success))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    toLogin(userName);
                                }
                            }).create().show();
                } else {
                    toastor.showSingletonToast(getString(R.string.register_success));
                    toLogin(userName);
                }
            }

            @Override
            public void registerFail(int errorCode) {
                customProgress.dismiss();
                toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        };
        // An email account skips the code, and whatever is in the code field is ignored.
        if (Validator.isEmail(userName)) {
            customProgress = CustomProgress.show(getActivity(), false, null);
            hekrUserAction.registerByEmail(userName, pwd, registerListener);
            return;
        }
        String code = et_code.getText().toString().trim();
        // An empty code is stopped before any network call, so no progress dialog is left open.
        if (TextUtils.isEmpty(code)) {
            toastor.showSingletonToast(R.string.null_code_pwd);
            return;
        }
        customProgress = CustomProgress.show(getActivity(), false, null);
        // The code is exchanged for a token, and the token makes the account.
        hekrUserAction.checkVerifyCode(userName, code, new HekrUser.CheckVerifyCodeListener() {
            @Override
            public void checkVerifyCodeSuccess(String phoneNumber, String verifyCode, String token, String expireTime) {
                // The progress dialog stays up through this second call, and registerListener
                // dismisses it.
                hekrUserAction.registerByPhone(userName, pwd, token, registerListener);
            }

            @Override
            public void checkVerifyCodeFail(int errorCode) {
                customProgress.dismiss();
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    /**
     * Opens the login screen with the new account in the name field and closes registration.
     */
    private void toLogin(String userName) {
        Intent intent = new Intent(getActivity(), LoginNewActivity.class);
        intent.putExtra("user_mess", userName);
        startActivity(intent);
        // Finishing the host activity means Back from the login screen doesn't return to this
        // form.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops later onTick and onFinish calls, which would otherwise change
        // tv_get_code after the fragment is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }

    /**
     * It is an inner class so its callbacks can reach tv_get_code.
     */
    class TimeCount extends CountDownTimer {

        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_get_code.setEnabled(false);
            // Example: with 59500 ms left, integer division gives 59, so the button reads "59s".
            tv_get_code.setText(TextUtils.concat(String.valueOf(millisUntilFinished / 1000), "s"));
        }

        @Override
        public void onFinish() {
            // The button is enabled again here, so the user can ask for a new code.
            tv_get_code.setText(getString(R.string.get_code));
            tv_get_code.setEnabled(true);
        }
    }
}
