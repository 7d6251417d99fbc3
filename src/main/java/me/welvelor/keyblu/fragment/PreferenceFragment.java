/*
 * Builds the settings screen from a preference XML, fills in the version summaries, and registers
 * this fragment as click and change listener on the interactive entries. Clicks on the two account
 * entries go to the server through HekrUserAction, either deleting all custom folders or unbinding
 * an OAuth account picked from a list, and report the result in a toast. Switch and list changes
 * drive debug state: the log notification, the ViewWindow debug overlay and its item count, and a
 * confirmed switch between test and production sites that logs out, turns off push and closes the
 * activity. Three preferences are kept as fields so later callbacks can update them.
 */
package me.welvelor.keyblu.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.PackageUtil;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.event.LogoutEvent;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.ViewWindow;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.ui.LogNotificationAction;
import me.welvelor.keyblu.util.HekrCommandUtil;

import org.greenrobot.eventbus.EventBus;

public class PreferenceFragment extends android.preference.PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private Toastor toastor;
    private HekrUserAction hekrUserAction;
    private SwitchPreference debug_log;
    private ListPreference list_debug_number;
    private SwitchPreference sw_debug_site;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean debug = sharedPref.getBoolean("debug", false);

        hekrUserAction = HekrUserAction.getInstance(getActivity());
        toastor = new Toastor(getActivity());
        findPreference("app_version").setSummary(String.valueOf(PackageUtil.getAppVersionCode(getActivity())));
        findPreference("sdk_version").setSummary("1.0.1");
        Preference remove_folder = findPreference("remove_folder");
        Preference remove_oauth = findPreference("remove_oauth");
        debug_log = (SwitchPreference) findPreference("debug_log");
        sw_debug_site = (SwitchPreference) findPreference("debug_site");
        SwitchPreference sw_debug = (SwitchPreference) findPreference("debug");
        list_debug_number = (ListPreference) findPreference("debug_number");
        list_debug_number.setEnabled(!debug);
        list_debug_number.setSummary(TextUtils.concat(String.valueOf(sharedPref.getString("debug_number", "6")), "条"));
        remove_folder.setOnPreferenceClickListener(this);
        sw_debug.setOnPreferenceChangeListener(this);
        list_debug_number.setOnPreferenceChangeListener(this);
        sw_debug_site.setOnPreferenceChangeListener(this);
        remove_oauth.setOnPreferenceClickListener(this);
        debug_log.setOnPreferenceChangeListener(this);
        // With no stored JWT token both server-backed entries are disabled, so their click
        // handlers only run for a logged-in user.
        if (TextUtils.isEmpty(hekrUserAction.getJWT_TOKEN())) {
            remove_oauth.setEnabled(false);
            remove_folder.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "remove_folder":
                deleteRemoveAllFolder();
                break;
            case "remove_oauth":
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                //设置一个下拉的列表选择项
                builder.setItems(getResources().getStringArray(R.array.oauth), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        unBind(which);
                    }
                });
                builder.create().show();
                break;
        }
        // Returning false reports the click as unhandled, so the framework's own click handling
        // for the preference still runs.
        return false;
    }

    private void deleteRemoveAllFolder() {
        hekrUserAction.deleteFolder(new HekrUser.DeleteFolderListener() {
            @Override
            public void deleteSuccess() {
                toastor.showSingletonToast("已清除全部自定义目录！");
            }

            @Override
            public void deleteFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }


    private void unBind(int position) {
        // The dialog index is zero-based and is shifted by one before sending, so the first list
        // item sends 1 and the third sends 3.
        hekrUserAction.unbindOAuth(position+1, new HekrUser.BindOAuthListener() {
            @Override
            public void bindSuccess() {
                toastor.showSingleLongToast("解绑成功！");
            }

            @Override
            public void bindFail(int errorCode) {
                toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof SwitchPreference) {
            // Only SwitchPreferences reach this branch, and their new value is a Boolean.
            boolean sw = (boolean) newValue;
            switch (preference.getKey()) {
                case "debug_site":
                    String message = sw ? "切换到测试环境,需要重新登录！" : "切换到线上环境,需要重新登录！";
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                            .setMessage(message)
                            .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hekrUserAction.userLogout();
                                    ConstantsUtil.setDebugSite(sw);
                                    EventBus.getDefault().post(new LogoutEvent(true));

                                    PushManager.getInstance().turnOffPush(getActivity());
                                    PushManager.getInstance().unBindAlias(getActivity(),
                                            hekrUserAction.getUserId(), true);
                                    // The change was vetoed by returning false, so the switch is
                                    // set by hand here, and only on this confirmed path.
                                    sw_debug_site.setChecked(sw);
                                    if (sw) {
                                        // Setting the switch in code does not call the change
                                        // listener, so the notification that the debug_log case
                                        // would show is shown explicitly.
                                        debug_log.setChecked(true);
                                        LogNotificationAction.showNotification(getActivity());
                                    }
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(R.string.negative_button, null)
                            .create()
                            .show();
                    // the switch is only updated once the dialog is confirmed
                    return false;
                case "debug_log":
                    if (sw) LogNotificationAction.showNotification(getActivity());
                    else LogNotificationAction.clear(getActivity());
                    break;
                case "debug":
                    // The count list is disabled while the debug overlay is on, and the overlay
                    // flag and HekrSDK view follow the new switch value.
                    list_debug_number.setEnabled(!sw);
                    ViewWindow.debug = sw;
                    HekrSDK.debugView(getActivity(), sw);
                    break;
            }
        } else if (preference instanceof ListPreference) {
            // For a chosen value of "10" the summary becomes "10" plus the suffix and
            // ViewWindow.debug_number becomes 10; Integer.valueOf throws if the value is not a
            // whole number.
            list_debug_number.setSummary(TextUtils.concat(newValue.toString(), "条"));
            ViewWindow.debug_number = Integer.valueOf(newValue.toString());
        }
        // Returning true lets the framework save the new value, except for the site switch, which
        // returns earlier.
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The destroyed fragment is handed to the application's leak watcher, which reports it if
        // it is not collected.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }
}
