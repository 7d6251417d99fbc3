/*
 * A framework fragment that sends a verification code to a stored phone number and passes the
 * typed code on to the password reset step. newInstance puts the phone number in the arguments.
 * onViewCreated runs initView to find the views and attach click handlers, then initData to build
 * the helpers, read the phone and check whether the account is a security account. Tapping the
 * get-code text opens VerfyDialog. When the dialog calls back getToken, a 60-second countdown
 * disables that text. The OK button replaces this fragment with ResetPwdFragment, carrying the
 * phone and the code, and the tips text opens SecurityActivity in reset-password mode.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.content.Intent;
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
import me.welvelor.keyblu.activity.SecurityActivity;
import me.welvelor.keyblu.ui.VerfyDialog;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * 输入手机验证码，更换password.
 */
public class GetCodeFragment extends Fragment implements View.OnClickListener, VerfyDialog.VerifyCodeSuccess {

    private TextView tv_get_code, tv_phone_number, tv_pwd_tips;

    private EditText et_code;

    private String phoneNumber;

    private VerfyDialog dialog;

    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    /**
     * Created in initData; cancelled and cleared in onDestroy so no tick touches the views after
     * the fragment is gone.
     */
    private TimeCount timeCount;

    public static GetCodeFragment newInstance(String phone) {
        GetCodeFragment fragment = new GetCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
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
        toastor = new Toastor(getActivity());
        hekrUserAction = HekrUserAction.getInstance(getActivity());
        // The countdown lasts 60000 ms with a 1000 ms step; for example, 59400 ms left shows "59s"
        // because the division truncates.
        timeCount = new TimeCount(60000, 1000);
        // The fragment must be built through newInstance; otherwise getArguments returns null and
        // this line throws.
        phoneNumber = getArguments().getString("phone");
        tv_phone_number.setText(getString(R.string.user_phone_tips, phoneNumber));
        // checkSecurity uses phoneNumber and tv_pwd_tips, so it must run after both are set.
        checkSecurity();
        // The dialog is only needed when get-code is tapped, and that happens after onViewCreated
        // has finished.
        dialog = new VerfyDialog();
    }

    private void initView(View view) {
        et_code = view.findViewById(R.id.et_code);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        tv_get_code = view.findViewById(R.id.tv_get_code);
        tv_phone_number = view.findViewById(R.id.tv_phone_number);
        tv_pwd_tips = view.findViewById(R.id.tv_pwd_tips);

        btn_ok.setOnClickListener(this);
        tv_get_code.setOnClickListener(this);
        tv_pwd_tips.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                getCode();
                break;
            case R.id.btn_ok:
                // Trimmed, so input made only of spaces counts as empty: a toast is shown and the
                // user stays on this screen.
                String code = et_code.getText().toString().trim();
                if (TextUtils.isEmpty(code)){
                    toastor.showSingletonToast(R.string.null_code_pwd);
                    break;
                }
                ResetPwdFragment fragment = ResetPwdFragment.newInstance(0, phoneNumber, code);
                // The commit has no back-stack entry, so Back from the reset screen does not
                // return to this fragment.
                getFragmentManager().beginTransaction().replace(R.id.fg, fragment).commit();
                break;
            case R.id.tv_pwd_tips:
                Intent intent = new Intent(getActivity(), SecurityActivity.class);
                intent.putExtra(SecurityActivity.INTENT_SECURITY_TYPE, SecurityActivity.INTENT_TYPE_RESET_PWD);
                // SecurityActivity also receives the phone number under "security_phone" to run
                // its reset flow.
                intent.putExtra("security_phone", phoneNumber);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void getToken(String tokenId) {
        timeCount.start();
    }

    /**
     * get code
     */
    private void getCode() {
        dialog.showDiog(getActivity(), hekrUserAction, phoneNumber, 2);
        dialog.show();
        // Registering as the success callback is what lets getToken start the countdown.
        dialog.setVerifyCodeSuccess(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timeCount is still null if no view was ever created, because initData creates it.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }
    public void checkSecurity() {
        hekrUserAction.isSecurityAccount(phoneNumber, new HekrUser.IsSecurityAccountListener() {
            @Override
            public void checkSuccess(boolean isSecurity) {
                // INVISIBLE hides the tips text but keeps its space in the layout.
                tv_pwd_tips.setVisibility(isSecurity ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void checkFail(int errorCode) {
                // A failed check only shows a toast for the error code; the tips text keeps the
                // visibility the layout gave it.
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    /**
     * An inner class, so its callbacks can reach tv_get_code and getString of the enclosing
     * fragment.
     */
    class TimeCount extends CountDownTimer {

        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The text stays disabled for the whole countdown so a new code cannot be requested
            // until onFinish enables it again.
            tv_get_code.setClickable(false);
            tv_get_code.setEnabled(false);
            tv_get_code.setText(TextUtils.concat(String.valueOf(millisUntilFinished / 1000), "s"));
        }

        @Override
        public void onFinish() {
            tv_get_code.setText(getString(R.string.get_code));
            tv_get_code.setEnabled(true);
            tv_get_code.setClickable(true);
        }
    }
}
