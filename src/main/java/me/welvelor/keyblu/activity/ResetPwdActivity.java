/*
 * Validates three password fields locally, and only then sends the old and new password to
 * HekrUserAction.changePassword while a progress dialog is shown. The checks run in a fixed order:
 * both required fields present, the two new entries equal, then the Validator rule. The first
 * failure shows its toast and stops. On success the screen closes; on failure HekrCommandUtil
 * turns the error code into a message and the user can retry.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.litesuits.common.assist.Toastor;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

/**
 * Changes the password of the logged-in account: the current password, then the new one twice,
 * under the same rule as login and reset.
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The three inputs are the current password, the new password, and its confirmation.
     */
    private EditText et_old_pwd, et_pwd_1, et_pwd_2;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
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
        et_old_pwd = findViewById(R.id.et_old_pwd);
        et_pwd_1 = findViewById(R.id.et_pwd_1);
        et_pwd_2 = findViewById(R.id.et_pwd_2);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
    }

    @Override
    public void onClick(View v) {
        // Fields are trimmed, so a password is never sent with surrounding spaces, and an entry of
        // only spaces counts as empty.
        String oldPwd = et_old_pwd.getText().toString().trim();
        String newPwd = et_pwd_1.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            toastor.showSingletonToast(R.string.full_info);
            return;
        }
        // The confirmation is trimmed the same way, so "abc123 " matches "abc123". An empty
        // confirmation fails here, because newPwd is already known to be non-empty.
        if (!TextUtils.equals(newPwd, et_pwd_2.getText().toString().trim())) {
            toastor.showSingletonToast(R.string.same_new_new);
            return;
        }
        // The rule is checked on the new password only. The old one is sent as typed, apart from
        // trimming.
        if (!Validator.isPwdNumber(newPwd)) {
            toastor.showSingletonToast(R.string.pwd_least_six_number);
            return;
        }
        // The dialog is kept in a field so that either callback can dismiss it.
        customProgress = CustomProgress.show(this, false, null);
        hekrUserAction.changePassword(oldPwd, newPwd, new HekrUser.ChangePwdListener() {
            @Override
            public void changeSuccess() {
                customProgress.dismiss();
                toastor.showSingletonToast(R.string.change_pwd_success);
                // The screen closes only on success. On failure the fields keep their values for
                // another try.
                finish();
            }

            @Override
            public void changeFail(int errorCode) {
                customProgress.dismiss();
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }
}
