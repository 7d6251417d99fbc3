/*
 * Second step of phone binding: it shows the phone number from its arguments and lets the user
 * request a code through VerfyDialog. After checkVerifyCode succeeds, it upgrades the account with
 * the phone number, stored password, code and token. When the dialog reports a sent code through
 * getToken, a 60-second countdown locks the get-code label. onDestroy cancels that countdown, and
 * a successful upgrade closes the activity.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.VerfyDialog;
import me.welvelor.keyblu.util.HekrCommandUtil;

public class OAuthBindPhoneFragment extends Fragment implements VerfyDialog.VerifyCodeSuccess {

    private static final String TAG = "InputUserNameFragment";

    private EditText et_code;
    private Button btn_ok;
    private Toastor toastor;
    private HekrUserAction hekrUserAction;
    private TextView tv_phone_number;
    private String pwd;
    private TextView tv_get_code;
    private String phone;
    private TimeCount timeCount;
    private VerfyDialog dialog;

    /**
     * initData reads "phone" and "pwd" back from these arguments. Creating the fragment without
     * this factory leaves getArguments() null when initData runs.
     */
    public static OAuthBindPhoneFragment newInstance(String phone, String pwd) {
        OAuthBindPhoneFragment fragment = new OAuthBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("pwd", pwd);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    private void initData() {
        this.toastor = new Toastor(getActivity());
        this.dialog = new VerfyDialog(true);
        this.hekrUserAction = HekrUserAction.getInstance(getActivity());
        // 60000 ms in total with a 1000 ms interval, which gives about one onTick per second for a
        // minute.
        this.timeCount = new TimeCount(60000,1000);
        this.phone = getArguments().getString("phone");
        tv_phone_number.setText(getString(R.string.user_phone_tips,phone));
        this.pwd = getArguments().getString("pwd");
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        this.tv_get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCode();
            }
        });
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String code = et_code.getText().toString().trim();
                // The phone number from the arguments is checked against the typed code. The
                // number, code and token returned by the callback are what bind sends on.
                hekrUserAction.checkVerifyCode(phone, code, new HekrUser.CheckVerifyCodeListener() {
                    @Override
                    public void checkVerifyCodeSuccess(String phoneNumber, String verifyCode, String token, String expireTime) {
                        bind(phoneNumber, verifyCode, token);
                    }

                    @Override
                    public void checkVerifyCodeFail(int errorCode) {
                        toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                    }
                });
            }
        });
    }

    private void initView(View view) {
        et_code = view.findViewById(R.id.et_code);
        btn_ok = view.findViewById(R.id.btn_ok);
        tv_get_code = view.findViewById(R.id.tv_get_code);
        tv_phone_number = view.findViewById(R.id.tv_phone_number);
    }

    /**
     * VerfyDialog calls this after setVerifyCodeSuccess(this). The token id is not used; it only
     * confirms the send and starts the countdown.
     */
    @Override
    public void getToken(String tokenId) {
        toastor.showSingletonToast(getString(R.string.success_send));
        timeCount.start();
    }

    class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_get_code.setClickable(false);
            tv_get_code.setEnabled(false);
            // Integer division truncates, so 59999 ms left shows "59s" and 999 ms shows "0s".
            tv_get_code.setText(TextUtils.concat(String.valueOf(millisUntilFinished / 1000), "s"));
        }

        @Override
        public void onFinish() {
            // The label text and both click flags are restored, so the user can request another
            // code.
            tv_get_code.setText(getString(R.string.get_code));
            tv_get_code.setEnabled(true);
            tv_get_code.setClickable(true);
        }
    }

    private void getCode() {
        dialog.showDiog(getActivity(), hekrUserAction, phone, 1);
        dialog.show();
        dialog.setVerifyCodeSuccess(this);
    }
    private void bind(String phone,String verifyCode,String token){
        // pwd is the password passed in by OAuthBindFragment and read from the arguments in
        // initData.
        hekrUserAction.accountUpgrade(phone, pwd, verifyCode, token, new HekrUser.AccountUpgradeListener() {
            @Override
            public void UpgradeSuccess() {
                toastor.showSingletonToast("绑定成功");
                getActivity().finish();
            }

            @Override
            public void UpgradeFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops later onTick or onFinish calls from touching tv_get_code. The null
        // check also covers a destroy that happens before initData has created the timer.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }
}
