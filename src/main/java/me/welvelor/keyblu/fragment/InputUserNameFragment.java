/*
 * Starts a forgotten-password flow from one typed name whose format picks the path. A mobile
 * number replaces this fragment in the R.id.fg container with GetCodeFragment, which gets the
 * number. An email asks the cloud for a reset mail, and on success a dialog that can't be
 * dismissed closes the host activity. Any other text only shows a toast. The toaster and the user
 * action are created in onViewCreated before the button's listener, so next() can always use them.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.litesuits.common.assist.Toastor;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.Validator;

/**
 * First step of a forgotten password: a phone number goes on to GetCodeFragment (SMS code, then a
 * new password); an email gets a reset mail from the cloud.
 */
public class InputUserNameFragment extends Fragment {

    private EditText et_user_name;
    private Toastor toastor;
    private HekrUserAction hekrUserAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_user_name, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toastor = new Toastor(getActivity());
        hekrUserAction = HekrUserAction.getInstance(getActivity());
        et_user_name = view.findViewById(R.id.et_user_name);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so leading or trailing spaces don't make a valid name fail
                // the checks.
                next(et_user_name.getText().toString().trim());
            }
        });
    }

    private void next(final String userName) {
        // The mobile check comes first, so a name passing both checks would take the SMS path.
        if (Validator.isMobile(userName)) {
            // No back stack entry is added, so Back from the code step leaves the activity instead
            // of returning here.
            getFragmentManager().beginTransaction().replace(R.id.fg, GetCodeFragment.newInstance(userName)).commit();
        } else if (Validator.isEmail(userName)) {
            hekrUserAction.sendResetPwdEmail(userName, new HekrUser.SendEmailListener() {
                @Override
                public void sendSuccess() {
                    // The screen closes once the user has read where the mail went.
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.forgot_pwd)
                            .setMessage(getString(R.string.reset_pwd_email_sent, userName))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // This closes the whole activity, not just this fragment.
                                    getActivity().finish();
                                }
                            }).create().show();
                }

                @Override
                public void sendFail(int errorCode) {
                    // The screen stays open with the typed name, so the user can try again.
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        } else {
            // The name is neither a mobile number nor an email, and nothing is sent.
            toastor.showSingleLongToast(R.string.error_user_name);
        }
    }
}
