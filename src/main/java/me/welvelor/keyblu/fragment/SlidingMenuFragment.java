/*
 * Fills the home side menu with the user's name and sends each menu tap to a screen. onViewCreated
 * shows the name saved at login and makes this fragment the click listener for all seven entries.
 * onResume then asks the user action object for the profile and replaces the name when it answers.
 * onDestroyView clears the name view, and the profile callback checks that field, so an answer
 * that arrives after the view is gone changes nothing.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.AboutActivity;
import me.welvelor.keyblu.activity.DevicesManageActivity;
import me.welvelor.keyblu.activity.FeedbackActivity;
import me.welvelor.keyblu.activity.PersonalCenterActivity;
import me.welvelor.keyblu.activity.UdpActivity;
import me.welvelor.keyblu.ui.SharePopu;

/**
 * Body of the home screen's side menu: the user's name and the entries to the personal centre,
 * the device list, LAN mode, feedback, sharing and about.
 */
public class SlidingMenuFragment extends Fragment implements View.OnClickListener {

    private TextView tv_user_name;
    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onResume, so it is ready when
     * the profile is requested.
     */
    private HekrUserAction hekrUserAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sliding_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hekrUserAction = HekrUserAction.getInstance(getActivity());
        tv_user_name = view.findViewById(R.id.tv_user_name);
        // Until the profile arrives, the account name saved at login stands in.
        tv_user_name.setText(SpCache.getString("uname", ""));
        // Each id here needs a case in onClick. The name itself is in the list, so tapping it
        // opens the personal centre just like its menu entry.
        int[] ids = {R.id.tv_user_name, R.id.tv_menu_personal, R.id.tv_menu_devices, R.id.tv_menu_udp,
                R.id.tv_menu_feedback, R.id.tv_menu_share, R.id.tv_menu_about};
        for (int id : ids) {
            // An id missing from the layout makes findViewById return null, and this call would
            // then throw.
            view.findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * The profile is read on every return, so a name changed in the personal centre shows here.
     */
    @Override
    public void onResume() {
        super.onResume();
        hekrUserAction.getProfile(new HekrUser.GetProfileListener() {
            @Override
            public void getProfileSuccess(ProfileBean profileBean) {
                // This is null once onDestroyView has run, because the request may finish after
                // the user has left the menu.
                if (tv_user_name == null) {
                    return;
                }
                // The last name, else the phone number, else the email.
                if (!TextUtils.isEmpty(profileBean.getLastName())) {
                    tv_user_name.setText(profileBean.getLastName());
                } else if (!TextUtils.isEmpty(profileBean.getPhoneNumber())) {
                    tv_user_name.setText(profileBean.getPhoneNumber());
                } else if (!TextUtils.isEmpty(profileBean.getEmail())) {
                    tv_user_name.setText(profileBean.getEmail());
                }
            }

            // On failure the text stays as it was, either the saved login name or an earlier
            // profile's name.
            @Override
            public void getProfileFail(int errorCode) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field is what the check in getProfileSuccess relies on.
        tv_user_name = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both cases fall through to the same launch.
            case R.id.tv_user_name:
            case R.id.tv_menu_personal:
                start(PersonalCenterActivity.class);
                break;
            case R.id.tv_menu_devices:
                start(DevicesManageActivity.class);
                break;
            case R.id.tv_menu_udp:
                start(UdpActivity.class);
                break;
            case R.id.tv_menu_feedback:
                start(FeedbackActivity.class);
                break;
            case R.id.tv_menu_share:
                // Sharing opens a popup over the current activity instead of starting a new
                // screen.
                new SharePopu(getActivity()).showPopWin();
                break;
            case R.id.tv_menu_about:
                start(AboutActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the given activity with an explicit intent from the hosting activity.
     */
    private void start(Class c) {
        startActivity(new Intent(getActivity(), c));
    }
}
