/*
 * Changes the phone number or email bound to the account. Both buttons first check that the typed
 * account is a valid phone number or email. Get code then either opens VerfyDialog for a phone or
 * asks the cloud to email a code. Either success, reported through getToken or sendSuccess, goes
 * to codeSent, which starts a 60 s countdown on the button. OK sends the account and code to
 * changePhoneNumber or changeEmail, again chosen by the account's format. On success it posts a
 * refresh event and closes the screen.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.ui.VerfyDialog;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

import org.greenrobot.eventbus.EventBus;

/**
 * Binds a new phone number or email to the account. A code goes to the new phone (SMS through
 * VerfyDialog) or email, and the change is made with that code.
 */
public class ChangeBindActivity extends BaseActivity implements View.OnClickListener, VerfyDialog.VerifyCodeSuccess {

    private TextView tv_user_account, tv_get_code;
    private EditText et_user_name, et_code;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    private CustomProgress customProgress;
    private VerfyDialog dialog;
    /**
     * Counts down from 60 s after a code is sent and keeps the get-code button disabled until it
     * finishes.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bind);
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
        tv_user_account = findViewById(R.id.tv_user_account);
        tv_get_code = findViewById(R.id.tv_get_code);
        et_user_name = findViewById(R.id.et_user_name);
        et_code = findViewById(R.id.et_code);
        tv_get_code.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        dialog = new VerfyDialog();
        // 60000 ms in total, with a tick every 1000 ms.
        timeCount = new TimeCount(60000, 1000);
        // PersonalCenterActivity opens this screen only when a phone or an email is bound; the
        // phone is shown first.
        ProfileBean profileBean = hekrUserAction.getUserCache();
        tv_user_account.setText(getString(R.string.change_bind_current,
                TextUtils.isEmpty(profileBean.getPhoneNumber()) ? profileBean.getEmail() : profileBean.getPhoneNumber()));
    }

    @Override
    public void onClick(View v) {
        // The same account field is read for both buttons, so the check below guards both sending
        // a code and making the change.
        String account = et_user_name.getText().toString().trim();
        // An account that is neither a phone number nor an email stops both actions with the same
        // toast.
        if (!Validator.isMobile(account) && !Validator.isEmail(account)) {
            toastor.showSingleLongToast(R.string.error_user_name);
            return;
        }
        switch (v.getId()) {
            case R.id.tv_get_code:
                getCode(account);
                break;
            case R.id.btn_ok:
                String code = et_code.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    toastor.showSingletonToast(R.string.null_code_pwd);
                    break;
                }
                // change decides between phone and email by the account's format again, so a code
                // is always paired with the kind of account it was sent for.
                change(account, code);
                break;
        }
    }

    private void getCode(String account) {
        if (Validator.isMobile(account)) {
            // Type 3 asks for a code to change the bound phone.
            dialog.showDiog(this, hekrUserAction, account, 3);
            dialog.show();
            // The dialog reports success through getToken on this activity.
            dialog.setVerifyCodeSuccess(this);
        } else {
            hekrUserAction.sendEmailCode(account, new HekrUser.SendEmailListener() {
                @Override
                public void sendSuccess() {
                    codeSent();
                }

                @Override
                public void sendFail(int errorCode) {
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        }
    }

    @Override
    public void getToken(String tokenId) {
        // The dialog's step succeeded, and from here on the phone path matches the email path.
        codeSent();
    }

    /**
     * The code is on its way: a new one can be asked for after 60 s.
     */
    private void codeSent() {
        toastor.showSingletonToast(R.string.success_send);
        // The first onTick comes at once and disables the button, so a second code cannot be asked
        // for during the countdown.
        timeCount.start();
    }

    private void change(String account, String code) {
        customProgress = CustomProgress.show(this, false, null);
        HekrUser.ChangeBindListener listener = new HekrUser.ChangeBindListener() {
            @Override
            public void changeSuccess() {
                customProgress.dismiss();
                toastor.showSingletonToast(R.string.change_bind_success);
                // PersonalCenterActivity reloads the profile on tag 2.
                EventBus.getDefault().post(new RefreshEvent(2));
                finish();
            }

            @Override
            public void changeFail(int errorCode) {
                customProgress.dismiss();
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        };
        // The account is the trimmed text read when OK was pressed, so it must still match the
        // account the code was sent to.
        if (Validator.isMobile(account)) {
            hekrUserAction.changePhoneNumber(account, code, listener);
        } else {
            hekrUserAction.changeEmail(account, code, listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeCount != null) {
            // Cancelling stops ticks from updating the views of an activity that has already been
            // destroyed.
            timeCount.cancel();
        }
    }

    /**
     * A non-static inner class so that it can reach tv_get_code and getString.
     */
    class TimeCount extends CountDownTimer {

        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_get_code.setEnabled(false);
            // Whole seconds, rounded down: the first tick has just under 60000 ms left and shows
            // 59s.
            tv_get_code.setText(TextUtils.concat(String.valueOf(millisUntilFinished / 1000), "s"));
        }

        @Override
        public void onFinish() {
            // The label and the enabled state are restored together, and a new code can then be
            // asked for.
            tv_get_code.setText(getString(R.string.get_code));
            tv_get_code.setEnabled(true);
        }
    }
}
