/*
 * Collects a new password twice and submits it through one of two reset paths, chosen by the
 * "type" argument. Type 0 carries a phone number and verification code and calls resetPwd, while
 * any other type carries a token and calls resetPwdBySecurity. initView attaches the button
 * listener before initData reads the arguments, which is fine because the fields are only read
 * when the button is clicked. Both paths end in setSuccess, which shows a toast, posts IsLogin and
 * closes the activity.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.common.assist.Toastor;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.event.IsLogin;
import me.welvelor.keyblu.util.HekrAlert;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

import org.greenrobot.eventbus.EventBus;

public class ResetPwdFragment extends Fragment {
    private EditText et_pwd_1, et_pwd_2;
    private Toastor toastor;
    private String phoneNumber;
    private HekrUserAction hekrUserAction;
    private String verifyCode;
    private int type;
    private String token;

    /**
     * For the phone and code path: initData reads "phone" and "verifyCode" only when type is 0, so
     * any other type here leaves them null.
     */
    public static ResetPwdFragment newInstance(int type,String phone, String verifyCode) {
        ResetPwdFragment fragment = new ResetPwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putInt("type", type);
        bundle.putString("verifyCode", verifyCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * For the token path: initData reads "token" only when type is not 0.
     */
    public static ResetPwdFragment newInstance(int type,String token) {
        ResetPwdFragment fragment = new ResetPwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_pwd, container, false);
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
        // Arguments must be set, which both factories do; building the fragment without them makes
        // getArguments() return null.
        type = getArguments().getInt("type");
        if(type == 0){
            phoneNumber = getArguments().getString("phone");
            verifyCode = getArguments().getString("verifyCode");
        }else {
            token = getArguments().getString("token");
        }

    }

    private void initView(View view) {
        et_pwd_1 = view.findViewById(R.id.et_pwd_1);
        et_pwd_2 = view.findViewById(R.id.et_pwd_2);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before comparing, so " abc123" and "abc123" count as
                // equal, and the trimmed text is what gets submitted.
                if (TextUtils.equals(et_pwd_1.getText().toString().trim(),
                        et_pwd_2.getText().toString().trim())) {
                    // Validator decides the allowed format; if it rejects the input the
                    // pwd_least_six_number message is shown and nothing is sent.
                    if (Validator.isPwdNumber(et_pwd_1.getText().toString().trim())) {
                        if(type == 0){
                            reSetPwd(phoneNumber, verifyCode,
                                    et_pwd_1.getText().toString().trim());
                        }else {
                            hekrUserAction.resetPwdBySecurity(token, et_pwd_1.getText().toString().trim(), new HekrUser.ResetPwdListener() {
                                @Override
                                public void resetSuccess() {
                                    setSuccess();
                                }

                                @Override
                                public void resetFail(int errorCode) {
                                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                                }
                            });
                        }
                    } else {
                        toastor.showSingletonToast(R.string.pwd_least_six_number);
                    }
                } else {
                    toastor.showSingletonToast(R.string.same_new_new);
                }
            }
        });
    }


    private void reSetPwd(String phone, String verifyCode, String pwd) {
        hekrUserAction.resetPwd(phone, verifyCode, pwd,
                new HekrUser.ResetPwdListener() {
                    @Override
                    public void resetSuccess() {
                        setSuccess();
                    }

                    @Override
                    public void resetFail(int errorCode) {
                        // The reply can arrive after the fragment has left its activity, so the
                        // alert is only shown while an activity is attached.
                        if (getActivity() != null) HekrAlert.hekrAlert(getActivity(), errorCode);
                    }
                });

    }

    private void setSuccess() {
        toastor.showSingletonToast("重置密码成功");
        // The event carries the phone number from the arguments; on the token path initData never
        // sets it, so the event carries null.
        EventBus.getDefault().post(new IsLogin(phoneNumber));
        // The user may have left the screen before the answer came.
        if (getActivity() != null) getActivity().finish();
    }
}
