package me.welvelor.keyblu.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.litesuits.common.assist.Toastor;

import java.util.UUID;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * Asks the cloud to send an SMS verification code. The user first types the characters of a
 * picture captcha; the captcha token the cloud gives for them lets it send the code to the phone,
 * and then the dialog closes and VerifyCodeSuccess.getToken receives that token. Any failure shows
 * its message and a new picture, because a captcha and its token are good for one try only.
 */
public class VerfyDialog implements View.OnClickListener {

    private boolean canceledOnTouchOutside;
    private AlertDialog dialog;
    private ImageView iv_captcha;
    private EditText et_captcha;
    private HekrUserAction hekrUserAction;
    private String phone;
    /**
     * 0 register, 1 upgrade of a third-party account, 2 reset password, 3 change the bound phone.
     */
    private int type;
    /**
     * Random id the current picture is registered under on the cloud.
     */
    private String rid;
    private VerifyCodeSuccess verifyCodeSuccess;
    private Toastor toastor;

    public VerfyDialog() {
        this(false);
    }

    /**
     * @param canceledOnTouchOutside whether a touch outside closes the dialog (the back key
     *                               always does)
     */
    public VerfyDialog(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * Builds the dialog for the phone and code type and loads its first picture; show() puts it
     * on screen.
     */
    public void showDiog(Activity activity, HekrUserAction hekrUserAction, String phone, int type) {
        this.hekrUserAction = hekrUserAction;
        this.phone = phone;
        this.type = type;
        toastor = new Toastor(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_verfy, null);
        iv_captcha = view.findViewById(R.id.iv_captcha);
        et_captcha = view.findViewById(R.id.et_captcha);
        iv_captcha.setOnClickListener(this);
        view.findViewById(R.id.btn_send_code).setOnClickListener(this);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_verfy_title)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        loadCaptcha();
    }

    public void show() {
        dialog.show();
    }

    public void setVerifyCodeSuccess(VerifyCodeSuccess verifyCodeSuccess) {
        this.verifyCodeSuccess = verifyCodeSuccess;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_captcha:
                loadCaptcha();
                break;
            case R.id.btn_send_code:
                sendCode();
                break;
        }
    }

    private void loadCaptcha() {
        rid = UUID.randomUUID().toString();
        et_captcha.setText("");
        hekrUserAction.getImgCaptcha(rid, new HekrUser.GetImgCaptchaListener() {
            @Override
            public void getImgCaptchaSuccess(Bitmap captcha) {
                iv_captcha.setImageBitmap(captcha);
            }

            @Override
            public void getImgCaptchaFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    private void sendCode() {
        String code = et_captcha.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            toastor.showSingletonToast(R.string.ui_verfy_empty);
            return;
        }
        hekrUserAction.checkCaptcha(rid, code, new HekrUser.CheckCaptchaListener() {
            @Override
            public void checkCaptchaSuccess(final String captchaToken) {
                hekrUserAction.getVerifyCode(phone, type, captchaToken, new HekrUser.GetVerifyCodeListener() {
                    @Override
                    public void getVerifyCodeSuccess() {
                        dialog.dismiss();
                        if (verifyCodeSuccess != null) {
                            verifyCodeSuccess.getToken(captchaToken);
                        }
                    }

                    @Override
                    public void getVerifyCodeFail(int errorCode) {
                        toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                        loadCaptcha();
                    }
                });
            }

            @Override
            public void checkCaptchaFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                loadCaptcha();
            }
        });
    }

    public interface VerifyCodeSuccess {
        void getToken(String tokenId);
    }
}
