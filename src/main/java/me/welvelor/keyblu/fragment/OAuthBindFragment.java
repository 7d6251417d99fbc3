/*
 * Form that links the current account to a phone number or an email address with a password. A
 * phone number goes, with the password, to OAuthBindPhoneFragment, which collects a verification
 * code. An email address calls accountUpgradeByEmail; on success a dialog appears whose button
 * closes the activity. onViewCreated must call initView before initData, because initData wires
 * listeners onto the views that initView looks up.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

public class OAuthBindFragment extends Fragment {

    private static final String TAG = "InputUserNameFragment";
    private EditText et_pwd;
    private Button btn_ok;
    private FragmentTransaction fragmentTransaction;
    private Toastor toastor;
    private HekrUserAction hekrUserAction;
    private EditText et_user_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth_bind, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    private void initData() {
        // The transaction is begun once here. phoneOrEmail commits it when a phone number is
        // accepted, replacing this fragment inside container fg.
        this.fragmentTransaction = getFragmentManager().beginTransaction();
        this.toastor = new Toastor(getActivity());
        this.hekrUserAction = HekrUserAction.getInstance(getActivity());
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneOrEmail();
            }
        });
    }

    private void initView(View view) {
        this.et_pwd = view.findViewById(R.id.et_pwd);
        this.btn_ok = view.findViewById(R.id.btn_ok);
        this.et_user_name = view.findViewById(R.id.et_user_name);

    }

    private void phoneOrEmail() {
        String userName = et_user_name.getText().toString().trim();
        String pwd = et_pwd.getText().toString().trim();
        // Both fields are trimmed, so whitespace-only input counts as empty and triggers the
        // full_info toast.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            toastor.showSingletonToast(getString(R.string.full_info));
            return;
        }
        // The mobile test runs first, so text that passes both Validator tests takes the phone
        // path.
        if (Validator.isMobile(userName)) {
            if (!Validator.isPwdNumber(pwd)) {
                toastor.showSingletonToast(getString(R.string.pwd_least_six_number));
                return;
            }
            // The password travels in the new fragment's arguments. It is only sent to the server
            // after that fragment verifies the SMS code.
            OAuthBindPhoneFragment oAuthBindPhoneFragment = OAuthBindPhoneFragment.newInstance(userName, pwd);
            fragmentTransaction.replace(R.id.fg, oAuthBindPhoneFragment).commit();
        } else if (Validator.isEmail(userName)) {
            if (!Validator.isPwdNumber(pwd)) {
                toastor.showSingletonToast(getString(R.string.pwd_least_six_number));
                return;
            }
            // The server sends the email itself; this callback only reports whether sending
            // succeeded.
            hekrUserAction.accountUpgradeByEmail(userName, pwd, new HekrUser.SendEmailListener() {
                @Override
                public void sendSuccess() {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.email_register_title)
                            .setMessage(getString(R.string.email_register_success))
                            .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getActivity().finish();
                                }
                            }).create().show();
                }

                @Override
                public void sendFail(int errorCode) {
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        }
    }
}
